/*
 * Single-method contract for anything moved forward by a caller-given step of milliseconds.
 */
package com.talrotra.lib.core.graphics.animation;

public interface Animatable {

    void animate(long millisecondsLeft);
}
