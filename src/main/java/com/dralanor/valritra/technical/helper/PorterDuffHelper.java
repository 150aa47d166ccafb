/*
 * Returns the OVERLAY blend mode, looked up by name at run time, on API levels above 10, and
 * LIGHTEN on older ones.
 */
package com.dralanor.valritra.technical.helper;

import android.graphics.PorterDuff;
import android.os.Build;

public class PorterDuffHelper {

	public static PorterDuff.Mode getOverlayOrLighten() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
			return PorterDuff.Mode.valueOf("OVERLAY");
		} else {
			return PorterDuff.Mode.LIGHTEN;
		}
	}

}
