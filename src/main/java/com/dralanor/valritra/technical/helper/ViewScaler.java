/*
 * Sets a view's height in pixels so that it equals the screen width minus the given pixel margins,
 * divided by the ratio, rounded down to whole dp. It changes the view's existing LayoutParams, so
 * the view must already have them.
 */
package com.dralanor.valritra.technical.helper;

import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

public class ViewScaler {

	public static void scaleViewHeight(final WindowManager windowManager,
			final View viewToScale, final int leftAndRightMargins,
			final double scaleRatio) {
		DisplayMetrics dm = new DisplayMetrics();
		windowManager.getDefaultDisplay().getMetrics(dm);
		ViewGroup.LayoutParams lp = viewToScale.getLayoutParams();
		// For example, a width of 1080 px, margins of 40 px, a ratio of 2 and a density of 3 give
		// 1040 / 2 / 3 = 173.3. That floors to 173 dp, which becomes a height of 519 px.
		lp.height = (int) TypedValue.applyDimension(
				TypedValue.COMPLEX_UNIT_DIP,
				(int) Math.floor((dm.widthPixels - leftAndRightMargins)
						/ scaleRatio / dm.density), dm);
		viewToScale.setLayoutParams(lp);
	}

}
