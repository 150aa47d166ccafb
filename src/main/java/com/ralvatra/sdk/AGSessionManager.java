package com.ralvatra.sdk;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;

import com.ralvatra.sdk.model.AGRalvaTraConstant;
import com.ralvatra.sdk.model.AGHttpClient;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * Process-wide session state for the SDK. It is created lazily by getInstance and becomes usable
 * only after initialize() has run once with a non-null context.
 */
public class AGSessionManager {

	private static final String 		LOG_TAG 				= "AGSessionManager";

	private static AGSessionManager		singleton				= null;
	private volatile boolean 			isInitialized			= false;
	private volatile boolean 			isSet					= false;
	private volatile boolean 			isResetMode				= false;

	/**
	 * A weak reference to the application context, so the manager never keeps the app alive. Every
	 * use must check get() for null.
	 */
	private WeakReference<Context>	applicationContext	= null;

	private volatile String				defaultUserAgent		= null;

	// returns the single instance
	public synchronized static AGSessionManager getInstance() {
		if (singleton == null)
			singleton = new AGSessionManager();
		// On a background thread, setDefaultUserAgent only posts the WebView lookup to the UI
		// thread. The first call can leave the agent null, so later calls retry until it is set.
		if (singleton.isInitialized) {
			if (singleton.defaultUserAgent == null) {
				singleton.setDefaultUserAgent();
			}
		}
		return singleton;
	}

	// initialize the session manager
	public void initialize(Context context) {
		try {
			// check if the instance is already initialized
			if (!isInitialized) {
				// log the sdk version
				AGUtility.logSDKVersion(LOG_TAG);

				// check for the valid context
				if (context != null) {

					// The application context is stored rather than the caller's context, so an
					// Activity is never held beyond its life.
					applicationContext	= new WeakReference<Context>(context.getApplicationContext());

					// fetch the default user agent and reset the state
					setDefaultUserAgent();
					// The flags are reset only on the first successful initialize, because the
					// whole block is guarded by !isInitialized.
					isSet				= false;
					isResetMode			= false;
					isInitialized		= true;


					// Sync cookies with the WebView
					try {
						// getInstance throws when no instance exists yet. The catch creates one so
						// that startSync always has a manager.
						CookieSyncManager.getInstance();
					} catch (Exception e) {
						CookieSyncManager.createInstance(applicationContext.get());
					}
					CookieSyncManager.getInstance().startSync();

					// Request a new session
					resquestNewSession();
					
					// Send mobile_stats information
					sendMobileStats();

				} else {
					Log.e(LOG_TAG, "ERROR: Cannot initialize AGSessionManager: context is null");
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: "+e.getMessage(), e);
		}
	}


	/**
	 * A WebView may only be created on the main looper. Off that thread the read is posted to the
	 * UI thread and finishes later, so defaultUserAgent can still be null when this returns.
	 */
	private void setDefaultUserAgent() {
		
		if (applicationContext != null && applicationContext.get() != null) {
			try {
				// Request the WebkitSettings of the WebView
				if (Looper.getMainLooper() == Looper.myLooper()) {
					defaultUserAgent						= (new WebView(applicationContext.get())).getSettings().getUserAgentString();
				} else {
					// Post a message in the handler looping in the UI thread to
					// get the web view information
					new Handler(Looper.getMainLooper()).post(new Runnable() {
						public void run() {

							defaultUserAgent				= (new WebView(applicationContext.get())).getSettings().getUserAgentString();
						}
					});
				}

			} catch (Exception e) {}
		}
	}


	@Deprecated
	public void terminate(Context context) {
		terminate();
	}

	public void terminate() {
		try {
			// Stop sync WebKit with cookie
			CookieSyncManager.getInstance();
			CookieSyncManager.getInstance().stopSync();
		} catch (Exception e) {}
	}



	/**
	 * resetSession sets reset mode before requesting. The request then clears the WebView session
	 * cookie and skips the "is set" broadcast.
	 */
	public void resetSession() {
		isResetMode			= true;
		resquestNewSession();

	}
	/**
	 * This starts a new background thread on every call. Concurrent calls are not serialized.
	 */
	public void resquestNewSession() {
		if (applicationContext != null && applicationContext.get() != null) {
			AGSessionManager.RequestSessionRunable runnable = null;
			try {
				
				String url = AGUtility.generateSessionUrl(applicationContext.get());				
				runnable = new AGSessionManager.RequestSessionRunable(this, url);
				new Thread(runnable).start();
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error: "+e.getMessage(), e);
			}
		} else {
			Log.e(LOG_TAG, "ERROR: Cannot execute resquestNewSession: context is null");
		}
	}
		
	private void sendMobileStats() {
		if (applicationContext != null && applicationContext.get() != null) {
			try {
				String url = AGUtility.generateMobileStatsUrl(applicationContext.get());				
				AGCacheManager.getInstance().initialize(applicationContext.get()).addUrlToQueue(url);
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error: "+e.getMessage(), e);
			}
		} else {
			Log.e(LOG_TAG, "ERROR: Cannot execute sendMobileStats: context is null");
		}
	}


	// getters
	public boolean isInitialized() {
		return isInitialized;
	}
	public boolean isSet() {
		return isSet;
	}

	public String getDefaultUserAgent() {
		return defaultUserAgent;
	}

	/**
	 * This is a static nested class that holds the manager through a WeakReference, so a running
	 * request never keeps the manager reachable.
	 */
	private static class RequestSessionRunable implements Runnable {

		private WeakReference<AGSessionManager>	callBack = null;
		private String							url = null;


		public RequestSessionRunable(AGSessionManager callBack, String url) {
			this.callBack	= new WeakReference<AGSessionManager>(callBack);
			this.url		= url;
		}

		public void run() {

			// check the params and execute the request
			if (callBack != null && callBack.get() != null && callBack.get().applicationContext != null && callBack.get().applicationContext.get() != null) {

				AGSessionManager				cb					= callBack.get();
				AGHttpClient					agHttpClient		= new AGHttpClient(cb.applicationContext.get());
				HttpGet							httpGet				= null;

				try {

					// create the HTTPGet
					URI uri				= AGUtility.urlStringToURI(url);

					if (uri != null) {

						httpGet			= new HttpGet(uri);

						// execute the request
						HttpResponse response	= agHttpClient.agExecute(httpGet, cb.isResetMode);

						// check that the status is ok
						if (response == null ||  response.getStatusLine() == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
							// This line is reached when response is null or has no status line. In
							// those cases it throws NullPointerException, which the catch below
							// logs, the same as the IOException path.
							response.getEntity().getContent().close();
							throw new IOException(AGRalvaTraConstant.AG_HTTP_STSTUS_NOT_OK);
						}

						// handling the set session
						cb.isSet			= true;
						// The broadcast goes out only for an ordinary session request, not for a
						// reset. Reset mode is cleared only after a successful 200 response.
						if (!cb.isResetMode) {
							Intent intent = new Intent(AGRalvaTraConstant.NOTIFICATION_SESSION_MANAGER_IS_SET);
							LocalBroadcastManager.getInstance(cb.applicationContext.get()).sendBroadcast(intent);
						}
						cb.isResetMode		= false;

					} else {
						Log.e(LOG_TAG, "ERROR: Cannot run RequestSessionRunable: uri is null");
					}

				} catch (Exception e) {
					Log.e(LOG_TAG, "Error: "+e.getMessage(), e);
				} finally {
					// Each request builds its own client, so its connection manager is shut down
					// whatever the outcome.
					agHttpClient.getConnectionManager().shutdown();
				}

			} else {
				Log.e(LOG_TAG, "ERROR: Cannot run RequestSessionRunable: callback is null");
			}


		}	
	}


}
