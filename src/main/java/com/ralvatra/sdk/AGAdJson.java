package com.ralvatra.sdk;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.ralvatra.sdk.AGSpotView.AGSpotType;
import com.ralvatra.sdk.model.AGHttpClient;

import java.io.ByteArrayOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An abstraction to retrieve and read the ralvatra platform MetaData JSON
 * structure
 */
public class AGAdJson {

	
	
	
	/**
	 * An interface that represents callbacks from MetaData requests
	 */
	public interface AGAdJsonListener {
		/**
		 * Called on the main thread when a metadata request completes
		 * @param dictionary contains the metadata values
		 * @param spotType type of the ad:
		 * {@link AGSpotView.AGSpotType#AGTypeMobileImage}
		 * {@link AGSpotView.AGSpotType#AGTypeMobileHtml5}
		 * {@link AGSpotView.AGSpotType#AGTypeMobileThirdParty}
		 * {@link AGSpotView.AGSpotType#AGTypeMobileNativeThirdParty}
		 * {@link AGSpotView.AGSpotType#AGTypeMobileCustomJavascript}
		 */
		void onMetadataDownloadComplete(JSONObject dictionary, AGSpotType spotType);
		/**
		 * Called on the main thread when a image payload request completes
		 * @param payload downloaded image of the creative
		 */
		void onImagePayloadDownloadComplete(Bitmap payload);
		/**
		 * Called on the main thread when a html payload request completes
		 * @param payload html string of the creative
		 */
		void onHtmlPayloadDownloadComplete(String payload);
		/**
		 * Called on the main thread when a request for geo location completes
		 * @param location current location
		 */
		void onRequestGeolocationComplete(Location location);
		
	}
	
	
	
	
	
	
	// Log tag
	private static final String LOG_TAG = "RalvatraJson";
	
	// String identifier of an ad when connecting through its spot id
	private String spotId;
	// String identifier of a bundle ad when connecting through a spot name
	private String spotName;
	// String identifier of a bundle ad when connecting through an edition name
	private String editionName;
	// String identifier of a preview bundle ad
	private String previewBundleAdUnitId;
	// http/https ad url when connection through an ad url 
	private String adUrl;
	// Json object representing the metadata values of the ad 
	private JSONObject dictionary;	
	// Json object representing a custom dictionary
	private JSONObject customeDictionary;
	// A flag that indicates if we are using location targeting
	private boolean geolocated;
	// Current Context instance
	private WeakReference<Context> context;	
	// AGAdJsonListener interface that listens to the sdk response
	private AGAdJsonListener listener;	
	// Location manager used to get location updates
	private LocationManager locationManager;
	// Current location of the user
	private Location location;
	// Listener for {@link LocationManager}
	private LocationListener locationListener;
	
	// AGSpotType available for the ads
	private AGSpotType adType;
	// Url to call for impression
	private String impressionTrakerUrl;
	// Url to call when the ad is clicked
	private String imageAdClickUrl;	
	
	private Map<String, Object> parameters = new HashMap<String, Object>();
	private boolean cachedMode = false;
	
	// Should send impression tracker
	private boolean shouldSendImpression = false;	
	
	
	/**
	 * Constructs an instance of {@link AGAdJson} to connect to an ad though its spot id
	 * @param context A reference context
	 * @param listener Callbacks listener
	 * @param spotId Spot id of the ad
	 * @param geolocated Whether we should use location targeting when getting this ad	 
	 */
	public AGAdJson(Context context, AGAdJsonListener listener, String spotId, boolean geolocated) {
		init(context,listener,geolocated);
		
		this.spotId = spotId;
	}
	
	
	/**
	 * Constructs an instance of {@link AGAdJson} to connect to an ad though spot name and edition name
	 * @param context A reference context
	 * @param listener Callbacks listener
	 * @param spotName Name of the spot that this ad refers to
	 * @param editionName Name of the edition that his ad refers to
	 * @param geolocated Whether we should use location targeting when getting this ad
	 */
	public AGAdJson(Context context, AGAdJsonListener listener, String spotName, String editionName, boolean geolocated) {
		init(context,listener,geolocated);
		
		this.spotName = spotName;
		this.editionName = editionName;
	}
	
	/**
	 * Constructs an instance of {@link AGAdJson} to connect to an ad though
	 * its direct url
	 * 
	 * @param context
	 *            A reference context
	 * @param listener
	 *            Callbacks listener
	 * @param adUrl
	 *            URL of the ad
	 * @param geolocated
	 *            Whether we should use location targeting when getting this ad
	 */
	public AGAdJson(Context context, AGAdJsonListener listener, URL adUrl, boolean geolocated){		
		init(context,listener,geolocated);		
		this.adUrl = adUrl.toString();
	}	
	
	/**
	 * Constructs an instance of {@link AGAdJson} to connect to an ad though
	 * its Json dictionary
	 * 
	 * @param context
	 *            A reference context
	 * @param listener
	 *            Callbacks listener
	 * @param dictionary
	 *            Json dictionary to be parsed. If null, an empty dictionary is used.
	 * @param geolocated
	 *            Whether we should use location targeting when getting this ad
	 */
	public AGAdJson(Context context, AGAdJsonListener listener, JSONObject dictionary, boolean geolocated) {	
	    init(context, listener, geolocated);				
		// A null dictionary becomes an empty one, so requestJson still takes the custom-dictionary
		// branch and the listener is still notified.
		this.customeDictionary = (dictionary == null) ? new JSONObject() : dictionary;		
	}	
	
	/**
	 * Constructs an instance of {@link AGAdJson} to connect to a preview bundle ad
	 * @param context A reference context
	 * @param listener Callbacks listener
	 * @param previewBundleAdUnitId id of the preview bundle ad
	 */
	public AGAdJson(Context context, AGAdJsonListener listener, String previewBundleAdUnitId) {
		// This reads the field, which still holds its default false at this point. A preview
		// bundle ad therefore never requests location updates.
		init(context, listener, geolocated);				
		this.previewBundleAdUnitId = previewBundleAdUnitId;
	}
	
	// Variable initialization
	private void init(Context context, AGAdJsonListener listener, boolean geolocated){
		try{
			// The context is held weakly so this object does not keep an Activity alive. Every
			// later use checks context.get() for null before relying on it.
			this.context = new WeakReference<Context>(context);
			this.listener = listener;			
			this.geolocated = geolocated;
			
			// init runs before each constructor assigns its own identifiers, so these resets never
			// undo the spot or edition name set just after.
			this.spotName = null;
			this.editionName = null;
			
			// Request update on location
			if (geolocated){
				if (!AGSpotView.locationProvidersEnabled(context.getApplicationContext())) {
					Log.w(LOG_TAG, "Requested geolocated ad but location providers are disabled. Geolocation ignored.");
				}
				else {
					locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
					Criteria criteria = new Criteria();
					criteria.setAccuracy(Criteria.ACCURACY_COARSE);
					criteria.setAltitudeRequired(false);
					criteria.setBearingRequired(false);
					criteria.setCostAllowed(true);
					criteria.setPowerRequirement(Criteria.POWER_LOW);
					
					String provider = locationManager.getBestProvider(criteria, true);
					// getLastKnownLocation may return null. The update listener below replaces the
					// value once a fix arrives.
					location =  locationManager.getLastKnownLocation(provider);
					
					// Define a listener that responds to location updates
					locationListener = new LocationListener() {
					    public void onLocationChanged(Location location) {
					      
					      AGAdJson.this.location = location;
					      
					      // Remove updates
					      if (locationManager != null){
					    	locationManager.removeUpdates(locationListener);
					      } 					      
					      
					      // Notify the listener
					      if (AGAdJson.this.listener != null){
					    	  // This runs on the Looper of the thread that registered the updates,
					    	  // so it is on the main thread only when the object was built there.
					    	  AGAdJson.this.listener.onRequestGeolocationComplete(AGAdJson.this.location);
					      }					      					      
					    }

					    public void onStatusChanged(String provider, int status, Bundle extras) {}
					    public void onProviderEnabled(String provider) {}
					    public void onProviderDisabled(String provider) {}
					};
					
					// Register the listener with the Location Manager to receive location updates
					locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
				}
			}			
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Destroy resources created by this class instance
	 */
	public void destroy(){
		try{
			// Threads already started keep running after destroy. Their callbacks find the
			// listener null and drop the result.
			context = null;
			listener = null;
			if (locationManager != null){
				locationManager.removeUpdates(locationListener);
				locationListener = null;
				locationManager = null;
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}
	
	/**
	 * Request a new ad for this client
	 */
	public void requestNewAd() {
		requestJson();		
	}	
	
	private void requestJson(){
		try{
			// Sources are tried in a fixed order: spot and edition name, then preview id, then
			// custom dictionary, then direct URL, and spot id last. The first source that is set
			// wins.
			if (spotName != null && editionName != null){
				requestJsonFromBundleAsync();
			}
			else if (previewBundleAdUnitId != null) {
				requestJsonFromPreviewBundleAsync();
			}
			else if (customeDictionary != null){
				requestJsonResultAsync(customeDictionary.toString());
			}
			else if ((context != null) && (context.get() != null)){
					
				if (adUrl != null){
					// Request and parse the spot JSON
					new Thread(new RequestRunable(adUrl, context.get(), AGAdJson.this, RequestRunable.CallBackMethod.REQUEST_JSON_RESULT)).start();			
				}
				else{
				   	// Add latitude and longitude if we have them
		    		if (location != null && location.getLatitude() != 0 && location.getLongitude() != 0){
		    			// A latitude or longitude of exactly 0 is treated as no fix. The values go
		    			// into the shared parameters map, so they persist and are resent on later
		    			// requests even if the location is gone by then.
		    			parameters.put("mobileGeoLat", String.valueOf((location.getLatitude())));
		    			parameters.put("mobileGeoLon", String.valueOf(location.getLongitude()));
		    		}
		    			    		
					// parameters keeps every targeting value set through setTargetingParameter
					// across all requests made by this instance.
					String urlPath = AGUtility.generateAdRequestUrl(spotId, context.get(), parameters);
					// Request and parse the spot JSON
					new Thread(new RequestRunable(urlPath, context.get(), AGAdJson.this, RequestRunable.CallBackMethod.REQUEST_JSON_RESULT)).start();			
				}
			}
			else{
				Log.e(LOG_TAG, "Cannot execute requestJson, context is null");
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}
	
	private void requestJsonFromBundleAsync(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				// This runs on a worker thread. A missing cache entry becomes an empty object, so
				// the listener is still told the request finished.
				JSONObject json = AGCacheManager.getInstance().selectAdJson(spotName, editionName);
				if (json == null){
					json = new JSONObject();
				}
				customeDictionary = json;
				requestJsonResult(customeDictionary.toString());
			}			
		}).start();
	}
	
	private void requestJsonFromPreviewBundleAsync(){
		new Thread(new Runnable(){

			@Override
			public void run() {
				// Same as the bundle case: a missing preview entry yields an empty dictionary, not
				// an error.
				JSONObject json = AGCacheManager.getInstance().selectPreviewBundleAdJson(previewBundleAdUnitId);
				if (json == null){
					json = new JSONObject();
				}
				customeDictionary = json;
				requestJsonResult(customeDictionary.toString());
			}			
		}).start();
	}	
	
	private JSONObject appendParamToDictionaryUrlTrackers(JSONObject dictionary, String key, String parameter, String value){
	    if (dictionary != null){	        
	        Object trackerObj = null;
	        
	        try{
	            if (dictionary.has(key)){
	                trackerObj = dictionary.get(key);
	            }		    
	        }
	        catch(JSONException ex){    
	        }		
	    	    
		    if (trackerObj != null){
				JSONObject trackerJson;
				Iterator<String> iterator;
				String keyTrackerJson;
				String valueTrackerJson;
				
				// If the tracker is a single url string
				if (trackerObj instanceof String){
					keyTrackerJson = key;
					valueTrackerJson = dictionary.optString(key);					
					if (valueTrackerJson != null){
						valueTrackerJson = AGUtility.appendUrlQueryParameter(valueTrackerJson, parameter, value);
						try{
							dictionary.put(keyTrackerJson, valueTrackerJson);
						}
						catch(JSONException ex){	
						}
					}
				}
				else{
					trackerJson = dictionary.optJSONObject(key);
					// Only existing keys are rewritten, so the key set being iterated does not
					// change during the loop.
					if (trackerJson != null && trackerJson.length() > 0){
						iterator = trackerJson.keys();
						while (iterator.hasNext()){
							keyTrackerJson = iterator.next();
							valueTrackerJson = trackerJson.optString(keyTrackerJson);
							if (valueTrackerJson != null){
								valueTrackerJson = AGUtility.appendUrlQueryParameter(valueTrackerJson, parameter, value);
								try{
									trackerJson.put(keyTrackerJson, valueTrackerJson);
								}
								catch(JSONException ex){	
								}
							}
						}
					}				
				}
	        }
	    }
        return dictionary;
	}
	
	/**
	 * Trackers are left as they are when there is no live context or the Android id is null.
	 */
	private void appendAndroidIdToDictionaryUrlTrackers(JSONObject dictionary){
		String parameter = "AG_ANDROID_ID";
		
		String androidId = null;
		if (context != null && context.get() != null){
			androidId = AGUtility.getAndroidId(context.get().getApplicationContext());
		}
		
		if (dictionary != null && androidId != null){
			
			// Interaction, click and impression trackers
			dictionary = appendParamToDictionaryUrlTrackers(dictionary, "interactions", parameter, androidId);
			dictionary = appendParamToDictionaryUrlTrackers(dictionary, "clicks", parameter, androidId);
			dictionary = appendParamToDictionaryUrlTrackers(dictionary, "impression_tracker", parameter, androidId);			
		}
	}	
	
	private void requestJsonResultAsync(final String result){
		class RequestJsonResultRunnable implements Runnable{			
			String requestJsonResult;
			
			RequestJsonResultRunnable(String result){
				this.requestJsonResult = result;
			}
			
			@Override
			public void run() {
				requestJsonResult(this.requestJsonResult);
			}			
		}
		
		(new Thread(new RequestJsonResultRunnable(result))).start();
	}
	
	private void requestJsonResult(String result) {	    
        try{                      
            // Parse the string result; on a parse error the previous dictionary is kept
            if (result == null){
                this.dictionary = null;
            }
            else{
                try{
                    this.dictionary = new JSONObject(result);
                }
                catch(JSONException ex){
                }
            }
            
            // Append android id to the url trackers
            appendAndroidIdToDictionaryUrlTrackers(this.dictionary);
            
            // Get the ad type
            this.adType = getAdTypeFromDictionary(this.dictionary);
            
            // Notify the listener on Metadata download completion
            new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					if (AGAdJson.this.listener != null){
						AGAdJson.this.listener.onMetadataDownloadComplete(AGAdJson.this.dictionary, adType);
					}
				}
			});            
            
            // The metadata callback is posted before this check, so a null or empty dictionary
            // still reaches the listener. Only impression, click and payload work is skipped.
            if (this.dictionary == null || this.dictionary.length() == 0 || context == null){
                return;
            }            
            
            // In step with sendImpressionTracker on the main thread
            synchronized (this) {
                // Generate impression tracker url
                this.impressionTrakerUrl = AGUtility.generateImpressionUrl(this.dictionary, context.get());

                // Send impression tracker if required
                if (shouldSendImpression){
                    if (impressionTrakerUrl != null && !impressionTrakerUrl.equals("")){
                        callUrl(impressionTrakerUrl);
                    }
                    // The pending flag is cleared even when no impression URL could be built, so one
                    // deferred request fires at most once.
                    shouldSendImpression = false;                    
                }
            }
            
            // Generate click url
            imageAdClickUrl = null;
            // Only image and HTML5 ads fetch a payload. Third-party, native and JavaScript types
            // end with the metadata callback.
            if (adType == AGSpotType.AGTypeMobileImage){
                imageAdClickUrl = AGUtility.generateImageAdClickUrl(this.dictionary, context.get());

                // Request image payload results
                String imagePayloadUrl = AGUtility.generateImagePayloadUrl(this.dictionary, context.get());
                
                new Thread(new RequestRunable(imagePayloadUrl, context.get(), AGAdJson.this, RequestRunable.CallBackMethod.REQUEST_IMAGE_PAYLOAD_RESULT)).start();
            }
            else if (adType == AGSpotType.AGTypeMobileHtml5){                
                // Generate html payload url
                String htmlPayloadUrl = AGUtility.generateHtmlPayloadUrl(this.dictionary, context.get());

                // Any URL not starting with "http" is read as a local storage path. That read runs
                // synchronously on the current worker thread.
                if (!htmlPayloadUrl.startsWith("http")){
                    // Local file on internal storage
                    requestHtmlPayloadResult(AGUtility.getFileContentsFromLocalStorage(htmlPayloadUrl));
                }
                else{
                    // Request the html payload
                    new Thread(new RequestRunable(htmlPayloadUrl, context.get(), AGAdJson.this, RequestRunable.CallBackMethod.REQUEST_HTML_PAYLOAD_RESULT)).start();
                }
            }
        }
        catch(Exception ex){
            Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
        }		
	}	
	
	/**
	 * Return the spot type of a given Json dictionary
	 * 
	 * @param dictionary dictionary to parse
	 * @return AGSpotType type of the ad
	 */
	protected AGSpotView.AGSpotType getAdTypeFromDictionary(JSONObject dictionary){
		
		String adTypeString = "";
		if (dictionary != null){
			adTypeString = dictionary.optString("template");
		}
		
		AGSpotView.AGSpotType adType = null;
		
		// Prefix checks run in this order. An unknown template, a missing key or a null dictionary
		// gives a null type, and a null type skips every payload step.
		if (adTypeString.startsWith("MobileApp::MThirdParty")){
			adType = AGSpotView.AGSpotType.AGTypeMobileThirdParty;
		}
		else if (adTypeString.startsWith("MobileApp::MNative-")){
		    adType = AGSpotView.AGSpotType.AGTypeMobileNativeThirdParty;
		}
		else if (adTypeString.startsWith("MobileApp::MJavascript") || adTypeString.startsWith("TabletApp::MJavascript")){
			adType = AGSpotView.AGSpotType.AGTypeMobileCustomJavascript;
		}
		else if (adTypeString.startsWith("MobileApp::MImage")){
			adType = AGSpotView.AGSpotType.AGTypeMobileImage;
		}
		else if (adTypeString.startsWith("MobileApp::MHtml5") || adTypeString.startsWith("TabletApp::THtml5")){
			adType = AGSpotView.AGSpotType.AGTypeMobileHtml5;
		}
		
		return adType;		
	}
	
	private void requestImagePayloadResult(Bitmap imagePayloadResult) {
		try{
			// Notify the listener on Image payload download completion
			class ImagePayloadDownloadCompleteRunable implements Runnable{
				
				Bitmap imagePayloadResult;				

				public ImagePayloadDownloadCompleteRunable(Bitmap imagePayloadResult){
					this.imagePayloadResult = imagePayloadResult;					
				}
				
				@Override
				public void run() {
					if (AGAdJson.this.listener != null) {
						AGAdJson.this.listener.onImagePayloadDownloadComplete(imagePayloadResult);
					}							
				}				
			}			
			
			new Handler(Looper.getMainLooper()).post(new ImagePayloadDownloadCompleteRunable(imagePayloadResult));			
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}	
    
    private void requestHtmlPayloadResult(String htmlPayloadResult){
        try{     
            // Replace tokens
            if (context != null && context.get() != null){
                // Tokens are replaced using the current dictionary. Without a live context the raw
                // payload is passed on unchanged.
                htmlPayloadResult = AGUtility.replaceTokens(htmlPayloadResult, this.dictionary, context.get());
            }
            
            // Notify the listener on Html payload download completion
            class HtmlPayloadDownloadCompleteRunnable implements Runnable{
                
                String htmlPayloadResult;               

                public HtmlPayloadDownloadCompleteRunnable(String htmlPayloadResult){
                    this.htmlPayloadResult = htmlPayloadResult;                 
                }
                
                @Override
                public void run() {
                    if (AGAdJson.this.listener != null) {
                        AGAdJson.this.listener.onHtmlPayloadDownloadComplete(htmlPayloadResult);
                    }                           
                }               
            }            
            new Handler(Looper.getMainLooper()).post(new HtmlPayloadDownloadCompleteRunnable(htmlPayloadResult));           
        }
        catch (Exception ex) {
            Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
        }
    }	
	
	
	/**
	 * Request impression request for this ad
	 * If the request is not ready it will be executed the next time the request is ready
	 */
	public synchronized void sendImpressionTracker(){
		// If metadata has not produced an impression URL yet, the call is deferred.
		// requestJsonResult sends it once the URL exists.
		if (impressionTrakerUrl != null && !impressionTrakerUrl.equals("")){			
			callUrl(impressionTrakerUrl);
		}
		else{
			shouldSendImpression = true;
		}
	}
	
	/**
	 * Call a request for a given url
	 * 
	 * @param urlPath url to request
	 */
	@SuppressWarnings("null")
	public void callUrl(String urlPath){
		try{
			// In cached mode the URL is queued in the cache manager instead of requested, and a
			// null URL is queued as well. Outside cached mode, a null URL or dead context does
			// nothing.
			if (cachedMode) {
				AGCacheManager.getInstance().addUrlToQueue(urlPath);
			}
			else if (urlPath != null && context != null && context.get() != null){			
				// Request url call in a different thread
				new Thread(new RequestRunable(urlPath, context.get(), this, null)).start();
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * Set a targeting parameter for this ad
	 * 
	 * @param paramName name of the parameter 
	 * @param paramValue value of the parameter
	 */
	public void setTargetingParameter(String paramName, Object paramValue){
		try{		
			// Ignore null names; reserved names cannot be overridden
			if (paramName != null){
				// Reserved names are matched case-insensitively. removeTargetingParameter checks
				// the same list, so these names can be neither set nor removed from outside.
				// mobileGeoLat and mobileGeoLon come only from the device location.
				if (paramName.equalsIgnoreCase("AG_ANDROID_ID")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_NAME")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_BUNDLE_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_ID")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SDK_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SDK_BUILD")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SYSTEM_NAME")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SYSTEM_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_DEVICE_MODEL")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_R")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_LT")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SESSID")){
					return;
				}
				else if (paramName.equalsIgnoreCase("mobileGeoLon")){
					return;
				}
				else if (paramName.equalsIgnoreCase("mobileGeoLat")){
					return;
				}
				
				if (parameters != null){
					// A null value is stored as given. The map replaces any earlier value under
					// the same exact name.
					parameters.put(paramName, paramValue);
				}
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * Remove a parameter setted
	 * 
	 * @param paramName the parameter to remove
	 */
	public void removeTargetingParameter(String paramName){
		try{
			// Ignore null names; reserved names cannot be removed
			if (paramName != null){
				
				if (paramName.equalsIgnoreCase("AG_ANDROID_ID")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_NAME")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_BUNDLE_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_APP_ID")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SDK_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SDK_BUILD")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SYSTEM_NAME")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SYSTEM_VERSION")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_DEVICE_MODEL")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_R")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_LT")){
					return;
				}
				else if (paramName.equalsIgnoreCase("AG_SESSID")){
					return;
				}
				else if (paramName.equalsIgnoreCase("mobileGeoLon")){
					return;
				}
				else if (paramName.equalsIgnoreCase("mobileGeoLat")){
					return;
				}
				
				if (parameters != null){
					parameters.remove(paramName);
				}
			}
		}
		catch (Exception ex) {
			Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
		}
	}
	
	
	/**
	 * Returns the spot type of this ad
	 * @return AGSpotType of the ad
	 */
	public AGSpotType getAdType(){
		return adType;
	}
	/**
	 * Returns the url to redirect to when the image ad is clicked (if applicable)
	 * @return url to redirect to
	 */
	public String getImageAdClickUrl(){		
		return imageAdClickUrl;
	}	
	/**
	 * Returns the url to call the registed impression
	 * @return impression trackers url
	 */
	public String getImpressionTrakerUrl(){
		return impressionTrakerUrl;
	}
	/**
	 * Returns the Json dictionary representing the metadata content of the ad
	 * @return Json dictionary of the ad
	 */
	public JSONObject getDictionary(){
		return dictionary;		
	}
	/**
	 * Returns whether the ad being requested is geolocated or not
	 * @return boolean
	 */
	public boolean isGeolocated(){
		return geolocated;
	}
	/**
	 * Sets the listener for this class
	 * @param listener
	 */
	public void setListener(AGAdJsonListener listener){
		this.listener = listener;
	}	
	
	/**
	 * Returns whether this class is using Cached Mode calls
	 * @return boolean
	 */
	public boolean isCachedMode() {
		return cachedMode;
	}
	
	/**
	 * Sets whether this class should use Cached Mode calls
	 * @param cachedMode
	 */
	public void setCachedMode(boolean cachedMode) {
		this.cachedMode = cachedMode;
	}

	
	
///////////////////////////////////
// INNER CLASS
///////////////////////////////////	
	
	/**
	 * Runnable that executes a request call and the response to the callback method
	 */
	private static class RequestRunable implements Runnable{
		
		private static final String LOG_TAG = "RequestRunable";
		
		private String url;
		private final WeakReference<Context> context;
		private final WeakReference<AGAdJson> callBack;
		private CallBackMethod callBackMethod = CallBackMethod.NONE;
		
		private String responseString;
		private Bitmap responseBitmap;
		
		
		@SuppressWarnings("null")
		public RequestRunable(String url, Context context, AGAdJson callBack, CallBackMethod callBackMethod){
			// Null is mapped to NONE so both switch statements in run always have a constant to
			// dispatch on.
			if (callBackMethod == null){
				callBackMethod = CallBackMethod.NONE;
			}
			
			this.url = url;
			this.context = new WeakReference<Context>(context);
			this.callBack = new WeakReference<AGAdJson>(callBack);
			this.callBackMethod = callBackMethod;
			
			this.responseString = null;
			this.responseBitmap = null;
		}
		
		
		@Override
		public void run() {
			
			// Both references are weak. If the context or the AGAdJson instance has been
			// collected, the request is never sent.
			if (this.context == null || this.context.get() == null || this.callBack == null || this.callBack.get() == null){
				Log.e(LOG_TAG, "Cannot run RequestRunable: context and/or callBack is null");
				return;				
			}
			
			AGHttpClient httpClient = new AGHttpClient(this.context.get());
			responseString = null;
			responseBitmap = null;
			
			try{
				URI uri = AGUtility.urlStringToURI(url);				
				if (uri == null){
					Log.e(LOG_TAG, "ERROR: Cannot run RequestRunable: uri is null");
					return;
				}
				
				HttpGet httpGet = new HttpGet(uri);			    
				
				// Any network failure is caught below. The response fields then stay null, and
				// that null is still delivered to the callback.
				HttpResponse httpResponse = httpClient.agExecute(httpGet);			
				
				switch(callBackMethod){     
                    case REQUEST_IMAGE_PAYLOAD_RESULT:
                    {     
                        byte[] data = EntityUtils.toByteArray(httpResponse.getEntity());
                        // decodeByteArray returns null for bytes that are not an image, and that
                        // null Bitmap is passed to the listener.
                        responseBitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                        break;
                    }
                    default:
                    {
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        httpResponse.getEntity().writeTo(out);
                        out.close();
                        // toString decodes with the platform default charset.
                        responseString = out.toString();
                        break;
                    }
                }
			}
			catch(Exception ex){
				Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
			}
			finally{
				// The connection manager is shut down on every path, including failures, because
				// each request builds its own client.
				httpClient.getConnectionManager().shutdown();
			}
			
			if (callBackMethod != null){
				try{
					// Send result to the right callback method
					if (callBack == null || callBack.get() == null){
						Log.e(LOG_TAG, "Cannot post result of RequestRunable: callBack is null");
						return;
					}
					
					switch(callBackMethod){
						case REQUEST_JSON_RESULT:
							// A null responseString reaches requestJsonResult, which sets the
							// dictionary to null. The listener is then notified with null.
							callBack.get().requestJsonResult(responseString);
							break;
						case REQUEST_HTML_PAYLOAD_RESULT:
							callBack.get().requestHtmlPayloadResult(responseString);
							break;
						case REQUEST_IMAGE_PAYLOAD_RESULT:
							callBack.get().requestImagePayloadResult(responseBitmap);
							break;
						default:
							break;
					}
				}
				catch(Exception ex){
					Log.e(LOG_TAG, "Error: " + ex.getMessage(), ex);
				}
			}			
		}
		
		
		public enum CallBackMethod{
			NONE,
			REQUEST_JSON_RESULT,
			REQUEST_HTML_PAYLOAD_RESULT,
			REQUEST_IMAGE_PAYLOAD_RESULT,
		}
	}	
}
