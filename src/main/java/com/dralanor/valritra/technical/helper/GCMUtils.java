package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager.NameNotFoundException;

import com.google.common.base.Strings;

/**
 * Reads the GCM registration id that RegisterForGCMTask stores in the "USER" preferences.
 */
public class GCMUtils {

	/**
	 * @return the stored registration id, or the empty string when there is none or when it was
	 *         stored by another version of the app
	 */
	public static String getRegistrationId(Context context) {
		final SharedPreferences sharedPref = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
		// nullToEmpty covers a null value stored under the key.
		String registrationId = Strings.nullToEmpty(sharedPref.getString("REGISTRATION_ID", ""));
		// MIN_VALUE as the default differs from any real versionCode, so an id without a stored
		// version counts as absent.
		if (sharedPref.getInt("appVersion", Integer.MIN_VALUE) != getAppVersion(context)) {
			return "";
		}
		return registrationId;
	}

	public static int getAppVersion(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
		} catch (NameNotFoundException e) {
			throw new RuntimeException("Could not get package name: " + e);
		}
	}
}
