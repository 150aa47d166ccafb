/*
 * Caches ad bundles that arrive as zip streams and serves their ad JSON from local storage. It
 * also keeps a persistent queue of tracker URLs that are sent when the network allows. A bundle is
 * unpacked to a temporary folder, its bundle.json goes into the SQLite tables of
 * AGDatabaseHandler, and its files move under agWebRootDirPath/Ads/<ad unit id>; selectAdJson
 * later joins those tables to rebuild one ad's JSON. Queued URLs flow from requests_queue through
 * RequestURLRunnable on a thread pool, whose results call back into connectivityChange to dispatch
 * the next row or first run a reachability check. initialize must run before the other methods,
 * and connectivity broadcasts, pools and async calls all share the reachability fields and the
 * database helper from separate threads.
 */
package com.ralvatra.sdk;

import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import com.ralvatra.sdk.model.AGHttpClient;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AGCacheManager {
	private static final String LOG_TAG = "AGCacheManager";
	/**
	 * Core and maximum size of requestURLExecutor, and also the active-thread count at which
	 * requestUrlFromQueue stops dispatching new requests.
	 */
	private static final int MAX_CONCURRENT_CONNECTIONS = 5;
	/**
	 * A failed queued URL is re-inserted only while its incremented fail count stays below this
	 * value. Counts 1 and 2 are requeued, and the third failure (count 3) drops the URL, so a URL
	 * gets at most three attempts.
	 */
	private static final int FAIL_URL_NUMBER_RETRIES = 3;
	/**
	 * Number of queued requests dispatched after one successful reachability check. Once
	 * enhancedReachabilityCounter reaches it, connectivityChange runs a new check before sending
	 * more.
	 */
	private static final int ENHANCED_REACHABILITY_COUNTER_MAX_VALUE = 20;
	/**
	 * Held weakly and set to the application context, so the singleton does not keep an activity
	 * alive; every use checks for a cleared reference.
	 */
	private WeakReference<Context> applicationContext;
	/**
	 * Temporary unpack folder, wiped before each unpack and after each bundle is processed.
	 */
	private String agTmpPath;
	/**
	 * Root of all cached ad files; agWebRootDirPath lies inside it, so deleting this folder
	 * removes every moved ad file.
	 */
	private String agDirPath;
	/**
	 * Web root whose Ads/<ad unit id> subfolders hold each ad unit's files; selectAdJson writes
	 * this path into the ad's env assets hostname.
	 */
	public String agWebRootDirPath;
	private static AGCacheManager singleton = null;
	/**
	 * Counts queue requests dispatched since the last successful reachability check; reset to 0 on
	 * disconnect or when a check answers ok.
	 */
	private int enhancedReachabilityCounter = 0;
	/**
	 * True after the reachability URL answered with status ok, and false after a disconnect or any
	 * other status. While true and the counter is under 20, queued URLs are sent without a new
	 * check.
	 */
	private boolean enhancedReachabilityReachable = false;
	/**
	 * Set only at the end of a successful initialize. An early null return or an exception leaves
	 * it false, so initialize can be called again.
	 */
	private boolean inintialized = false;
	private String enhancedReachabilityUrl;
	/**
	 * requestURLExecutor runs queued URLs on up to five threads with an unbounded backlog; the
	 * other pool runs reachability checks one at a time.
	 */
	ThreadPoolExecutor requestURLExecutor, requestEnhancedReachabilityURLExecutor;

	/**
	 * Lazily creates the one shared instance; synchronized on the class so concurrent first calls
	 * get the same object.
	 */
	public static synchronized AGCacheManager getInstance() {
		if (singleton == null) {
			singleton = new AGCacheManager();
		}
		return singleton;
	}

	/**
	 * Sets up paths, pools, the connectivity receiver and the database once. Returns null if the
	 * context or external files dir is missing. Returns this even when an exception interrupts
	 * setup, in which case later calls still find it uninitialized.
	 */
	public synchronized AGCacheManager initialize(Context context) {
		try {
			if (inintialized) {
				return this;
			}
			if (context == null) {
				Log.e(LOG_TAG,
						"ERROR: Cannot initialize AGCacheManager: context is null");
				return null;
			}
			applicationContext = new WeakReference<Context>(
					context.getApplicationContext());

			// Each connectivity broadcast triggers connectivityChangeAsync, which is what drains
			// the URL queue when the network comes back.
			applicationContext.get().registerReceiver(
					new ConnectivityChangeReceiver(this),
					new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

			requestURLExecutor = new ThreadPoolExecutor(
					MAX_CONCURRENT_CONNECTIONS, MAX_CONCURRENT_CONNECTIONS,
					60, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());
			requestEnhancedReachabilityURLExecutor = new ThreadPoolExecutor(1,
					1, 60, TimeUnit.SECONDS,
					new LinkedBlockingQueue<Runnable>());

			String extFilseDirString = AGUtility.getExtFilseDirString(context);
			if (extFilseDirString == null) {
				Log.e(LOG_TAG,
						"ERROR: Cannot initialize AGCacheManager: extFilseDirString is null");
				return null;
			}

			// agDirPath and agTmpPath are siblings under the external dir, while the web root
			// nests inside agDirPath. Deleting agDirPath therefore removes all moved ad files but
			// leaves the temp folder.
			agDirPath = new StringBuilder(extFilseDirString).append(File.separator).append("RalvaTraAds").toString();

			agWebRootDirPath = new StringBuilder(agDirPath).append(File.separator).append("RalvaTraWebRoot").toString();

			agTmpPath = new StringBuilder(extFilseDirString).append(File.separator).append("RalvaTraTmp").toString();

			// Only agDirPath is created here; the web root and its Ads subfolders are made on
			// demand by the mkdirs call in moveAdUnitFiles.
			new File(agDirPath).mkdirs();

			// The helper is stored in dbHandler, which flushAllAds later replaces after deleting
			// the database file.
			dbHandler = AGDatabaseHandler.init(applicationContext.get());
			enhancedReachabilityUrl = AGUtility
					.getEnhancedReachabilityUrl(context);
			inintialized = true;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return this;
	}

	/**
	 * Gate used by the public entry points; logs the required call order when initialize has not
	 * completed.
	 */
	private boolean isInitialized() {
		if (!inintialized) {
			Log.e(LOG_TAG,
					"AGCacheManager has not been initialized. Run initialization before attempting to call any method. Ex: AGCacheManager.getInstance().initialize(context);");
		}
		return inintialized;
	}

	/**
	 * Runs flushAllAds on a new thread, so the caller gets no result and no ordering against other
	 * calls.
	 */
	public void flushAllAdsAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				flushAllAds();
			}
		}).start();
	}

	/**
	 * Removes every cached ad file and the whole database, including the URL queue, then builds a
	 * fresh helper. Does nothing but log when not initialized or the context is gone.
	 */
	public void flushAllAds() {
		try {
			if (isInitialized() && applicationContext != null
					&& applicationContext.get() != null) {
				AGCacheManager.deleteFolder(new File(agDirPath));
				applicationContext.get().deleteDatabase(
						AGDatabaseHandler.DB_NAME);
				// The next database access through the new helper runs onCreate on a fresh file,
				// re-creating all tables.
				dbHandler = AGDatabaseHandler.init(applicationContext.get());
			} else {
				Log.e(LOG_TAG,
						"ERROR: cannot flushAllAds: context is null");
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Runs flushAdsForEditionName on a new thread; the local Runnable class only carries the
	 * edition name.
	 */
	public void flushAdsForEditionNameAsync(String editionName) {
		class FlushAdsForEditionNameRunnable implements Runnable {
			String editionName;

			FlushAdsForEditionNameRunnable(String editionName) {
				this.editionName = editionName;
			}

			@Override
			public void run() {
				flushAdsForEditionName(editionName);
			}

		}
		new Thread(new FlushAdsForEditionNameRunnable(editionName)).start();
	}

	/**
	 * Removes one edition's rows and the ad unit folders that no other edition still uses.
	 * Exceptions are logged and leave whatever was already deleted.
	 */
	public void flushAdsForEditionName(String editionName) {
		try {
			if (isInitialized()) {
				String bundleSectionLevel1 = editionName;
				// deleteEdition clears config, spots, bookings, placements and their link rows but
				// not ad_units, whose ids are read next to decide which folders to remove.
				dbHandler.deleteEdition(bundleSectionLevel1);

				List<Integer> adUnitIds = dbHandler.selectAdUnitIds(bundleSectionLevel1);

				for (int adUnitId : adUnitIds) {
					// adUnitExists looks for the same id under a different edition. For example,
					// id 7 stored for editions A and B keeps its folder when A is flushed, because
					// B still references it.
					if (!dbHandler.adUnitExists(bundleSectionLevel1, String.valueOf(adUnitId))) {

						String adunitFilesDir = new StringBuilder(agWebRootDirPath).append(File.separator).append("Ads")
								.append(File.separator).append(adUnitId).toString();
						AGCacheManager.deleteFolder(new File(adunitFilesDir));
					}
				}

				// ad_units rows go last, after their ids were used above; removing them first
				// would leave no ids to find the folders by.
				dbHandler.deleteAdUnits(bundleSectionLevel1);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Called from the broadcast receiver; moves the queue work onto a new thread for each event.
	 */
	private void connectivityChangeAsync() {
		new Thread(new Runnable() {
			@Override
			public void run() {
				connectivityChange();
			}
		}).start();
	}

	/**
	 * Picks the next step of the upload loop. A disconnect resets the reachability state; a
	 * reachable network with fewer than 20 sent requests dispatches the next queued URL; otherwise
	 * a reachability check is submitted, whose result arrives in
	 * requestEnhancedReachabilityResult. It runs again after every request result, so the loop
	 * continues until selectNextRquest finds no eligible row.
	 */
	private void connectivityChange() {
		try {
			if (applicationContext == null
					|| applicationContext.get() == null) {
				Log.e(LOG_TAG,
						"ERROR: cannot handle connectivityChange: context is null");
			} else {
				if (!isConnectedOrConnecting()) {
					enhancedReachabilityCounter = 0;
					enhancedReachabilityReachable = false;
				} else if (enhancedReachabilityReachable
						&& enhancedReachabilityCounter < ENHANCED_REACHABILITY_COUNTER_MAX_VALUE) {
					requestUrlFromQueue();
				} else {
					if (requestEnhancedReachabilityURLExecutor.getPoolSize() < MAX_CONCURRENT_CONNECTIONS) {
						requestEnhancedReachabilityURLExecutor.execute(new RequestURLRunnable(
								enhancedReachabilityUrl,
								RequestURLRunnable.CallBackMethod.REQUEST_ENHANCED_REACHABLITY_RESULT, this));
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Asks the platform ConnectivityManager for the active network; having no active network
	 * counts as offline.
	 */
	private boolean isConnectedOrConnecting() {
		ConnectivityManager cm = (ConnectivityManager) applicationContext
				.get().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			return true;
		}
		return false;
	}

	/**
	 * Only a 2xx answer with a body is looked at. A JSON object whose status is ok, in any case,
	 * resets the counter, marks the network reachable and starts draining the queue; any other
	 * status marks it unreachable. A non-2xx status, a null body or unparsable JSON changes
	 * nothing and dispatches nothing.
	 */
	private void requestEnhancedReachabilityResult(int status,
			String responseString) {
		if (responseString != null && status >= 200 && status < 300) {
			try {
				JSONObject jsonObject = new JSONObject(responseString);
				if (jsonObject.has("status")
						&& jsonObject.optString("status").equalsIgnoreCase("ok")) {
					enhancedReachabilityCounter = 0;
					enhancedReachabilityReachable = true;
				} else {
					enhancedReachabilityReachable = false;
				}

				if (enhancedReachabilityReachable) {
					requestUrlFromQueue();
				}
			} catch (JSONException e) {
			}
		}
	}

	/**
	 * Dequeues one eligible row and hands it to the five-thread pool, counting it against the
	 * reachability budget. It is skipped when all five threads are busy or the queue has no
	 * eligible row.
	 */
	private void requestUrlFromQueue() {
		try {
			if (requestURLExecutor.getActiveCount() != MAX_CONCURRENT_CONNECTIONS) {
				if (applicationContext == null || applicationContext.get() == null) {
					Log.e(LOG_TAG,
							"ERROR: Cannot request url form queue: context is null");
				} else {
					// selectNextRquest deletes the row as it reads it, so from here the request
					// lives only in this JSONObject until a failure re-inserts it.
					JSONObject currentRequestsQueueDict = dbHandler
							.selectNextRquest();
					if (currentRequestsQueueDict != null
							&& currentRequestsQueueDict.length() != 0) {
						// Counted before the request runs; after 20 dispatches connectivityChange
						// switches to a new reachability check.
						enhancedReachabilityCounter++;

						requestURLExecutor.execute(new RequestURLRunnable(currentRequestsQueueDict,
								RequestURLRunnable.CallBackMethod.REQUEST_URL_FROM_QUEUE_RESULT, this));
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Handles the result of one queued request. It broadcasts the outcome locally, then continues
	 * the loop on 2xx or re-inserts the row on any other status, including -1 when the request
	 * threw.
	 */
	private void requestUrlFromQueueResult(int status, String responseString,
			JSONObject currentRequestsQueueDict) {
		try {
			if (applicationContext != null && applicationContext.get() != null) {
				// Receivers registered with LocalBroadcastManager for this action get the url and
				// the status as string extras; the intent is sent without extras when the dict is
				// null.
				Intent intent = new Intent("did_request_url_from_cache");
				if (currentRequestsQueueDict != null
						&& currentRequestsQueueDict.optString("url") != null) {
					intent.putExtra("url",
							currentRequestsQueueDict.optString("url"));
					intent.putExtra("status", String.valueOf(status));
				}
				LocalBroadcastManager.getInstance(applicationContext.get())
						.sendBroadcast(intent);
			}

			if (status >= 200 && status < 300) {
				// Success needs no database write, because the row was already deleted when it was
				// dequeued.
				connectivityChange();
			} else {
				requeueCurrentConnectionUrlInDB(currentRequestsQueueDict);
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Re-inserts a failed row with its fail count raised by one and its original timestamp, unless
	 * that count reaches FAIL_URL_NUMBER_RETRIES; either way the loop continues through
	 * connectivityChange.
	 */
	private void requeueCurrentConnectionUrlInDB(JSONObject currentRequestsQueueDict) {
		try {
			if (currentRequestsQueueDict != null) {
				String url = currentRequestsQueueDict.optString("url");

				// For example, a row with fail_count 1 gives failCount 2, which is below 3 and is
				// requeued; fail_count 2 gives 3, and the URL is dropped.
				int failCount = 1;
				if (currentRequestsQueueDict.has("fail_count")) {
					failCount += currentRequestsQueueDict.optInt("fail_count");
				}

				if (url != null && failCount < FAIL_URL_NUMBER_RETRIES) {
					int timestamp = currentRequestsQueueDict.optInt("timestamp");
					// Calls the private addUrlToQueue on this thread. That call also records the
					// failure time, which holds the row back for 300 seconds in selectNextRquest.
					addUrlToQueue(url, timestamp, failCount);
				}
			}
			connectivityChange();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Public entry: stamps the URL with the current time in whole seconds since the epoch, cast to
	 * int, and inserts it with fail count 0 on a new thread. Null URLs and calls made before
	 * initialize are ignored.
	 */
	public void addUrlToQueue(String url) {
		if (isInitialized() && url != null) {
			addUrlToQueueAsync(url, (int) (new Date().getTime() / 1000), 0);
		}
	}

	private void addUrlToQueueAsync(String url, int timestamp, int failCount) {
		class AddUrlToQueueRunnable implements Runnable {
			String url;
			int timestamp;
			int failCount;

			public AddUrlToQueueRunnable(String url, int timestamp, int failCount) {
				this.url = url;
				this.timestamp = timestamp;
				this.failCount = failCount;
			}

			@Override
			public void run() {
				addUrlToQueue(this.url, this.timestamp, this.failCount);
			}
		}

		new Thread(new AddUrlToQueueRunnable(url, timestamp, failCount)).start();
	}

	/**
	 * Writes one queue row and kicks the loop. fail_timestamp stays -1 for a first attempt and
	 * becomes the current second for a retry, which selectNextRquest compares against now minus
	 * 300.
	 */
	private void addUrlToQueue(String url, int timestamp, int failCount) {
		int failTimestamp = -1;

		if (failCount > 0) {
			failTimestamp = (int) (new Date().getTime() / 1000);
		}
		dbHandler.insertUrl(url, timestamp, failCount, failTimestamp);

		connectivityChange();
	}

	/**
	 * Runs processAdsBundle on a new thread; its boolean result is lost, and the stream is read
	 * later on that thread.
	 */
	public void processAdsBundleAsync(InputStream inputStream, String editionName) {
		class ProcessAdsBundleRunnable implements Runnable {
			InputStream inputStream;
			String editionName;

			ProcessAdsBundleRunnable(InputStream inputStream, String editionName) {
				this.inputStream = inputStream;
				this.editionName = editionName;
			}

			@Override
			public void run() {
				processAdsBundle(inputStream, editionName);
			}

		}
		new Thread(new ProcessAdsBundleRunnable(inputStream, editionName)).start();
	}

	/**
	 * Replaced by flushAllAds; each of its methods opens and closes its own connection.
	 */
	private AGDatabaseHandler dbHandler;

	/**
	 * Installs a single preview ad unit. It wipes all cached ads and the database first, unpacks
	 * the zip, stores the bundle.json object in ad_units_preview with a fixed env, and moves its
	 * files under Ads/<adunit_id>. It returns false on any missing piece or exception and is
	 * synchronized with processAdsBundle, since both reuse agTmpPath.
	 */
	public synchronized boolean processAdsPreviewBundle(InputStream inputStream) {
		try {
			if (!isInitialized()) {
				return false;
			}

			flushAllAds();

			File tmpBundleSubfolder = unpackBundle(inputStream);
			if (tmpBundleSubfolder == null) {
				return false;
			}

			File ralvatraBundleJsonFile = getBundleJsonFile(tmpBundleSubfolder);
			if (ralvatraBundleJsonFile == null) {
				return false;
			}

			// Read bundle.json. Get Environment and Ad Unit dicts.
			String ralvatraBundleJsonString = readTextFile(ralvatraBundleJsonFile);
			JSONObject jsonDict = parseJson(ralvatraBundleJsonString);

			// Hard code environment for preview
			String fakeEnvString = "{\"env\" : {\"assets\" : {\"https\" : {\"bucket\" : \"\",\"hostname\" : \"d.ralvatra.com:80\"},\"http\" : {\"bucket\" : \"\",\"hostname\" : \"d.ralvatra.com:80\"}},\"name\" : \"PREVIEW\",\"delivery\" : {\"https\" : {\"hostname\" : \"d.ralvatra.com:80\"},\"http\" : {\"hostname\" : \"d.ralvatra.com:80\"}}}}";
			// The fixed env replaces any env the bundle carried; selectPreviewBundleAdJson later
			// reads it back and overrides only its assets entry.
			jsonDict.put("env", parseJson(fakeEnvString).optJSONObject("env"));
			
			// Save Ad Unit JSON data in DB
			dbHandler.insertAdUnitPreview(jsonDict);

			// Move Ad Unit files to their permanent location
			JSONObject adUnitFiles = jsonDict.optJSONObject("files");
			// adunit_id and files exist here only because insertAdUnitPreview renamed id and
			// ad_unit_files in jsonDict just before.
			String adUnitId = jsonDict.optString("adunit_id");
			String adunitFilesDir = new StringBuilder(agWebRootDirPath).append(File.separator).append("Ads")
					.append(File.separator).append(adUnitId).toString();
			moveAdUnitFiles(adUnitFiles, tmpBundleSubfolder.toString(), adunitFilesDir);

			// Delete temporary storage
			AGCacheManager.deleteFolder(new File(agTmpPath));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Imports one edition's bundle, rejecting it unless bundle.json's section_level_1 equals
	 * editionName. It replaces the env, spots with their bookings, placements with their ad unit
	 * links, and ad units by id, then moves each ad unit's files into the web root, clears the
	 * temp folder and queues the download tracker URL. Returns false on edition mismatch, unpack
	 * failure or any exception.
	 */
	public synchronized boolean processAdsBundle(InputStream inputStream, String editionName) {
		try {
			if (!isInitialized()) {
				return false;
			}

			File tmpBundleSubfolder = unpackBundle(inputStream);
			if (tmpBundleSubfolder == null) {
				return false;
			}

			File ralvatraBundleJsonFile = getBundleJsonFile(tmpBundleSubfolder);
			if (ralvatraBundleJsonFile == null) {
				return false;
			}

			// Read bundle.json. Get Environment and Ad Unit dicts.
			String ralvatraBundleJsonString = readTextFile(ralvatraBundleJsonFile);
			JSONObject jsonDict = parseJson(ralvatraBundleJsonString);

			// Get json components. Only section_level_1 is required; a bundle without a
			// download tracker is stored and sends no tracker request.
			String bundleSectionLevel1 = null;
			String downloadTracker = null;
			JSONObject envDict = null;
			JSONObject spotsDict = null;
			JSONObject bookingsDict = null;
			JSONObject placementsDict = null;
			JSONObject adUnitsDict = null;
			try {
				// getString throws when section_level_1 is missing. The catch leaves it null,
				// which then fails the edition check below, so such a bundle is rejected.
				bundleSectionLevel1 = jsonDict.getString("section_level_1");
				downloadTracker = jsonDict.optString("download_tracker", null);
				envDict = jsonDict.optJSONObject("env");
				spotsDict = jsonDict.optJSONObject("spots");
				bookingsDict = jsonDict.optJSONObject("bookings");
				placementsDict = jsonDict.optJSONObject("placements");
				adUnitsDict = jsonDict.optJSONObject("ad_units");
			} catch (JSONException e) {
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}

			// A null editionName throws here, and the outer catch returns false.
			if (!editionName.equals(bundleSectionLevel1)) {
				Log.e(LOG_TAG, "ERROR: this bundle is for different edition");
				return false;
			}

			// Save Environment dict in DB
			dbHandler.insertEnv(envDict, bundleSectionLevel1);

			// Save spots and matching bookings in DB
			if (spotsDict != null) {
				Iterator<?> spotsDictIterator = spotsDict.keys();
				while (spotsDictIterator.hasNext()) {
					String spotId = (String) spotsDictIterator.next();
					JSONObject spotDict = spotsDict.optJSONObject(spotId);
					if (spotDict != null) {
						// Delete-then-insert makes each spot id's rows for this edition match the
						// new bundle; spots absent from the bundle keep their old rows.
						dbHandler.deleteSpot(spotId, bundleSectionLevel1);
						dbHandler.insertSpot(spotDict, bundleSectionLevel1);
						// bookingsDict can be null when the bundle has no "bookings"; the spot is
						// then stored without bookings.
						dbHandler.insertBookings(
								bookingsDict, spotDict, bundleSectionLevel1
								);
					}
				}
			}

			// Save placements and their adunits in DB
			if (placementsDict != null) {
				Iterator<?> placementsDictIterator = placementsDict.keys();
				while (placementsDictIterator.hasNext()) {
					String placementId = (String) placementsDictIterator
							.next();
					JSONObject placementDict = placementsDict
							.optJSONObject(placementId);
					if (placementDict != null) {

						// Removes the placement's row and its ad unit links before re-adding them,
						// so repeated imports of the same placement do not duplicate links.
						dbHandler.deletePlacement(placementId,
								bundleSectionLevel1);
						dbHandler.insertPlacement(placementDict.optInt("id"),
								placementDict.optString("selection_mechanism"),
								bundleSectionLevel1);

						dbHandler.insertPlacementAdUnits(
								placementDict, bundleSectionLevel1
								);
					}
				}
			}

			// Save Ad Unit JSON data in DB
			if (adUnitsDict != null) {
				Iterator<?> adUnitsDictIterator = adUnitsDict.keys();
				while (adUnitsDictIterator.hasNext()) {
					String adUnitId = (String) adUnitsDictIterator.next();
					JSONObject adUnitDict = adUnitsDict.optJSONObject(adUnitId);
					if (adUnitDict != null) {
						// Removing the old row by id keeps one ad_units row per id and edition
						// across repeated imports.
						dbHandler.deleteAdUnit(adUnitId, bundleSectionLevel1);
						dbHandler.insertAdUnit(
								adUnitDict, envDict, bundleSectionLevel1
								);

						// Move Ad Unit files to their permanent location
						String adunitFilesDir = new StringBuilder(agWebRootDirPath).append(File.separator).append("Ads").append(File.separator).append(adUnitId)
								.toString();
						// insertAdUnit renamed ad_unit_files to files in this same object, which
						// is why the files dict is read only after that call.
						JSONObject adUnitFiles = adUnitDict.optJSONObject("files");
						moveAdUnitFiles(
								adUnitFiles, tmpBundleSubfolder.toString(),
								adunitFilesDir);
					}
				}
			}

			// Delete temporary storage
			AGCacheManager.deleteFolder(new File(agTmpPath));

			// Request download tracker
			String downloadTrackerFullUrl = downloadTracker == null ? null : AGUtility
					.generateAdBundleDownloadTrackerUrl(
							envDict, downloadTracker, applicationContext.get()
							);
			// A bundle without download_tracker yields a null URL here, which addUrlToQueue
			// ignores.
			addUrlToQueue(downloadTrackerFullUrl);
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			return false;
		}

		return true;
	}

	/**
	 * Rebuilds the ad JSON for a named spot of an edition from the first matching row of the
	 * joined tables. Placeholder tokens are substituted with spot values, preferring the spot's
	 * urlsafe section levels, and the edition's env is attached with assets pointing at the local
	 * ad folder. Returns null when an argument is null, nothing matches, or the substituted text
	 * does not parse.
	 */
	public JSONObject selectAdJson(String spotName, String editionName) {
		JSONObject adJson = null;
		try {

			if (spotName != null && editionName != null && isInitialized()) {

				JSONObject jsonObject = dbHandler.selectAdJsonString(spotName,
						editionName);
				if (jsonObject == null) {
					return adJson;
				}
				String envJsonString = dbHandler
						.selectEnvJsonString(editionName);

				String json = jsonObject.optString("json");
				String sectionLevel1 = jsonObject.optString("section_level_1");
				String sectionLevel2 = jsonObject.optString("section_level_2");
				String sectionLevel3 = jsonObject.optString("section_level_3");
				String sectionLevel4 = null;
				String sectionLevel5 = null;
				String positionId = jsonObject.optString("position_id");
				String adSpotContainerId = jsonObject
						.optString("ad_spot_container_id");
				String placementId = jsonObject.optString("placement_id");
				String jsonSpotString = jsonObject.optString("json_spot");

				// urlsafe_ values from the stored spot JSON override the plain section levels;
				// levels 4 and 5 exist only there and become empty strings when absent.
				if (jsonSpotString != null) {
					try {
						JSONObject jsonSpot = new JSONObject(jsonSpotString);
						if (jsonSpot.has("urlsafe_section_level_1"))
							sectionLevel1 = jsonSpot
									.optString("urlsafe_section_level_1");
						if (jsonSpot.has("urlsafe_section_level_2"))
							sectionLevel2 = jsonSpot
									.optString("urlsafe_section_level_2");
						if (jsonSpot.has("urlsafe_section_level_3"))
							sectionLevel3 = jsonSpot
									.optString("urlsafe_section_level_3");
						if (jsonSpot.has("urlsafe_section_level_4"))
							sectionLevel4 = jsonSpot
									.optString("urlsafe_section_level_4");
						if (jsonSpot.has("urlsafe_section_level_5"))
							sectionLevel5 = jsonSpot
									.optString("urlsafe_section_level_5");
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
					}
				}

				if (sectionLevel4 == null) {
					sectionLevel4 = "";
				}
				if (sectionLevel5 == null) {
					sectionLevel5 = "";
				}

				if (json != null) {
					try {
						// Tokens are replaced in the raw JSON text before parsing, so each value
						// is inserted as-is wherever its token appears.
						json = json.replaceAll("__POSITION_ID__", positionId);
						json = json.replaceAll("__AD_SPOT_CONTAINER_ID__",
								adSpotContainerId);
						json = json.replaceAll("__PLACEMENT_ID__", placementId);
						json = json.replaceAll("__SECTION_LEVEL_1__",
								sectionLevel1);
						json = json.replaceAll("__SECTION_LEVEL_2__",
								sectionLevel2);
						json = json.replaceAll("__SECTION_LEVEL_3__",
								sectionLevel3);
						json = json.replaceAll("__SECTION_LEVEL_4__",
								sectionLevel4);
						json = json.replaceAll("__SECTION_LEVEL_5__",
								sectionLevel5);
						try {
							adJson = new JSONObject(json);
						} catch (Exception e) {
						}
						if (adJson != null) {
							JSONObject env = new JSONObject(envJsonString);
							// For example, agWebRootDirPath /p/web and adunit_id 42 give
							// assets.file.hostname /p/web/Ads/42, the folder that moveAdUnitFiles
							// filled.
							env.put("assets", new JSONObject(
											"{file:{hostname:\"" + agWebRootDirPath + "/Ads/"
													+ adJson.optInt("adunit_id")
													+ "\"}}"));
							adJson.put("env", env);
						}
					} catch (JSONException e) {
						Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
					}
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}

		return adJson;
	}

	/**
	 * Reads the stored preview ad by its ad unit id and points its env assets at the local
	 * Ads/<adunit_id> folder. Returns null when no row exists or the JSON fails to parse.
	 */
	public JSONObject selectPreviewBundleAdJson(String adUnitId) {
		JSONObject adJson = null;
		try {
			String previewBundleAdJsonString = dbHandler.selectPreviewBundleAdJsonString(adUnitId);
			if (previewBundleAdJsonString != null) {
				adJson = new JSONObject(previewBundleAdJsonString);
				if (adJson != null) {
					JSONObject env = adJson.optJSONObject("env");
					env.put("assets", new JSONObject(
									"{file:{hostname:\"" + agWebRootDirPath + "/Ads/" + adJson.optInt("adunit_id") + "\"}}"));
					adJson.put("env", env);
				}
			}
		} catch (JSONException e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return adJson;
	}

	/**
	 * Clears agTmpPath, extracts the zip into it and returns the first entry listed there as the
	 * bundle folder; returns null when extraction fails or the folder stays empty. listFiles gives
	 * no ordering, so the result is only predictable when the archive has a single top-level
	 * folder.
	 */
	private File unpackBundle(InputStream inputStream) {

		File tmpBundleSubfolder = null;
		File agTmpFile = new File(agTmpPath);
		deleteFolder(agTmpFile);

		if (unpackZip(inputStream)) {
			File[] files = agTmpFile.listFiles(new FileFilter() {
				@Override
				public boolean accept(File pathname) {
					return true;
				}
			});
			if (files != null && files.length > 0) {
				tmpBundleSubfolder = files[0];
			}

			if (tmpBundleSubfolder == null) {
				Log.e(LOG_TAG, "ERROR: tmpBundleSubfolder not found");
				return null;
			}
		} else {
			Log.e(LOG_TAG, "zip NOT unpacked");
			return null;
		}

		return tmpBundleSubfolder;
	}

	/**
	 * bundle.json must sit directly in the bundle folder; returns null, with a log, when it does
	 * not exist.
	 */
	private File getBundleJsonFile(File tmpBundleSubfolder) {
		File ralvatraBundleJsonFile = new File(new StringBuilder(tmpBundleSubfolder.getAbsolutePath()).append(File.separator).append("bundle.json").toString());
		if (!ralvatraBundleJsonFile.exists()) {
			Log.e(LOG_TAG, "ERROR: bundle JSON file not found");
			ralvatraBundleJsonFile = null;
		}
		return ralvatraBundleJsonFile;
	}

	/**
	 * Reads the whole file into a buffer sized by its length and decodes it as UTF-8. If the
	 * stream ends early, the rest of the buffer stays zero bytes; any exception returns null.
	 */
	private String readTextFile(File file) {
		String text = null;
		InputStream in = null;

		try {
			int len = (int) file.length();
			in = new FileInputStream(file);
			byte[] b = new byte[len];
			int total = 0;
			int result = 0;

			if (in != null) {
				while (total < len) {
					result = in.read(b, total, len - total);
					if (result == -1) {
						break;
					}
					total += result;
				}
			}

			text = new String(b, "UTF-8");
		} catch (Exception e) {
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (Exception e) {
				}
			}
		}
		return text;
	}

	/**
	 * Returns null instead of throwing for text that is not a JSON object. Callers then fail on
	 * their next use of the result and return false through their catch.
	 */
	private JSONObject parseJson(String jsonString) {
		JSONObject jsonDict = null;
		try {
			jsonDict = new JSONObject(jsonString);
		} catch (JSONException e) {

		}
		return jsonDict;
	}

	/**
	 * Moves each file named in the files dict, which maps a name to a relative path, from the
	 * bundle folder to the same relative path under adunitFilesDir, creating parent folders.
	 * Entries whose source or destination would resolve outside their root, or whose source is
	 * missing, are logged and skipped.
	 */
	private void moveAdUnitFiles(JSONObject adUnitFiles,
			String tmpBundleSubfolder, String adunitFilesDir) {
		if (adUnitFiles == null) {
			Log.e(LOG_TAG, "Could not move files: adUnitFiles dict is null");
		} else {
			Iterator<?> adUnitFilesIterator = adUnitFiles.keys();
			while (adUnitFilesIterator.hasNext()) {
				String filename = (String) adUnitFilesIterator.next();
				String filePath = adUnitFiles.optString(filename);

				String fullFilePath = new StringBuilder(tmpBundleSubfolder)
						.append(File.separator).append(filePath).toString();
				File file = new File(fullFilePath);
				String fullDestinationPath = new StringBuilder(
						adunitFilesDir).append(File.separator)
						.append(filePath).toString();
				// For example, a path of ../../x resolves outside both roots and is refused, while
				// img/a.png moves from <bundle>/img/a.png to <adunit dir>/img/a.png.
				if (!isInsideFolder(new File(tmpBundleSubfolder), file)
						|| !isInsideFolder(new File(adunitFilesDir), new File(fullDestinationPath))) {
					Log.e(LOG_TAG, "Referenced file '" + filename
							+ "' points outside the bundle folder");
				} else if (!file.exists()) {
					Log.e(LOG_TAG, "Referenced file '" + filename
							+ "' does NOT exist in the bundle!");
				} else {
					String fullDestinationFilePath = new StringBuilder(
							adunitFilesDir).append(File.separator)
							.append(filePath).toString();
					File fullDestinationFile = new File(
							fullDestinationFilePath);
					fullDestinationFile.getParentFile().mkdirs();
					// renameTo returns false rather than throwing, so a failed move is only
					// logged, and the file goes away with the temp folder later.
					if (!file.renameTo(fullDestinationFile)) {
						Log.e(LOG_TAG,
								"Could not move file from tmp storage to web direcrory: "
										+ file.getAbsolutePath());
					}
				}
			}
		}

	}

	/**
	 * Streams each zip entry into agTmpPath through a 1 KB buffer; entries resolving outside the
	 * folder are skipped, and directory entries become folders. Returns false if any entry fails
	 * to open or copy, or if reading the archive fails; after a single entry fails, the later
	 * entries are still tried.
	 */
	private boolean unpackZip(InputStream inputStream) {
		boolean ret = true;
		try {
			String path = agTmpPath;
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(inputStream));
			FileOutputStream fout = null;
			try {
				ZipEntry ze;
				while ((ze = zis.getNextEntry()) != null) {
					String filename = ze.getName();
					File file = new File(new StringBuilder(path).append(File.separator).append(filename).toString());
					// For example, an entry named ../x resolves beside agTmpPath and is skipped
					// without changing the result.
					if (!isInsideFolder(new File(path), file)) {
						Log.e(LOG_TAG, "Skipping zip entry outside of the target folder: " + filename);
						continue;
					}
					if (ze.isDirectory()) {
						file.mkdirs();
						continue;
					}

					fout = null;
					try {
						// Archives may list no directory entries, so the parent folders are made here.
						file.getParentFile().mkdirs();
						fout = new FileOutputStream(file.getAbsoluteFile());
						byte[] buffer = new byte[1024];
						int count;
						try {
							while ((count = zis.read(buffer)) != -1) {
								fout.write(buffer, 0, count);
							}
						} catch (IOException ie) {
							// A failed entry makes the result false; unpacking goes on with the next one
							ret = false;
						} finally {
							try {
								zis.closeEntry();
							} catch (IOException ie) {
							}
						}
					} catch (FileNotFoundException e) {
						ret = false;
					} finally {
						if (fout != null) {
							try {
								fout.close();
							} catch (IOException ie) {
							}
						}
					}
				}
			} catch (IOException ie) {
				ret = false;
			} finally {
				try {
					zis.close();
				} catch (IOException ie) {
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}

		return ret;
	}

	/**
	 * Compares canonical paths, so .. segments and symlinks are resolved first. The trailing
	 * separator stops a sibling such as /a/bc from passing as inside /a/b. Returns false when a
	 * path cannot be resolved.
	 */
	private static boolean isInsideFolder(File folder, File file) {
		try {
			String folderPath = folder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(folderPath)
					|| filePath.startsWith(folderPath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Recursively deletes the contents and then the folder itself. A missing folder gives a null
	 * listing and nothing is removed; individual delete failures are ignored.
	 */
	private static void deleteFolder(File folder) {
		try {
			File[] files = folder.listFiles();
			if (files != null) {
				for (File f : files) {
					if (f.isDirectory()) {
						deleteFolder(f);
					} else {
						f.delete();
					}
				}
			}
			folder.delete();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Performs one GET on a pool thread and reports the status and body back through the handler
	 * chosen by callBackMethod. The manager is held weakly, so a pending task does not keep it
	 * reachable.
	 */
	private static class RequestURLRunnable implements Runnable {
		private static final String LOG_TAG = "RequestURLRunable";
		private String url;
		/**
		 * Stays -1 when the request throws before a status arrives, which the queue result handler
		 * treats as a failure.
		 */
		private int statusCode = -1;

		public enum CallBackMethod {
			REQUEST_ENHANCED_REACHABLITY_RESULT, REQUEST_URL_FROM_QUEUE_RESULT
		}

		private WeakReference<AGCacheManager> callback;
		private CallBackMethod callBackMethod;
		private JSONObject currentRequestsQueueDict;

		public RequestURLRunnable(String url, CallBackMethod callBackMethod,
				AGCacheManager callback) {
			this.callBackMethod = callBackMethod;
			this.url = url;
			this.callback = new WeakReference<AGCacheManager>(callback);
		}

		/**
		 * Queue constructor: rebuilds the URL from the row and appends its timestamp as a query
		 * parameter, so every attempt of one queued URL carries the time it was first enqueued.
		 */
		public RequestURLRunnable(JSONObject currentRequestsQueueDict,
				CallBackMethod callBackMethod, AGCacheManager callback) {
			this.callBackMethod = callBackMethod;
			this.currentRequestsQueueDict = currentRequestsQueueDict;
			this.url = null;
			if (this.currentRequestsQueueDict != null) {
				String urlFromDic = this.currentRequestsQueueDict.optString("url");
				String timestampFromDic = String.valueOf(this.currentRequestsQueueDict
						.optInt("timestamp"));
				if (timestampFromDic != null) {
					urlFromDic = AGUtility.appendUrlQueryParameter(urlFromDic,
							"timestamp", timestampFromDic);
				}
				this.url = urlFromDic;
			}
			this.callback = new WeakReference<AGCacheManager>(callback);
		}

		@Override
		public void run() {
			try {
				if (callback == null || callback.get() == null) {
					Log.e(LOG_TAG,
							"ERROR: Cannot run RequestURLRunable: callback is null");
					return;
				}
				final AGCacheManager cb = callback.get();
				// Each task builds its own client and shuts its connection manager down in the
				// finally block, so no connection is shared between tasks.
				AGHttpClient agHttpClient = new AGHttpClient(cb.applicationContext.get());
				statusCode = -1;
				String responseString = null;
				try {
					URI uri = AGUtility.urlStringToURI(url);
					if (uri == null) {
						Log.e(LOG_TAG,
								"ERROR: Cannot run RequestURLRunable: uri is null. Callback method: "
										+ callBackMethod.toString()
										+ " currentRequestsQueueDict: "
										+ currentRequestsQueueDict.toString());
						return;
					}
					HttpGet httpGet = new HttpGet(uri);

					final HttpResponse response = agHttpClient.agExecute(httpGet);
					statusCode = response.getStatusLine().getStatusCode();
					final ByteArrayOutputStream out = new ByteArrayOutputStream();
					// The whole body is buffered in memory and then decoded with the platform
					// default charset by ByteArrayOutputStream.toString.
					response.getEntity().writeTo(out);
					out.close();
					responseString = out.toString();
					response.getEntity().getContent().close();
				} catch (IllegalStateException e) {
				} catch (Exception e) {
				} finally {
					agHttpClient.getConnectionManager().shutdown();
				}

				// The result handler runs on this pool thread, so the manager's handlers and the
				// next dispatch happen off the main thread.
				try {
					if (callback == null || callback.get() == null) {
						Log.e(LOG_TAG,
								"Cannot post result of RequestURLRunable: callBack is null");
					} else {
						if (CallBackMethod.REQUEST_ENHANCED_REACHABLITY_RESULT == callBackMethod) {
							callback.get().requestEnhancedReachabilityResult(
									statusCode, responseString);
						} else if (CallBackMethod.REQUEST_URL_FROM_QUEUE_RESULT == callBackMethod) {
							callback.get().requestUrlFromQueueResult(statusCode,
									responseString, currentRequestsQueueDict);
						}
					}
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
				}
			} catch (Exception e) {
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * SQLite helper at schema version 2 that holds the URL queue and the per-edition ad tables.
	 * Every query method is synchronized on the helper and opens and closes its own connection.
	 */
	private static class AGDatabaseHandler extends SQLiteOpenHelper {
		private static final String LOG_TAG = "DatabaseHandler";
		public static final String DB_NAME = "RalvaTraDB";

		/**
		 * Constructing the helper does not open the file; the first query opens it.
		 */
		public static synchronized AGDatabaseHandler init(
				Context applicationContext) {
			AGDatabaseHandler dbHandler = new AGDatabaseHandler(
					applicationContext);
			dbHandler.close();
			return dbHandler;
		}

		public AGDatabaseHandler(Context applicationContext) {
			super(applicationContext, DB_NAME, null, 2);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			// Rows are keyed by int_id; edition_id scopes every ad table so several editions can
			// coexist, and ids are stored as text.
			db.execSQL("CREATE TABLE IF NOT EXISTS requests_queue (int_id INTEGER PRIMARY KEY, url TEXT NOT NULL, timestamp INTEGER, fail_count INTEGER, fail_timestamp INTEGER)");
			db.execSQL("CREATE TABLE IF NOT EXISTS spots (int_id INTEGER PRIMARY KEY, edition_id TEXT, id TEXT, ad_spot_container_id TEXT, format_id TEXT, position_id TEXT, section_level_1 TEXT, section_level_2 TEXT, section_level_3 TEXT, height TEXT, width TEXT, selection_mechanism TEXT, name TEXT, json_spot TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS bookings (int_id INTEGER PRIMARY KEY, edition_id TEXT, spot_id TEXT, placement_id TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS placements (int_id INTEGER PRIMARY KEY, edition_id TEXT, id TEXT, selection_mechanism TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS placements_adunits (int_id INTEGER PRIMARY KEY, edition_id TEXT,  placement_id TEXT,  ad_unit_id TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS ad_units (int_id INTEGER PRIMARY KEY, edition_id TEXT, id TEXT, json TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS config (int_id INTEGER PRIMARY KEY, edition_id TEXT, lookup_key TEXT, value TEXT)");
			db.execSQL("CREATE TABLE IF NOT EXISTS ad_units_preview (int_id INTEGER PRIMARY KEY, id TEXT, json TEXT)");
		}

		/**
		 * Upgrading to version 2 only adds the preview table; the other tables are left as they
		 * were.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("CREATE TABLE IF NOT EXISTS ad_units_preview (int_id INTEGER PRIMARY KEY, id TEXT, json TEXT)");
		}

		/**
		 * Used for readable connections as well; closes whatever connection it is given.
		 */
		private synchronized void closeWritableDatabase(SQLiteDatabase db) {
			if (db != null) {
				try {
					db.close();
				} catch (Exception e) {

				}
			}
		}

		/**
		 * Numeric spot fields are read with optInt and stored as decimal text, so a missing field
		 * is stored as 0. The full spot object is kept in json_spot for the urlsafe section levels
		 * used by selectAdJson.
		 */
		private synchronized void insertSpot(JSONObject spotDict,
				String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("edition_id", bundleSectionLevel1);
			values.put("id", spotDict.optString("id"));
			values.put("ad_spot_container_id",
					String.valueOf(spotDict.optInt("ad_spot_container_id")));
			values.put("format_id",
					String.valueOf(spotDict.optInt("format_id")));
			values.put("position_id",
					String.valueOf(spotDict.optInt("position_id")));
			values.put("section_level_1",
					spotDict.optString("section_level_1"));
			values.put("section_level_2",
					spotDict.optString("section_level_2"));
			values.put("section_level_3",
					spotDict.optString("section_level_3"));
			values.put("height", String.valueOf(spotDict.optInt("height")));
			values.put("width", String.valueOf(spotDict.optInt("width")));
			values.put("selection_mechanism",
					spotDict.optString("selection_mechanism"));
			values.put("name", spotDict.optString("name"));
			values.put("json_spot", spotDict.toString());
			db.insert("spots", null, values);
			closeWritableDatabase(db);
		}

		/**
		 * Looks up bookings along the spot's path:
		 * bookings[section_level_1][section_level_2][section_level_3].positions[position_id].formats[format_id].placement_ids.
		 * It writes one bookings row per integer id for this spot; any missing level or a null
		 * bookingsDict writes nothing, and non-integer ids are skipped.
		 */
		private synchronized void insertBookings(JSONObject bookingsDict, JSONObject spotDict,
				String bundleSectionLevel1) {
			String sectionLevel1 = spotDict.optString("section_level_1");
			String sectionLevel2 = spotDict.optString("section_level_2");
			String sectionLevel3 = spotDict.optString("section_level_3");
			// position_id and format_id pass through optInt, so 5 becomes the key "5" and a
			// missing value becomes "0".
			String positionId = String.valueOf(spotDict.optInt("position_id"));
			String formatId = String.valueOf(spotDict.optInt("format_id"));
			String spotId = spotDict.optString("id");

			JSONObject l1 = bookingsDict == null ? null : bookingsDict.optJSONObject(sectionLevel1);
			if (l1 != null) {
				JSONObject l2 = l1.optJSONObject(sectionLevel2);
				if (l2 != null) {
					JSONObject l3 = l2.optJSONObject(sectionLevel3);
					if (l3 != null) {
						JSONObject positions = l3.optJSONObject("positions");
						if (positions != null) {
							JSONObject position = positions.optJSONObject(positionId);
							if (position != null) {
								JSONObject formats = position.optJSONObject("formats");
								if (formats != null) {
									JSONObject format = formats.optJSONObject(formatId);
									if (format != null) {
										JSONArray placementIds = format.optJSONArray("placement_ids");
										if (placementIds != null) {
											SQLiteDatabase db = getWritableDatabase();
											for (int i = 0; i < placementIds.length(); i++) {
												try {
													int placementId = placementIds.getInt(i);
													ContentValues values = new ContentValues();
													values.put("edition_id",
															bundleSectionLevel1);
													values.put("spot_id", spotId);
													values.put("placement_id", placementId);
													db.insert("bookings", null, values);
												} catch (JSONException e) {

												}
											}
											closeWritableDatabase(db);
										}
									}
								}
							}
						}
					}
				}
			}
		}

		private synchronized void insertPlacement(int id,
				String selectionMechanism, String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("edition_id", bundleSectionLevel1);
			values.put("id", id);
			values.put("selection_mechanism", selectionMechanism);
			db.insert("placements", null, values);
			closeWritableDatabase(db);
		}

		/**
		 * Writes one link row per entry of ad_unit_ids. Entries that are not numbers become 0
		 * through optInt, and a missing array writes no rows.
		 */
		private synchronized void insertPlacementAdUnits(
				JSONObject placementDict, String bundleSectionLevel1) {
			JSONArray adUnitIds = placementDict.optJSONArray("ad_unit_ids");
			SQLiteDatabase db = getWritableDatabase();
			for (int i = 0; adUnitIds != null && i < adUnitIds.length(); i++) {
				int adUnitId = adUnitIds.optInt(i);
				ContentValues values = new ContentValues();
				values.put("edition_id", bundleSectionLevel1);
				values.put("placement_id", placementDict.optInt("id"));
				values.put("ad_unit_id", adUnitId);
				db.insert("placements_adunits", null, values);
			}
			closeWritableDatabase(db);
		}

		/**
		 * Reshapes the ad unit object in place into the layout selectAdJson returns, then stores
		 * the text under the integer id. It attaches env, renames the ad_unit_ prefixed keys,
		 * prefixes template and moves id to adunit_id; a JSONException stores nothing.
		 */
		private synchronized void insertAdUnit(JSONObject adUnitDictMut,
				JSONObject envDict, String bundleSectionLevel1) {
			try {
				adUnitDictMut.put("env", envDict);
				// org.json put with a null value removes the key, so a missing source key leaves
				// no target key.
				adUnitDictMut.put("files", adUnitDictMut.remove("ad_unit_files"));
				adUnitDictMut.put("variables",
						adUnitDictMut.remove("ad_unit_variables"));
				adUnitDictMut.put("interactions",
						adUnitDictMut.remove("ad_unit_interactions"));
				adUnitDictMut.put("clicks", adUnitDictMut.remove("ad_unit_clicks"));
				adUnitDictMut.put("template",
						"TabletApp::" + adUnitDictMut.remove("template"));
				adUnitDictMut.put("adunit_id", adUnitDictMut.remove("id"));
				adUnitDictMut.put("impression_tracker",
						adUnitDictMut.remove("impressions_tracker"));
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("edition_id", bundleSectionLevel1);
				values.put("id", adUnitDictMut.optInt("adunit_id"));
				values.put("json", adUnitDictMut.toString());
				db.insert("ad_units", null, values);
				closeWritableDatabase(db);
			} catch (JSONException e) {
			}
		}

		/**
		 * Applies the same reshaping as insertAdUnit to the whole bundle object, without edition
		 * or env, and keeps template in place with the prefix added.
		 */
		private synchronized void insertAdUnitPreview(JSONObject jsonDict) {
			try {
				jsonDict.put("files", jsonDict.remove("ad_unit_files"));
				jsonDict.put("variables", jsonDict.remove("ad_unit_variables"));
				jsonDict.put("interactions", jsonDict.remove("ad_unit_interactions"));
				jsonDict.put("clicks", jsonDict.remove("ad_unit_clicks"));
				jsonDict.put("template", "TabletApp::" + jsonDict.optString("template"));
				jsonDict.put("adunit_id", jsonDict.remove("id"));
				jsonDict.put("impression_tracker",
						jsonDict.remove("impressions_tracker"));
				SQLiteDatabase db = getWritableDatabase();
				ContentValues values = new ContentValues();
				values.put("id", jsonDict.optInt("adunit_id"));
				values.put("json", jsonDict.toString());
				db.insert("ad_units_preview", null, values);
				closeWritableDatabase(db);
			} catch (JSONException e) {
			}
		}

		/**
		 * Returns the integer ids of every ad_units row of one edition, which
		 * flushAdsForEditionName uses to find folders.
		 */
		private synchronized List<Integer> selectAdUnitIds(
				String bundleSectionLevel1) {
			List<Integer> adUnitIds = new ArrayList<Integer>();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.query("ad_units", null, "edition_id = ?", new String[] { bundleSectionLevel1 }, null,
					null, null);
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					while (!cursor.isAfterLast()) {
						adUnitIds.add(cursor.getInt(cursor.getColumnIndex("id")));
						cursor.moveToNext();
					}
				}
				cursor.close();
			}
			closeWritableDatabase(db);
			return adUnitIds;
		}

		/**
		 * Takes one eligible queue row and deletes it. A row qualifies if it never failed, or if
		 * it failed more than 300 seconds ago by the database clock; returns null when none
		 * qualify. For example, a row that failed at second 1000 becomes eligible once
		 * strftime('%s','now') exceeds 1300.
		 */
		private synchronized JSONObject selectNextRquest() {
			JSONObject nextRequest = new JSONObject();
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = null;
			try {
				cursor = db
						.query("requests_queue",
								null,
								"fail_count IS NULL OR fail_count = 0 OR (fail_count > 0 AND fail_timestamp < strftime('%s','now')-300) LIMIT 1",
								null, null, null, null);
				if (cursor != null) {
					if (cursor.moveToFirst()) {
						int intId = cursor.getInt(cursor.getColumnIndex("int_id"));
						nextRequest.put("int_id", cursor.getInt(cursor.getColumnIndex("int_id")));
						nextRequest.put("url", cursor.getString(cursor.getColumnIndex("url")));
						nextRequest.put("timestamp", cursor.getInt(cursor.getColumnIndex("timestamp")));
						nextRequest.put("fail_count", cursor.getInt(cursor.getColumnIndex("fail_count")));
						nextRequest.put("fail_timestamp", cursor.getInt(cursor.getColumnIndex("fail_timestamp")));
						// The row is removed here; a requeue inserts a fresh row with a new
						// int_id.
						deleteUrlFromRequestQueue(intId);
					} else {
						nextRequest = null;
					}
					cursor.close();
				} else {
					nextRequest = null;
				}
			} catch (JSONException e) {
			} finally {
				try {
					if (cursor != null) {
						cursor.close();
					}
					closeWritableDatabase(db);
				} catch (Exception e) {
					
				}
			}
			return nextRequest;
		}

		/**
		 * Joins ad_units to placements_adunits, bookings and spots on id and edition, filters by
		 * spot name and edition, and returns selected columns of the first row, or null when
		 * nothing matches. Because the join equates the placement_id columns, reading that column
		 * by name gives the same value from either table.
		 */
		private synchronized JSONObject selectAdJsonString(
				String spotName, String editionName) {
			JSONObject jsonObject = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery(
							"SELECT * FROM ad_units, placements_adunits, bookings, spots WHERE ad_units.id = placements_adunits.ad_unit_id AND ad_units.edition_id = placements_adunits.edition_id AND placements_adunits.placement_id = bookings.placement_id AND placements_adunits.edition_id = bookings.edition_id AND bookings.spot_id = spots.id AND bookings.edition_id = spots.edition_id AND spots.name = ? AND spots.edition_id = ? LIMIT 1",
							new String[] { spotName, editionName });
			if (cursor != null) {
				if (cursor.moveToFirst()) {
					jsonObject = new JSONObject();
					try {
						jsonObject.put("json",
								cursor.getString(cursor.getColumnIndex("json")));
						jsonObject.put("section_level_1",
								cursor.getString(cursor.getColumnIndex("section_level_1")));
						jsonObject.put("section_level_2",
								cursor.getString(cursor.getColumnIndex("section_level_2")));
						jsonObject.put("section_level_3",
								cursor.getString(cursor.getColumnIndex("section_level_3")));
						jsonObject.put("position_id",
								cursor.getString(cursor.getColumnIndex("position_id")));
						jsonObject.put("ad_spot_container_id",
								cursor.getString(cursor.getColumnIndex("ad_spot_container_id")));
						jsonObject.put("placement_id",
								cursor.getString(cursor.getColumnIndex("placement_id")));
						jsonObject.put("json_spot",
								cursor.getString(cursor.getColumnIndex("json_spot")));
					} catch (Exception e) {

					}
					cursor.close();
					closeWritableDatabase(db);
				} else {
					cursor.close();
				}
			}
			return jsonObject;
		}

		/**
		 * Returns the stored JSON of the first preview row with that ad unit id, or null.
		 */
		private synchronized String selectPreviewBundleAdJsonString(String adUnitId) {
			String previewBundleAdJsonString = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db.rawQuery("SELECT * FROM ad_units_preview WHERE ad_units_preview.id = ? LIMIT 1",
					new String[] { adUnitId });
			if (cursor == null) {
				Log.d(LOG_TAG, "cursor is null");
			} else if (!cursor.moveToFirst()) {
				cursor.close();
				Log.d(LOG_TAG, "cursor is empty");
			} else {
				previewBundleAdJsonString = cursor.getString(cursor.getColumnIndex("json"));
				cursor.close();
				closeWritableDatabase(db);
			}
			return previewBundleAdJsonString;
		}

		/**
		 * Reads this edition's env JSON text from config under lookup_key env, or null when none
		 * was stored.
		 */
		private synchronized String selectEnvJsonString(String editionName) {
			String envJsonString = null;
			SQLiteDatabase db = getReadableDatabase();
			Cursor cursor = db
					.query("config", null, "edition_id = ? AND lookup_key = ?",
							new String[] { editionName, "env" }, null, null,
							null);
			if (cursor != null) {
				if (!cursor.moveToFirst()) {
					cursor.close();
				} else {
					envJsonString = cursor.getString(cursor
							.getColumnIndex("value"));
					cursor.close();
					closeWritableDatabase(db);
				}
			}
			return envJsonString;
		}

		/**
		 * True when the id is stored under any edition other than the given one;
		 * flushAdsForEditionName keeps that ad unit's folder in that case.
		 */
		private synchronized boolean adUnitExists(
				String bundleSectionLevel1, String id) {
			SQLiteDatabase db = getReadableDatabase();
			boolean exists = false;
			Cursor cursor = db.query("ad_units", null,
					"edition_id != ? AND id = ?", new String[] { bundleSectionLevel1, id }, null, null, null);
			if (cursor != null) {
				if (cursor.getCount() > 0) {
					exists = true;
				}
				cursor.close();
			}
			closeWritableDatabase(db);
			return exists;
		}

		/**
		 * Clears all per-edition tables except ad_units, which the caller removes after using
		 * their ids.
		 */
		private synchronized void deleteEdition(String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("config", "edition_id = ?", new String[] { bundleSectionLevel1 });
			db.delete("spots", "edition_id = ?", new String[] { bundleSectionLevel1 });
			db.delete("bookings", "edition_id = ?", new String[] { bundleSectionLevel1 });
			db.delete("placements", "edition_id = ?", new String[] { bundleSectionLevel1 });
			db.delete("placements_adunits", "edition_id = ?", new String[] { bundleSectionLevel1 });
			closeWritableDatabase(db);
		}

		/**
		 * Removes a spot and its bookings so that insertSpot and insertBookings can add them
		 * again.
		 */
		private synchronized void deleteSpot(String spotId,
				String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("spots", "edition_id = ? AND id = ?",
					new String[] { bundleSectionLevel1, spotId });
			db.delete("bookings", "edition_id = ? AND spot_id = ?",
					new String[] { bundleSectionLevel1, spotId });
			closeWritableDatabase(db);
		}

		private synchronized void deletePlacement(String placementId,
				String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("placements", "edition_id = ? AND id = ?",
					new String[] { bundleSectionLevel1, placementId });
			db.delete("placements_adunits",
					"edition_id = ? AND placement_id = ?",
					new String[] { bundleSectionLevel1, placementId });
			closeWritableDatabase(db);
		}

		private synchronized void deleteAdUnits(String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("ad_units", "edition_id = ?",
					new String[] { bundleSectionLevel1 });
			closeWritableDatabase(db);
		}

		private synchronized void deleteAdUnit(String adUnitId,
				String bundleSectionLevel1) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("ad_units", "edition_id = ? AND id = ?", new String[] {
					bundleSectionLevel1, adUnitId });
			closeWritableDatabase(db);
		}

		private synchronized void deleteUrlFromRequestQueue(int intId) {
			SQLiteDatabase db = getWritableDatabase();
			db.delete("requests_queue", "int_id = ?",
					new String[] { String.valueOf(intId) });
			closeWritableDatabase(db);
		}

		/**
		 * Keeps one env row per edition by deleting before inserting; a null env leaves the
		 * previous row in place.
		 */
		private synchronized void insertEnv(JSONObject envDict,
				String bundleSectionLevel1) {
			if (envDict != null) {
				SQLiteDatabase db = getWritableDatabase();
				db.delete("config", "edition_id = ? AND lookup_key = ?",
						new String[] { bundleSectionLevel1, "env" });
				ContentValues values = new ContentValues();
				values.put("edition_id", bundleSectionLevel1);
				values.put("lookup_key", "env");
				values.put("value", envDict.toString());
				db.insert("config", null, values);
				closeWritableDatabase(db);
			}
		}

		/**
		 * Appends a queue row with an int_id assigned by SQLite; url has no uniqueness constraint,
		 * so the same URL can be queued several times.
		 */
		private synchronized void insertUrl(String url, int timestamp,
				int failCount, int failTimestamp) {
			SQLiteDatabase db = getWritableDatabase();
			ContentValues values = new ContentValues();
			values.put("url", url);
			values.put("timestamp", timestamp);
			values.put("fail_count", failCount);
			values.put("fail_timestamp", failTimestamp);
			db.insert("requests_queue", null, values);
			closeWritableDatabase(db);
		}
	}

	/**
	 * Registered in initialize for connectivity broadcasts; holds the manager weakly and hands
	 * each event to a new thread through connectivityChangeAsync.
	 */
	private static class ConnectivityChangeReceiver extends BroadcastReceiver {
		private WeakReference<AGCacheManager> callback;

		public ConnectivityChangeReceiver(AGCacheManager callback) {
			this.callback = new WeakReference<AGCacheManager>(callback);
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			if (this.callback != null && this.callback.get() != null) {
				callback.get().connectivityChangeAsync();
			}
		}
	}
}
