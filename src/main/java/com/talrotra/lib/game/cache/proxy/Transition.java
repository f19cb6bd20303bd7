/*
 * Pairs a destination fixed at construction with an integer probability that setProbability can
 * change later.
 */
package com.talrotra.lib.game.cache.proxy;

/**
 * Statistics for a page transition.
 */
final class Transition {

	private final String destination;

	private int probability;

	Transition(String destination, int probability) {
		this.destination = destination;
		this.probability = probability;
	}

	int getProbability() {
		return probability;
	}

	void setProbability(int probability) {
		this.probability = probability;
	}

	String getDestination() {
		return destination;
	}
}
