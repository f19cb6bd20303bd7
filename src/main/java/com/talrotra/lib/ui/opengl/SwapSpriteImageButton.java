package com.talrotra.lib.ui.opengl;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageButton;

import com.talrotra.lib.scene.Sprite;

/**
 * Modified button that doesn't change own background image when pressed.<br/>
 * Instead it swaps two sprites depending on the button state (pressed or released).
 * Useful when button background is rendered using OpenGL.
 */
public final class SwapSpriteImageButton extends ImageButton
{
	private Sprite sprite;
	/**
	 * Both sprites must be set for any swapping. If either is missing, touch and focus leave them
	 * untouched.
	 */
	private Sprite spriteForPressesState;

	public SwapSpriteImageButton(final Context context)
	{
		super(context);
	}
	
	public SwapSpriteImageButton(final Context context, final AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public SwapSpriteImageButton(final Context context, final AttributeSet attrs,
			final int defStyle)
	{
		super(context, attrs, defStyle);
	}

	public void setSprite(final Sprite sprite)
	{
		this.sprite = sprite;
	}

	public void setSpriteForPressesState(final Sprite spriteForPressesState)
	{
		this.spriteForPressesState = spriteForPressesState;
	}
	
	@Override
	public boolean onTouchEvent(final MotionEvent event)
	{
		// The superclass runs first, so the drawable state checked below already reflects this
		// event and normal click handling is kept.
		boolean result = super.onTouchEvent(event);
		// Without both sprites no sprite is swapped, and the superclass's result stands.
		if (this.sprite != null &&
			this.spriteForPressesState != null)
		{
			switch (event.getAction())
			{
			case MotionEvent.ACTION_DOWN:
				this.sprite.hide();
				this.spriteForPressesState.show();
				break;
				
			// Release does not swap back. The pressed sprite stays until a later state check or
			// focus loss restores the plain one.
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
				
				// Pressed or focused both count as pressed, so a keyboard-focused button keeps
				// showing the pressed sprite.
				final int[] drawableState = this.getDrawableState();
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
				
				if (isInPressedState)
				{
					this.sprite.hide();
					this.spriteForPressesState.show();
				}
				else
				{
					this.sprite.show();
					this.spriteForPressesState.hide();
				}
			}
			// No 'break' intentionally
			}
		}
		
		return result;
	}
	
	@Override
	protected void onFocusChanged(final boolean gainFocus,
			final int direction, final Rect previouslyFocusedRect)
	{
		super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);

		// Sprites may not have been assigned yet.
		if (sprite == null || spriteForPressesState == null)
		{
			return;
		}

		// Gaining focus shows the pressed sprite and losing it shows the plain one, the same as
		// the touch handling.
		if (gainFocus)
		{
			sprite.hide();
			spriteForPressesState.show();
		}
		else
		{
			sprite.show();
			spriteForPressesState.hide();
		}
	}
}
