/*
 * Registers the device with Google Cloud Messaging on a background thread. It stores the
 * registration id and the current app version in the private "USER" preferences, then reports the
 * id to the listener. If registration fails with an IOException, nothing is stored and the
 * listener receives null.
 */
package com.dralanor.valritra.technical.helper;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import ca.valritra.vmobile.R;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.IOException;

public class RegisterForGCMTask extends AsyncTask {
	private Context context;
	private String regId;
	private RegisterForGCMListener listener;
	
	public RegisterForGCMTask (Context context, RegisterForGCMListener listener) {
		this.context = context;
		this.listener = listener;
	}
	
	@Override
	protected Object doInBackground(Object... params) {
		GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
		try {
			// This is a blocking network call, which is why it runs in doInBackground.
			regId = gcm.register(context.getString(R.string.gcm_sender_id));
			
			// Also store current application version
			final int appVersion = GCMUtils.getAppVersion(context);
			Log.i("RegisterForGCMTask", "Saving regId on app version " + appVersion);

			final SharedPreferences sharedPref = context.getSharedPreferences("USER", Context.MODE_PRIVATE);
			// Each value is saved in its own edit with an asynchronous apply.
			sharedPref.edit().putString("REGISTRATION_ID", regId).apply();
			sharedPref.edit().putInt("appVersion", appVersion).apply();
		} catch (IOException e) {
			Log.e("RegisterForGCMTask", "GCM registration failed");
		}
		return null;
	}

	@Override
	protected void onPostExecute(final Object o) {
		super.onPostExecute(o);
		if (listener != null) {
			listener.onRegistered(regId);
		}
	}

	public interface RegisterForGCMListener {
		public void onRegistered(final String registrationId);
	}
}
