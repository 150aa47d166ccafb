/*
 * Receives the broadcast fired when the user taps a push notification, reads its
 * ParsedNotificationUrl extra and restarts the app through SplashScreenActivity with the fragment
 * that URL names: home, live comments or a show detail. onReceive stores the context and URL in
 * fields that the go* helpers and startSplashscreenActivityWithFragment read, so those helpers
 * only work after onReceive has set both. A URL that matches none of the three destinations
 * produces a short toast instead.
 */
package com.dralanor.valritra.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.widget.Toast;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.SplashScreenActivity;
import com.dralanor.valritra.controller.fragment.HomeFragment;
import com.dralanor.valritra.controller.fragment.LiveCommentsFragment;
import com.dralanor.valritra.controller.fragment.ShowDetailFragment;
import com.dralanor.valritra.model.ParsedNotificationUrl;

public class StatusBarNotificationReceiver extends BroadcastReceiver {
	private static String TAG = "VALRITRA";
	public static final String EXTRA_PUSH_NOTIFICATION = "PUSH_NOTIFICATION";

	private Context context;
	private ParsedNotificationUrl url;

	@Override
	public void onReceive(Context c, Intent intent) {
		Log.d(TAG, "Notification was pressed");
		context = c;
		url = (ParsedNotificationUrl)intent.getSerializableExtra(EXTRA_PUSH_NOTIFICATION);
		Log.i(TAG, "Received notification with url = " + url);
		
		// ParsedNotificationUrl sets at most one of these flags, so the order of the checks
		// decides nothing beyond the null case handled first.
		if(url == null)
		{
			Log.e(TAG, "no notification was received");
		}
		else if (url.isHome()) 
		{
			goHome();
		}
		else if (url.isLive()) 
		{
			goLive();            
		} 
		else if(url.isShow())
		{
			goShow();
		}
		else
		{
			toast("unknow request...");
		}
	}

	private void goLive() 
	{
		startSplashscreenActivityWithFragment(LiveCommentsFragment.class);
	}

	/**
	 * The show id is always added, even when zero; the video id is added, as a long, only when it
	 * is non-zero.
	 */
	private void goShow()
	{
		Bundle bundle = new Bundle();
		bundle.putInt(HostActivity.EXTRA_SHOW_ID, url.getShowId());
		if(url.hasVideoId())
		{
			bundle.putLong(HostActivity.EXTRA_VIDEO_ID, url.getVideoId());
		}
		startSplashscreenActivityWithFragment(ShowDetailFragment.class, bundle);
	}
	private void goHome() 
	{
		startSplashscreenActivityWithFragment(HomeFragment.class);
	}
	
	private void startSplashscreenActivityWithFragment(Class<? extends Fragment> fragment)
	{
		startSplashscreenActivityWithFragment(fragment, new Bundle());
	}
	/**
	 * CLEAR_TASK together with NEW_TASK discards the app's existing task so the splash screen
	 * starts fresh; NEW_TASK is also required to start an activity from a receiver's context.
	 */
	private void startSplashscreenActivityWithFragment(Class<? extends Fragment> fragment, Bundle bundle)
	{
		Intent intent = new Intent(context, SplashScreenActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// The fragment class travels as a Serializable extra; the bundle is merged afterwards, so
		// a bundle key equal to EXTRA_STARTING_FRAGMENT would overwrite it.
		intent.putExtra(HostActivity.EXTRA_STARTING_FRAGMENT, fragment);
		intent.putExtras(bundle);
		context.startActivity(intent);
	}
	
	private void toast(String s)
	{
		Toast.makeText(context, s, Toast.LENGTH_SHORT).show();
	}

}
