package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens a URL in the user's browser.
 */
public class Browser {

	public static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// A URL no activity can handle makes this throw ActivityNotFoundException.
		context.startActivity(intent);
	}
}
