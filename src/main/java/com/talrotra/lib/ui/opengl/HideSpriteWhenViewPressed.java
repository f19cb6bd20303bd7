/*
 * Listener that hides a sprite while a view is pressed or focused. A touch down hides it, and up,
 * cancel and outside leave it as it is. Any other action reads the view's drawable state to hide
 * or show the sprite. Gaining focus hides the sprite and losing focus shows it again.
 */
package com.talrotra.lib.ui.opengl;

import android.view.MotionEvent;
import android.view.View;

import com.talrotra.lib.scene.Sprite;

public final class HideSpriteWhenViewPressed implements
		View.OnTouchListener, View.OnFocusChangeListener
{
	private final Sprite sprite;
	
	public HideSpriteWhenViewPressed(final Sprite sprite)
	{
		if (sprite == null)
		{
			throw new IllegalArgumentException(
					"'sprite' must be non-null reference");
		}
		
		this.sprite = sprite;
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		if (this.sprite != null &&
			v != null)
		{
			// getAction keeps the pointer index bits, so multi-touch actions reach the default
			// branch.
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.sprite.hide();
				break;
				
			// A release leaves the sprite hidden; it returns only through a later state check or a
			// focus loss.
			case MotionEvent.ACTION_UP:
			case MotionEvent.ACTION_CANCEL:
			case MotionEvent.ACTION_OUTSIDE:
				break;
				
			default:
			{
				// Processing of other states changes (especially useful to handle focus
				// while view is not touched by user, for instance when using keyboard to
				// switch to it and then choosing it).
				boolean isInPressedState = false;
				
				final int[] drawableState = v.getDrawableState();
				if ( drawableState != null )
				{
					for ( final int stateElement : drawableState )
					{
						// Focus counts as pressed, which matches onFocusChange hiding the sprite
						// on focus gain.
						if ( android.R.attr.state_pressed == stateElement ||
						     android.R.attr.state_focused == stateElement )
						{
							isInPressedState = true;
							break;
						}
					}
				}
				
				if (isInPressedState)
				{
					if (!this.sprite.hidden())
					{
						this.sprite.hide();
					}
					break;
				}
				else if (this.sprite.hidden())
				{
					this.sprite.show();
				}
			}
			// No 'break' intentionally
			}
		}
		
		// Returning false leaves the event unconsumed, so the view's own press and click handling
		// still runs.
		return false;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus)
	{
		if (hasFocus)
		{
			this.sprite.hide();
		}
		else
		{
			this.sprite.show();
		}
	}
}
