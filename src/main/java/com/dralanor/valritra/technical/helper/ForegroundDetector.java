/*
 * Counts started activities through lifecycle callbacks registered with the application, and flags
 * the app as backgrounded when that count falls to zero. Only the start and stop callbacks do
 * anything; this class only ever sets the flag to true.
 */
package com.dralanor.valritra.technical.helper;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.dralanor.valritra.VApplication;

/**
 * Follows the app's activities and raises VApplication.isInBackground once none of them is
 * started any more, a configuration change aside.
 */
public class ForegroundDetector implements Application.ActivityLifecycleCallbacks {

	/**
	 * Started minus stopped; two started and one stopped leaves 1, with no flag raised.
	 */
	private int startedActivities;

	public static void init(Application application) {
		application.registerActivityLifecycleCallbacks(new ForegroundDetector());
	}

	@Override
	public void onActivityStarted(Activity activity) {
		startedActivities++;
	}

	@Override
	public void onActivityStopped(Activity activity) {
		startedActivities--;
		// An activity stopped for rotation reports changing configurations, so that zero is not
		// treated as going to the background.
		if (startedActivities == 0 && !activity.isChangingConfigurations()) {
			VApplication.isInBackground = true;
		}
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
	}

	@Override
	public void onActivityPaused(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
	}

	@Override
	public void onActivityDestroyed(Activity activity) {
	}
}
