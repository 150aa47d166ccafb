package com.dralanor.valritra.controller.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Receives GCM messages and hands them to GCMIntentService, holding a wake lock until the service
 * calls completeWakefulIntent. Each lock is kept under an id that travels in the intent.
 */
public class GCMReceiver extends BroadcastReceiver {
	private static String TAG = "VALRITRA";
	private static final String EXTRA_WAKE_LOCK_ID = "GCM_WAKE_LOCK_ID";
	private static final Map<Integer, PowerManager.WakeLock> wakeLocks = new HashMap<Integer, PowerManager.WakeLock>();
	/**
	 * Ids start at 1, so the default 0 read in completeWakefulIntent never matches a held lock.
	 */
	private static int nextId = 1;

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(TAG, "GCM message received");
		// The same intent goes on to the service, so it keeps GCM's action and extras.
		intent.setComponent(new ComponentName(context, GCMIntentService.class));

		// One lock guards both the counter and the map, since onReceive and completeWakefulIntent
		// may run on different threads.
		synchronized (wakeLocks) {
			int id = nextId++;
			intent.putExtra(EXTRA_WAKE_LOCK_ID, id);

			PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
			PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "GCMReceiver");
			// There is no timeout, so the lock is held until completeWakefulIntent removes it by
			// id.
			wakeLock.acquire();
			wakeLocks.put(id, wakeLock);

			context.startService(intent);
		}
	}

	/**
	 * Releases the wake lock taken for this intent; an intent that did not come through onReceive
	 * holds none.
	 */
	public static void completeWakefulIntent(Intent intent) {
		int id = intent.getIntExtra(EXTRA_WAKE_LOCK_ID, 0);
		synchronized (wakeLocks) {
			PowerManager.WakeLock wakeLock = wakeLocks.remove(id);
			if (wakeLock != null) {
				wakeLock.release();
			}
		}
	}
}
