package com.talrotra.lib.ui.opengl;

import android.view.MotionEvent;
import android.view.View;

import com.talrotra.lib.scene.Sprite;

/**
 * Intercepts changing the state of view (or pool of views) to implement
 * swapping between {@code plain} and {@code pressed} mode.
 */
public final class SwapSpriteOnViewStateChange implements
		View.OnTouchListener, View.OnFocusChangeListener
{
	/**
	 * Only plain is checked at construction. onTouch and onFocusChange do nothing while pressed is null.
	 */
	private final Sprite plain;
	private final Sprite pressed;
	
	public SwapSpriteOnViewStateChange(final Sprite plain,
			final Sprite pressed)
	{
		if (plain == null)
		{
			throw new IllegalArgumentException(
					"'plain' must be non-null reference");
		}
		
		this.plain = plain;
		this.pressed = pressed;
	}
	
	/**
	 * Each swap changes both sprites, so exactly one of them is visible after the call.
	 */
	private void setStatePressed()
	{
		this.plain.hide();
		this.pressed.show();
	}
	
	private void setStateDefault()
	{
		this.plain.show();
		this.pressed.hide();
	}
	
	@Override
	public boolean onTouch(final View v, final MotionEvent event)
	{
		if (this.plain != null &&
			this.pressed != null &&
			v != null)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				setStatePressed();
				break;
				
			// Release leaves the pressed sprite shown. A later state check or focus loss switches
			// back.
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
						if ( android.R.attr.state_pressed == stateElement ||
						     android.R.attr.state_focused == stateElement )
						{
							isInPressedState = true;
							break;
						}
					}
				}
				
				// Focused counts as pressed, so a view reached by keyboard keeps showing the
				// pressed sprite.
				if (isInPressedState)
				{
					setStatePressed();
				}
				else
				{
					setStateDefault();
				}
			}
			// No 'break' intentionally
			}
		}
		
		// Returning false leaves the touch to the view's own handling.
		return false;
	}

	@Override
	public void onFocusChange(final View v, final boolean hasFocus)
	{
		if (this.pressed == null)
		{
			return;
		}
		
		if (hasFocus)
		{
			setStatePressed();
		}
		else
		{
			setStateDefault();
		}
	}
}
