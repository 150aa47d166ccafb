package com.dralanor.valritra.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

/**
 * Darkens the button while it is pressed by tinting it grey, and clears the tint on release or
 * when the touch is cancelled.
 */
public class AutoImageButton extends ImageButton {

	public AutoImageButton(Context context) {
		super(context);
	}

	public AutoImageButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutoImageButton(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		this.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent me) {
				if (me.getAction() == MotionEvent.ACTION_DOWN) {
					setColorFilter(Color.argb(150, 155, 155, 155));
				} else if (me.getAction() == MotionEvent.ACTION_UP || me.getAction() == MotionEvent.ACTION_CANCEL) {
					setColorFilter(null);
				}
				// Returning false leaves the event unconsumed, so the normal click handling still
				// runs.
				return false;
			}
		});
	}

}
