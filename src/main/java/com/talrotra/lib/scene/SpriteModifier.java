/*
 * An Animatable that applies its change to the Sprite passed to modify; sprites attach these
 * through addAnimation.
 */
package com.talrotra.lib.scene;

import com.talrotra.lib.core.graphics.animation.Animatable;

public interface SpriteModifier extends Animatable
{
	void modify( Sprite sprite );
}
