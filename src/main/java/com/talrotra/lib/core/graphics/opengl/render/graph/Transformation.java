/*
 * Holds a 2D transform as separate rotation, scale, translation and pivot values and bakes only
 * rotation and scale into a float matrix, on demand. Setters clear the identity flag, and the
 * rotation and scale setters also mark the matrix stale; bakeUpScaleRotationMatrix rebuilds it
 * only when it is stale. The per-part identity flags are not derived from the values. They change
 * only through the forceSet methods and copying, and they default to false, which enter and bake
 * treat as non-identity.
 */
package com.talrotra.lib.core.graphics.opengl.render.graph;

import android.opengl.Matrix;

public final class Transformation {
    /**
     * Shared prototype; SceneNode takes its own copy through makeCopy.
     */
    public static final Transformation IDENTITY = new Transformation();

    private float rotation = 0.f;
    private float scaleX = 1.f;
    private float scaleY = 1.f;

    private float translationX = 0.f;
    private float translationY = 0.f;

    private float pivotX = 0.f;
    private float pivotY = 0.f;

    /**
     * Two matrices: the first holds the baked result, and the second is scratch for the rotation
     * when rotation and scale are combined.
     */
    private float[] floatPointMatrix = new float[2 * MatrixInfo.ELEMENTS_PER_MATRIX];
    private boolean scaleOrRotationChanged = false;

    private boolean identity = true;

    private boolean _hasIdentityPivot = false;
    private boolean _hasIdentityScale = false;
    private boolean _hasIdentityTranslation = false;
    private boolean _hasIdentityRotation = false;

    public Transformation() {
        Matrix.setIdentityM(floatPointMatrix, 0);
        Matrix.setIdentityM(floatPointMatrix, MatrixInfo.ELEMENTS_PER_MATRIX);
    }

    /**
     * Leaves floatPointMatrix all zeros but marks it stale, so the next bake rebuilds it before it
     * is read.
     */
    public Transformation(Transformation prototype) {
        this.scaleOrRotationChanged = true;
        this.scaleX = prototype.scaleX;
        this.scaleY = prototype.scaleY;

        this.translationX = prototype.translationX;
        this.translationY = prototype.translationY;

        this.rotation = prototype.rotation;
        this.pivotX = prototype.pivotX;
        this.pivotY = prototype.pivotY;

        this.identity = prototype.identity;
        this._hasIdentityPivot = prototype._hasIdentityPivot;
        this._hasIdentityScale = prototype._hasIdentityScale;
        this._hasIdentityTranslation = prototype._hasIdentityTranslation;
        this._hasIdentityRotation = prototype._hasIdentityRotation;
    }

    /**
     * Copies the values and flags but not the matrix; the stale mark makes the next bake rebuild
     * the matrix from the copied values.
     */
    public void copyFrom(Transformation prototype) {
        this.scaleOrRotationChanged = true;
        this.scaleX = prototype.scaleX;
        this.scaleY = prototype.scaleY;

        this.translationX = prototype.translationX;
        this.translationY = prototype.translationY;

        this.rotation = prototype.rotation;
        this.pivotX = prototype.pivotX;
        this.pivotY = prototype.pivotY;

        this.identity = prototype.identity;
        this._hasIdentityPivot = prototype._hasIdentityPivot;
        this._hasIdentityScale = prototype._hasIdentityScale;
        this._hasIdentityTranslation = prototype._hasIdentityTranslation;
        this._hasIdentityRotation = prototype._hasIdentityRotation;
    }

    public void bakeUpScaleRotationMatrix() {
        if (!scaleOrRotationChanged) {
            return ;
        }

        // Starts from identity, so an identity transform, or one whose rotation and scale flags
        // are both forced true, bakes to the identity matrix.
        Matrix.setIdentityM(floatPointMatrix, 0);
        if (!identity) {
            if (!_hasIdentityRotation && !_hasIdentityScale) {
                // Rotation is in degrees about the z axis. scaleM writes rotation times scale into
                // the first matrix, so points are scaled first and then rotated: with scale (2, 1)
                // and rotation 90, (1, 0) becomes (2, 0) and then (0, 2).
                Matrix.setRotateM(floatPointMatrix, MatrixInfo.ELEMENTS_PER_MATRIX, rotation, 0.f,
                        0.f, /* z */ 1.f);
                Matrix.scaleM(floatPointMatrix, 0, floatPointMatrix, MatrixInfo.ELEMENTS_PER_MATRIX,
                        scaleX, scaleY, /* z*/ 1.f);
            }
            else if (!_hasIdentityRotation) {
                Matrix.setRotateM(floatPointMatrix, 0, rotation, 0.f, 0.f,
                        /* z */ 1.f);
            }
            else if (!_hasIdentityScale) {
                // Scale alone needs only the x and y diagonal elements.
                floatPointMatrix[0] = scaleX;
                floatPointMatrix[5] = scaleY;
            }
        }

        scaleOrRotationChanged = false;
    }

    /**
     * Returns the internal array; the baked matrix starts at offset 0 and is current only after
     * bakeUpScaleRotationMatrix.
     */
    public float[] getRotationAndScaleMatrix() {
        return floatPointMatrix;
    }

    public Transformation makeCopy() {
        return new Transformation(this);
    }

    public float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.scaleOrRotationChanged = true;
        // Nothing here sets identity back to true except copying from an identity transformation.
        this.identity = false;
        this.rotation = rotation;
    }

    public float getPivotX() {
        return pivotX;
    }

    public void setPivotX(float pivotX) {
        // Pivot and translation setters leave the matrix marked as it was, because the baked
        // matrix holds only rotation and scale.
        this.identity = false;
        this.pivotX = pivotX;
    }

    public float getPivotY() {
        return pivotY;
    }

    public void setPivotY(float pivotY) {
        this.identity = false;
        this.pivotY = pivotY;
    }

    public float getScaleX() {
        return scaleX;
    }

    public void setScaleX(float scaleX) {
        this.scaleOrRotationChanged = true;
        this.identity = false;
        this.scaleX = scaleX;
    }

    public float getScaleY() {
        return scaleY;
    }

    public void setScaleY(float scaleY) {
        this.scaleOrRotationChanged = true;
        this.identity = false;
        this.scaleY = scaleY;
    }

    public float getTranslationX() {
        return translationX;
    }

    public void setTranslationX(float translationX) {
        this.identity = false;
        this.translationX = translationX;
    }

    public float getTranslationY() {
        return translationY;
    }

    public void setTranslationY(float translationY) {
        this.identity = false;
        this.translationY = translationY;
    }

    public boolean isIdentity() {
        return this.identity;
    }

    /**
     * Apart from copying, the forceSet methods are the only way to set the per-part flags that
     * enter and bake read.
     */
    public void forceSetIdentityPivot(boolean isIdentity) {
        _hasIdentityPivot = isIdentity;
    }

    public void forceSetIdentityScale(boolean isIdentity) {
        _hasIdentityScale = isIdentity;
    }

    public void forceSetIdentityTranslation(boolean isIdentity) {
        _hasIdentityTranslation = isIdentity;
    }

    public void forceSetIdentityRotation(boolean isIdentity) {
        _hasIdentityRotation = isIdentity;
    }

    public boolean hasIdentityPivot() {
        return _hasIdentityPivot;
    }

    public boolean hasIdentityScale() {
        return _hasIdentityScale;
    }

    public boolean hasIdentityTranslation() {
        return _hasIdentityTranslation;
    }

    public boolean hasIdentityRotation() {
        return _hasIdentityRotation;
    }

    /**
     * True only when both the rotation and the scale flag were forced to identity.
     */
    public boolean hasIdentityScaleAndRotation() {
        return _hasIdentityRotation && _hasIdentityScale;
    }
}
