package com.talrotra.lib.core.graphics.opengl.render.graph;

/**
 * RGBA multiplier of a scene node's color. A new color is the identity (1, 1, 1, 1), so channels
 * that are never set leave the color unchanged.
 */
public final class MinimalistColor {
    private float r = 1.0f;
    private float g = 1.0f;
    private float b = 1.0f;
    private float a = 1.0f;

    public MinimalistColor() {
    }

    public MinimalistColor(final MinimalistColor source) {
        this.r = source.r;
        this.g = source.g;
        this.b = source.b;
        this.a = source.a;
    }

    public float getR() {
        return r;
    }

    public void setR(float r) {
        this.r = r;
    }

    public float getG() {
        return g;
    }

    public void setG(float g) {
        this.g = g;
    }

    public float getB() {
        return b;
    }

    public void setB(float b) {
        this.b = b;
    }

    public float getA() {
        return a;
    }

    public void setA(float a) {
        this.a = a;
    }
}
