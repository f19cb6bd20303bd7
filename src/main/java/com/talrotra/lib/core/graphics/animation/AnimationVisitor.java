/*
 * Visitor callback typed to one Animatable subtype, so a visitor handles one kind of animatable.
 */
package com.talrotra.lib.core.graphics.animation;

public interface AnimationVisitor<T extends Animatable> {
	public void visit(T animatable);
}
