/*
 * Wraps every background set through setBackgroundDrawable in a single-layer stateful drawable
 * that restyles itself from the view state. Pressed and enabled darkens it with a
 * LightingColorFilter, disabled lowers alpha to 100, and otherwise it is drawn unfiltered at full
 * alpha.
 */
package oz.toto.framework.util;

import android.content.Context;
import android.graphics.ColorFilter;
import android.graphics.LightingColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.widget.Button;

public class TintButton extends Button
{
	private int tint = -1;

	public TintButton(Context context)
	{
		super(context);
	}
	
	public void setTint(int tint)
	{
		this.tint = tint;
	}
	
	public int getTint()
	{
		return this.tint;
	}
	
	
	@Override
	public void setBackgroundDrawable(Drawable background)
	{
		Drawable _new = new TintDrawable(background);
		
		super.setBackgroundDrawable(_new);
	}
	
	
	protected class TintDrawable extends LayerDrawable
	{
		protected ColorFilter dimFilter;
		protected int dimAlpha = 100;
		
		public TintDrawable(Drawable background)
		{
			super(new Drawable[]{ background });
			
			dimFilter = new LightingColorFilter(0xffcccccc, 0x00000001);
		}
		
		@Override
		protected boolean onStateChange(int[] states)
		{
			boolean isEnabled = false;
			boolean isPressed = false;
			
			for (int state : states)
			{
				if (state == android.R.attr.state_enabled)
				{
					isEnabled = true;
				}
				else if (state == android.R.attr.state_pressed)
				{
					isPressed = true;
				}
			}
			
			// mutate keeps the filter and alpha changes from reaching other drawables that share
			// the same constant state.
			this.mutate();
			
			if (isEnabled && isPressed)
			{
				this.setColorFilter(dimFilter);
				this.setAlpha(255);
			}
			else if (!isEnabled)
			{
				this.setColorFilter(null);
				this.setAlpha(dimAlpha);
			}
			else
			{
				this.setColorFilter(null);
				this.setAlpha(255);
			}
			
			this.invalidateSelf();
			
			return super.onStateChange(states);
		}
		
		/**
		 * Returning true makes the view send its state changes to onStateChange.
		 */
		public boolean isStateful()
		{
			return true;
		}
	}
}
