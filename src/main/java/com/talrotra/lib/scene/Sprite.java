/*
 * Contract for an animatable sprite: attached modifiers, visibility, X-axis rotation angle and
 * pivot, colour, frame animation control with a cycle listener, and a bounding Rect.
 */
package com.talrotra.lib.scene;

import android.graphics.Rect;

import com.talrotra.lib.core.graphics.animation.Animatable;
import com.talrotra.lib.utils.ColorFour;

public interface Sprite extends Animatable
{
	void addAnimation( SpriteModifier spriteModifier );

	void removeAnimation( SpriteModifier spriteModifier );

	void hide();

	void show();

	boolean hidden();

	void recycle();

	float getXAxisAngle();

	void setXAxisAngle( float angle );

	void setXRotationPivot( float pivot );

	float getXRotationPivot();

	ColorFour getColor();

	/**
	 * The listener receives this sprite through FramesCycleEndListener.onNewCycle.
	 */
	void setFramesCycleEndListener( FramesCycleEndListener listener );

	void startFramesAnimation();

	void stopFramesAnimation();

	Rect getShape();
}
