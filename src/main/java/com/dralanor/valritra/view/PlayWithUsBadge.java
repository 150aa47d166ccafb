/*
 * Shows a fixed badge image whose visibility follows the play-with-us helper. Each instance
 * subscribes to the application event bus while it is attached, and both events it handles simply
 * recompute visibility from the helper. Edit mode skips the bus and the helper, so the layout
 * preview never reaches the application object.
 */
package com.dralanor.valritra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.ImageView;

import ca.valritra.vmobile.R;

import com.google.common.eventbus.Subscribe;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.event.PlayWithUsBadgeVisibilityEvent;
import com.dralanor.valritra.controller.event.PlayWithUsChangedEvent;

public class PlayWithUsBadge extends ImageView {
	private static String TAG = PlayWithUsBadge.class.getSimpleName();

	public PlayWithUsBadge(Context context) {
		super(context);
		init();
	}

	public PlayWithUsBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public PlayWithUsBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}

	private void init() {
		setImageResource(R.drawable.play_with_us_badge);
		updateVisibility();
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (!isInEditMode()) {
			VApplication.getApplication().getEventBus().register(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (!isInEditMode()) {
			try {
				// Unregistering an object that was never registered makes the event bus throw;
				// that failure is logged and not rethrown.
				VApplication.getApplication().getEventBus().unregister(this);
			} catch (Exception e) {
				Log.e(TAG, "", e);
			}
		}
	}

	public void updateVisibility() {
		if (!isInEditMode()) {
			boolean visible = VApplication.getApplication().getPlayWithUsHelper().shouldDisplayBadge();
			// GONE instead of INVISIBLE, so a hidden badge takes no space in the layout.
			setVisibility(visible ? VISIBLE : GONE);
		}
	}

	@Subscribe
	public void onPlayWithUsChanged(PlayWithUsChangedEvent event) {
		updateVisibility();
	}

	@Subscribe
	public void onPlayWithUsVisibilityChanged(PlayWithUsBadgeVisibilityEvent event) {
		updateVisibility();
	}
}
