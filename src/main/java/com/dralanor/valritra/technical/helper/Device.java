package com.dralanor.valritra.technical.helper;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Configuration;

import com.google.common.base.Preconditions;

/** 
 * Helper class around the value of {@link Configuration#screenLayout} - see {@link Configuration#SCREENLAYOUT_SIZE_MASK}.
 * <p>
 * A tablet is a device whose screen size is {@link Configuration#SCREENLAYOUT_SIZE_XLARGE}; any other device is a phone.
*/
public class Device
{
	private static String TAG = Device.class.getSimpleName();
	
	public final static boolean isTablet(Context context)
	{
		// Only the XLARGE size class counts as a tablet. LARGE screens are reported as phones.
		return isScreenSize(context, Configuration.SCREENLAYOUT_SIZE_XLARGE);
	}

	public final static boolean isPhone(Context context)
	{
		return !isTablet(context);
	}

	public static boolean isScreenSize(Context context, int screenSize)
	{
		Preconditions.checkNotNull(context, "context should not be null");
		Preconditions.checkNotNull(context.getResources(), "ressources should not be null");
		Preconditions.checkNotNull(context.getResources().getConfiguration(), "configuration should not be null");

		// Compares for equality with one size constant, not "at least", after masking out the
		// other screenLayout bits.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == screenSize;
	}

	public static int getMaxHeapSize(Context context)
	{
		// Returns the memory class in megabytes, not bytes.
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		return activityManager.getMemoryClass();
	}
}
