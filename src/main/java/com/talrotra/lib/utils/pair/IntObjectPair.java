/*
 * Immutable pair of an object, which may be null, and an int, both fixed at construction.
 */
package com.talrotra.lib.utils.pair;

public final class IntObjectPair<T> {
	
	private final T theObject;
	private final int theInt;

	public IntObjectPair(T theObject, int theInt) {
		this.theObject = theObject;
		this.theInt = theInt;
	}
	
	public int getTheInt() {
		return theInt;
	}

	public T getObject() {
		return theObject;
	}
}
