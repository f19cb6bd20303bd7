/*
 * Tracks the last five destinations added and which of them occurs most often. add appends to the
 * window, drops the oldest once there are more than five while keeping per-destination counts in
 * step, and then recomputes the most visited.
 */
package com.talrotra.lib.game.cache.proxy;

import gnu.trove.iterator.TObjectIntIterator;
import gnu.trove.map.hash.TObjectIntHashMap;

import java.util.LinkedList;

public final class LastTransitions {

	private static final int LRU_CACHE_SIZE = 5;

	private final LinkedList<String> lastRecentTransitions = new LinkedList<String>();
	private final TObjectIntHashMap<String> counters = new TObjectIntHashMap<String>(LRU_CACHE_SIZE);

	/**
	 * Null until something is added; on a tie, the winner is whichever key the hash map iterator
	 * reaches first.
	 */
	private String mostUsedTransition;


	public LinkedList<String> getLastRecentTransitions() {
		return lastRecentTransitions;
	}


	String getMostVisited() {
		return this.mostUsedTransition;
	}

	public void add(String destination) {
		if (null == destination)
			return;

		adjustCounters(destination);
		findMostUsed();
	}

	private void adjustCounters(String destination) {

		lastRecentTransitions.addLast(destination);
		counters.adjustOrPutValue(destination, 1, 1);

		// For example, after a, a, b, c, d, a sixth add of e evicts the first a and leaves a at 1.
		// Keys whose count reaches zero are removed, so the map holds only destinations still in
		// the window.
		if (LRU_CACHE_SIZE < lastRecentTransitions.size()) {
			String removed = lastRecentTransitions.removeFirst();
			int removedCounter = counters.adjustOrPutValue(removed, -1, -1);
			if (removedCounter <= 0) {
				counters.remove(removed);
			}
		}
	}

	private void findMostUsed() {

		String newMostUsedTransition = null;
		int maxCounter = 0;
		TObjectIntIterator<String> iterator = counters.iterator();
		while (iterator.hasNext()) {
			iterator.advance();
			int counter = iterator.value();
			if (counter > maxCounter) {
				newMostUsedTransition = iterator.key();
				maxCounter = counter;
			}
		}
		mostUsedTransition = newMostUsedTransition;
	}
}
