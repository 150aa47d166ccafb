/*
 * Starts a mailto send-to intent for one address.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Opens the user's e-mail application.
 */
public class Messaging {

	public static void openEmail(Context context, String emailAddress) {
		// fromParts encodes the address, so the caller need not escape it.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null));
		context.startActivity(intent);
	}
}
