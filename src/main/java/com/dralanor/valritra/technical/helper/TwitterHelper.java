/*
 * Starts the Twitter login activity, passing it the consumer key and secret from the application
 * config as intent extras. Logging out clears the current user's stored Twitter registration and
 * removes every WebView cookie. Logout assumes a current user exists and has a Twitter
 * registration.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.Intent;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.controller.activity.TwitterLoginActivity;
import com.dralanor.valritra.model.Config;
import com.dralanor.valritra.model.TwitterRegistration;

public class TwitterHelper {

	public static void loginTwitter(Context caller) {
		Config config = VApplication.getApplication().getConfig();
		
		Intent twitterLoginActivity = new Intent(caller, TwitterLoginActivity.class);
		twitterLoginActivity.putExtra("twitterConsumerKey", config.getTwitterConsumerKey());
		twitterLoginActivity.putExtra("twitterConsumerSecret", config.getTwitterConsumerSecret());
		caller.startActivity(twitterLoginActivity);
		// The static flag is set right after the activity is requested.
		VApplication.activityIsStarting = true;
	}
	
	/**
	 * The registration is cleared before the cookies are removed.
	 */
	public static void logout(Context context) {
		TwitterRegistration twitterRegistration = VApplication.getApplication()
				.getCurrentUser().getTwitterRegistration();
		twitterRegistration.clear();
		clearCookies(context);
	}
	
	private static void clearCookies(Context context)
	{
	    // Created before CookieManager is used, which older platform versions require.
	    // removeAllCookie deletes all cookies in the WebView cookie store, not just Twitter's.
	    CookieSyncManager.createInstance(context);
	    CookieManager cookieManager = CookieManager.getInstance();		
	    cookieManager.removeAllCookie();
	}
}
