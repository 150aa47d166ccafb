/*
 * Handles push messages delivered through Google Cloud Messaging on the service's worker thread.
 * onHandleIntent sorts the intent by message type: send errors and deleted-message notices are
 * only logged, while ordinary messages go to handleMessage. handleMessage reads the "json" extra,
 * parsePushNotification turns it into a PushNotification with Gson, and createNotification posts a
 * status-bar notification. Tapping that notification broadcasts the parsed URL to
 * StatusBarNotificationReceiver. The call into GCMReceiver at the end of onHandleIntent runs
 * whatever happened before it.
 */
package com.dralanor.valritra.controller.receiver;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import ca.valritra.vmobile.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.common.base.Objects;
import com.google.common.base.Strings;
import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.dralanor.valritra.model.PushNotification;

public class GCMIntentService extends IntentService
{
	private static final Object LOCK = GCMIntentService.class;
	private static String TAG = "VALRITRA";
	private static Context context;
	private static PowerManager.WakeLock sWakeLock;
	public GCMIntentService(String name)
	{
		super(name);

	}
	public GCMIntentService()
	{
		super("GCMIntentService");
	}
	protected void onHandleIntent(Intent intent)
	{
		Log.d("GCMReceiver", "onHandleIntent");
		Bundle extras = intent.getExtras();
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(this);
		String messageType = gcm.getMessageType(intent); 
		// An intent with no extras skips the message-type checks entirely but still reaches the
		// completion call below.
		if(!extras.isEmpty()){
			if(GoogleCloudMessaging.MESSAGE_TYPE_SEND_ERROR.equals(messageType)){
				Log.i("GcmIntentService", "Error: " + extras.toString());
			}else if(GoogleCloudMessaging.MESSAGE_TYPE_DELETED.equals(messageType)){
				Log.i("GcmIntentService", "Delete messages: " + extras.toString());
			}else if(GoogleCloudMessaging.MESSAGE_TYPE_MESSAGE.equals(messageType)){
				 // Any exception from parsing or posting is caught and logged here, so the
				 // completion call after the checks is still reached.
				 try {
					 handleMessage(this, intent);
        } catch (Exception e) {
            Log.e(TAG, "Unable to handle GCM message: " + e.getMessage(), e);
        }
			}
		}
		   // Reached on every path through this method, including empty extras and message types
		   // other than the three checked.
		   GCMReceiver.completeWakefulIntent(intent);
	}
	
	
	private void handleMessage(Context context,final Intent intent)
    {
		Log.i(TAG, "Received message");
		// A missing "json" extra becomes the empty string; Gson returns null for empty input,
		// which is then logged as an invalid message.
		final String json = Objects.firstNonNull(intent.getStringExtra("json"),"");
		Log.i(TAG, "json = " + json);
		PushNotification notif = parsePushNotification(json);
		
		if(notif == null)
		{
			Log.e(TAG, "received invalid GCM message from server: " + Strings.nullToEmpty(json));
		}
		else
		{
			if(!notif.isInvalid())
			{
				createNotification(context, notif);
			}
			else
			{
				Log.e(TAG, "invalid notification");
			}
		}
		
    }
	
	public void createNotification(Context context,PushNotification notif) {
	    NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

	    Intent navigationIntent = new Intent(context, StatusBarNotificationReceiver.class);
	    navigationIntent.setAction("com.dralanor.valritra.statusbarnotification");
	   
	    // Only the parsed URL travels with the tap, as a Serializable extra; the message text is
	    // shown in the notification but not forwarded.
	    navigationIntent.putExtra(StatusBarNotificationReceiver.EXTRA_PUSH_NOTIFICATION, notif.getParsedUrl());

	    // FLAG_CANCEL_CURRENT with the fixed request code 1 replaces any earlier pending intent,
	    // so a tap carries the URL of the latest notification.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 1, navigationIntent, PendingIntent.FLAG_CANCEL_CURRENT);

	    Notification notification = new NotificationCompat.Builder(context)
	                                .setSmallIcon(R.drawable.ic_v_notification)
	                                .setContentTitle("V")
	                                .setContentText(notif.getMessage())
	                                .setDefaults(Notification.DEFAULT_ALL)
	                                .setAutoCancel(true)
	                                .setContentIntent(pendingIntent)
	                                .getNotification();

	    // A fixed id makes each new push replace the notification already shown instead of adding
	    // another.
	    int notifId = 123458; // this is used as the notification id
	    nm.notify(notifId, notification);
	}
	
	/**
	 * Returns null when the JSON is malformed, after logging the parse error, and also when the
	 * input is empty, so callers must check for null.
	 */
	private PushNotification parsePushNotification(String msg)
    {
        PushNotification notif = null;
        try
        {
            notif = new Gson().fromJson(msg, PushNotification.class);
        }
        catch(JsonSyntaxException e)
        {
            Log.e(TAG, e.getMessage());
        }
        return notif;
    }

	
}
