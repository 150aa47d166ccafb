package com.ralvatra.sdk;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.ralvatra.mraid.view.MraidView;
import com.ralvatra.sdk.model.AGCGSize;

import java.io.File;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class provides a UI widget representing a RalvaTra advertising spot. 
 */
public class AGSpotView extends RelativeLayout
{
	///Log tag 
	private static final String LOG_TAG = "RalvatraView";

	private AGCGSize sizeDip;
	private AGCGSize sizePix;
	private float density;
	
	AGAdJson ralvatraJson;
	
	private MraidView mraidView;
	private ImageView imageView;
	private View.OnClickListener imageOnClickListener;
	
	private boolean viewable=true;
	
	private ArrayList<AGSpotEventListener> listeners = new ArrayList<AGSpotEventListener>();
	
	private HashSet<String> registeredProtocols = new HashSet<String>();
	
	private List<Integer> layoutRules = new ArrayList<Integer>();
	
	private boolean preventImpressionCall=false;

	private int backgroundColor = Color.TRANSPARENT;

	
	private Timer updateTimer;
	
	private int autoUpdateInterval = 40;
	
	/*
	 * public abstract class
	 */
	
	/**
	 * The class to be extended in order to get callbacks for AGSpotView event.
	 * 
	 */
	abstract static public class AGSpotEventListener
	{
		/**
		 * Called when an RalvaTra spot is successfully loaded.
		 * <br/><br/>
		 * Occurs in this order: onHtmlReady (AGTypeMobileHtml5 spot only) then onReceiveAd then onFinishLoadingAd.
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 */
		public void onReceiveAd(AGSpotView ralvatraSpot) { }
		
		/**
		 * Called when the HTML content for an RalvaTra spot is ready but not yet available 
		 * for interaction.
		 * <br/><br/>
		 * Only called for AGTypeMobileHtml5 spots.
		 * <br/><br/>
		 * Occurs in this order: onHtmlReady then onReceiveAd then onFinishLoadingAd.
		 * @param html HTML string that will be used for drawing an RalvaTra spot. May 
		 * be customized in order to add or replace ingredients.
		 */
		public String onHtmlReady(String html) { return html; }
		
		/**
		 * Called when an RalvaTra spot has completed loading and can be interacted with.
		 * <br/><br/>
		 * Occurs in this order: 
		 * onHtmlReady (AGTypeMobileHtml5 spot only) then onReceiveAd then onFinishLoadingAd.
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 */
		public void onFinishLoadingAd(AGSpotView ralvatraSpot) { }
		
		/**
		 * Called when an RalvaTra spot fails to load completely. Some data was received
		 * but has not finished rendering.
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 */
		public void onFailedLoadingAd(AGSpotView ralvatraSpot) { }
		
		/**
		 * Called when an RalvaTra spot failed to load.
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 * @param errorCode The error code indicating the reason as to why this spot failed to load.
		 */
		public void onFailedToReceiveAd(AGSpotView ralvatraSpot, int errorCode) { }
		
		/**
		 * Called when the metadata for an RalvaTra spot has been received.
		 * @param adMetaDataJSONString The metadata as a JSON string
		 * which can be used to draw Native RalvaTra
		 * spots.
		 */
		public void onMetadataReceive(String adMetaDataJSONString) { }
		
		/**
		 * Called before an RalvaTra spot loads a URL. 
		 * Ignored for AGTypeMobileCustomJavascript spots.
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 * @param url The URL that the RalvaTra spot is about to load.
		 * @return true to allow the loading to proceed, false to prevent this RalvaTra spot from loading the URL.
		 */
		public boolean shouldStartUrlLoading(AGSpotView ralvatraSpot, String url) { return true; }
		
		/**
		 * Called when an RalvaTra spot is about to be removed from its super view.
		 * <br/><br/>
		 * The can be useful when the parent of a {@link AGSpotView} is an {@link AdapterView}
		 * like a {@link ListView}.
		 */
		public void onAdRemovedFromSuperView() { }
		
		/**
		 * Called when an RalvaTra spot contained in a WebView wishes to
		 * display a custom View such as a full-screen video view.
		 * Ignored for AGTypeMobileCustomJavascript spots.
		 * @param view The view to be displayed.
		 * @param callback The callback to be invoked if and when the view is destroyed.
		 */
		public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) { return false; }
		
		/**
		 * Called when an RalvaTra spot contained in a WebView wishes to
		 * hide a previously displayed custom view.
		 * Ignored for AGTypeMobileCustomJavascript spots.
		 */
		public boolean onHideCustomView() { return false; }
		
		/**
		 * Called when your listener successfully or unsuccessfully receives the user's geolocation
		 * (latitude and longitude).
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 * @param userLocation The Location object containing the user's latitude and longitude.
		 */
		public void onRequestGeolocationComplete(AGSpotView ralvatraSpot, Location userLocation) { }
		
		/**
		 * Called when an RalvaTra spot wants to send a data tracker.
		 * 
		 *  @param ralvatraSpot The RalvaTra spot that triggered this event.
		 *  @param trackerName to be called.
		 *  @param trackerUrl to be called.
		 *  @return true to let the call happen, false if not.
		 */
		public boolean shouldStartRegEvent(AGSpotView ralvatraSpot, String trackerName, String trackerUrl) { return true; }
		
		
		/**
		 * Called after an RalvaTra spot has sent a data tracker.
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 * @param trackerName name of the tracker that was called.
		 * @param trackerUrl url that was called.
		 */
		public void onCallRegEvent(AGSpotView ralvatraSpot, String trackerName, String trackerUrl) { }

		/**
		 * Called when an expandable ad is expanded.
		 * 
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 */
		public void onAdExpand(AGSpotView ralvatraSpot) { }

		/**
		 * Called when an expanded ad is collapsed.
		 * 
		 * @param ralvatraSpot The RalvaTra spot that triggered this event.
		 */
		public void onAdCloseExpanded(AGSpotView ralvatraSpot) { }
		
		/***
		 * Called when the view receives an unrecognizable ad type.
		 */
		public void onReceiveUnrecognizedAdType() { }
	}
	
	/*
	 * public enum
	 */
	public enum AGSpotType
	{
		AGTypeMobileImage,
		AGTypeMobileCustomJavascript,
		AGTypeMobileThirdParty,
		AGTypeMobileHtml5,
		AGTypeMobileNativeThirdParty
	}
	
	/*
	 * Initializers
	 */

	public AGSpotView(Context ctx) { super(ctx); AGUtility.logSDKVersion(LOG_TAG); }
	public AGSpotView(Context ctx, AttributeSet attrs) { super(ctx, attrs); AGUtility.logSDKVersion(LOG_TAG); }
	public AGSpotView(Context ctx, AttributeSet attrs, int defStyle) { super(ctx, attrs, defStyle); AGUtility.logSDKVersion(LOG_TAG); }
	
	/**
	 * Constructs an AGSpotView with a regular or mobile spot ID. 	
	 * No ad edition will be displayed (only the default one).
	 * @param ctx The containing context.
	 * @param sizeDip The size of this spot.
	 * @param spotId Identifier for an RalvaTra regular or mobile spot.
	 * @param positionDetection Sets if a position detection technology shall be used by the SDK (GPS or network location)
	 */
	public AGSpotView(Context ctx, AGCGSize sizeDip, String spotId, boolean positionDetection)
	{
		super(ctx);	
		commonSetup(sizeDip, positionDetection);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), spotId, positionDetection);
	}

	/**
	 * Constructs an AGSpotView from a String of raw metadata in JSON.
	 * @param ctx The containing context.
	 * @param metadata The metadata as String of a spot.
	 * @param sizeDip The size of this spot.
	 * @param positionDetection Sets if a position detection technology shall be used by the SDK (GPS or network location)
	 */
	public AGSpotView(Context ctx, String metadata, AGCGSize sizeDip, boolean positionDetection)
	{
		super(ctx);
		commonSetup(sizeDip, positionDetection);
		JSONObject metaDataJSON = null;
		// Unparsable metadata is ignored and passed as null, so the failure surfaces later through
		// the listeners rather than here.
		try { metaDataJSON = new JSONObject(metadata); } catch (JSONException ignore) { }
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), metaDataJSON, positionDetection);
	}
	
	/**
	 * Constructs an AGSpotView that will display a preview bundle add unit ID.
	 * @param ctx The containing context.
	 * @param previewBundleAdUnitID The ID of the bundle add unit that will be displayed.
	 * @param sizeDip The size of this spot.
	 */
	public AGSpotView(Context ctx, String previewBundleAdUnitID, AGCGSize sizeDip)
	{
		super(ctx);		
		commonSetup(sizeDip, false);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), previewBundleAdUnitID);
		// Preview and named-edition spots run in cached mode and never use position detection.
		ralvatraJson.setCachedMode(true);
	}
	
	/**
	 * Constructs an AGSpotView that will display an in-app ad.
	 * @param ctx The containing context.
	 * @param customMetadataURL The URL from which to fetch metadata for the ad.
	 * @param sizeDip The size of this spot.
	 * @param positionDetection Activates the SDK position detection mechanism
	 */
	public AGSpotView(Context ctx, URL customMetadataURL, AGCGSize sizeDip, boolean positionDetection)
	{
		super(ctx);
		commonSetup(sizeDip, positionDetection);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), customMetadataURL, positionDetection);
	}
	
	/**
	 * Constructs an AGSpotView with a spot name and an edition name.
	 * @param ctx The containing context.
	 * @param spotName The name of the spot.
	 * @param editionName The name of the edition.
	 * @param sizeDip The size of this spot.
	 */
	public AGSpotView(Context ctx, String spotName, String editionName, AGCGSize sizeDip)
	{
		super(ctx);		
		commonSetup(sizeDip, false);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), spotName, editionName, false);
		ralvatraJson.setCachedMode(true);
	}
	
	/*
	 * Configuration
	 */
	
	/**
	 * Initialize an AGSpotView with a regular or mobile spot ID.
	 * @param sizeDip The size of this spot.
	 * @param spotId Identifier for an RalvaTra regular or mobile spot.
	 * @param positionDetection Activates the SDK position detection mechanism
	 */
	public void set(AGCGSize sizeDip, String spotId, boolean positionDetection)
	{
		commonSetup(sizeDip, positionDetection);
		ralvatraJson = new AGAdJson(getContext(), new AGAdJsonListenerImplementation(this), spotId, positionDetection);
	}
	

	private void commonSetup(AGCGSize sizeDip, boolean positionDetection)
	{
		
		AGUtility.logSDKVersion(LOG_TAG);
		
		//Sets the background color according to the backgroundColor variable. The variable backgroundColor will be changed 
		//only when is called setBackgroundColor(). This allows the user to set the background color he wants before 
		//the creation of the MraidView. 
		super.setBackgroundColor(backgroundColor);
		
		//Start AGSessionManager if needed
		if (!AGSessionManager.getInstance().isInitialized())
			AGSessionManager.getInstance().initialize(getContext());
			
		this.sizeDip = sizeDip;
		this.density = AGUtility.getScreenDensity(getContext());
		if (this.sizeDip != null)
		{
			// An explicit pixel size wins. Otherwise the dip size is scaled by density and
			// truncated, so 320x50 dip at density 1.5 gives 480x75 px.
			if (this.sizeDip.widthPix != null && this.sizeDip.heightPix != null)
				this.sizePix = new AGCGSize(this.sizeDip.widthPix, this.sizeDip.heightPix);
			else
				this.sizePix = new AGCGSize((int)(sizeDip.width * density), (int)(sizeDip.height * density));
		}
		else
		{
			// A null size gives a 0x0 pixel size, so views added later are laid out with zero
			// width and height.
			this.sizePix = new AGCGSize(0,0);
		}
		
		cleanAgTmpFolder();
	}

	/**
	 * Changes the background color of this AGSpotView. The color is also applied to
	 * the MraidView created for the next ad.
	 * @param color The new background color.
	 */
	@Override
	public void setBackgroundColor(int color) 
	{ 
		backgroundColor = color; 
		super.setBackgroundColor(color);
	}
	
	public boolean onBackPressed() {
		if(mraidView != null) {
			return mraidView.onBackPressed();
		}
		return false;
	}
	
	/**
	 * Resets the AGSpotView then fetches an RalvaTra ad.
	 * <br/><br/>
	 * The auto-update timer is restarted following this call.
	 */
	public void startUpdate() 
	{ 
		try
		{
			// The timer is stopped before the old ad closes, so a timed request cannot overlap
			// with the manual one.
			stopAutoupdate();

			if (mraidView != null)
				mraidView.closeForReload();

			if (ralvatraJson != null)
				ralvatraJson.requestNewAd();

			resumeAutoupdate();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Stops the timer enforcing the autoUpdate.
	 */
	public void stopAutoupdate() 
	{ 
		try
		{
			if (updateTimer != null)
			{
				updateTimer.cancel();
				updateTimer.purge();
				updateTimer = null;
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Resumes the timer enforcing the autoUpdate.
	 * <br/><br/>
	 * Only works if the auto-update interval is different than zero.
	 * If the ad is not in its default or loading state, the timer is not resumed.
	 */
	public void resumeAutoupdate() 
	{ 
		try
		{
			// The old timer is cancelled first, so repeated calls never leave two timers firing
			// requestNewAd.
			stopAutoupdate();
			// Auto-update resumes only while the MRAID ad is in its default or loading state, so
			// an expanded or resized ad is never reloaded under the user. An interval of 0 leaves
			// the timer off.
			if (autoUpdateInterval != 0 && 
					updateTimer == null &&
					(mraidView == null ||
							mraidView.getViewState() == MraidView.ViewState.DEFAULT ||
							mraidView.getViewState() == MraidView.ViewState.LOADING) )
			{
				updateTimer = new Timer();
				updateTimer.scheduleAtFixedRate(new TimerTask()
					{
						@Override
						public void run()
						{
							// destroy() may null the field on the UI thread meanwhile.
							AGAdJson json = ralvatraJson;
							if (json != null)
								json.requestNewAd();					
						}
					}, autoUpdateInterval * 1000L, autoUpdateInterval * 1000L);
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/** Mimics adding a parameter to an android.widget.RelativeLayout.LayoutParams.
	 * <br/><br/>
	 * The rules are applied to the image view of image ads.
	 * @param verb The verb.
	 */
	public void addRule(int verb)
	{
		if (layoutRules != null)
			layoutRules.add(Integer.valueOf(verb));
	}
	
	/**
	 * Pauses the view.
	 * This is useful when the parent of a RalvaTra spot View is an {@link AdapterView}
	 * like a {@link ListView}.
	 */
	public void pause()
	{
		stopAutoupdate();
		if (mraidView != null) mraidView.pause();
	}
	
	/**
	 * Resumes a previously paused view.
	 * This is useful when the parent of a RalvaTra spot View is an {@link AdapterView}
	 * like a {@link ListView}.
	 */
	public void resume()
	{
		resumeAutoupdate();
		if (mraidView != null) mraidView.resume();
	}
	
	/**
	 * Destroys the view.
	 */
	public void destroy()
	{
		try
		{
			stopAutoupdate();
			// The child views are detached before they are destroyed. After this, listeners and
			// protocols are null, and every method that uses them checks for null first.
			removeAllViews();
			destroyImageView();
			destroyMraidView();	
			if(ralvatraJson!=null) {
				ralvatraJson.destroy();
				ralvatraJson=null;
			}

			if(listeners!=null){
				listeners.clear();
				listeners=null;
			}		

			if(registeredProtocols!=null){
				registeredProtocols.clear();
				registeredProtocols=null;
			}
			
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Destroys the view. Use {@link AGSpotView#destroy} instead.
	 */
	@Deprecated
	public void resetSpot() { destroy(); }
	
	private void destroyImageView()
	{
		try
		{
			if (imageView != null)
			{
				imageView.setOnClickListener(null);
				imageView.setImageBitmap(null); 
				imageView.setImageDrawable(null); 
				imageView = null;
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	private void destroyMraidView()
	{
		try
		{
			if (mraidView != null)
			{
				mraidView.destroy();
				mraidView = null;
				cleanAgTmpFolder();
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * This makes sure the RalvaTraTmp folder exists, then deletes only the plain files directly
	 * inside it. Subfolders and their contents are left in place.
	 */
	private void cleanAgTmpFolder() 
	{
		final String agPdfPath = AGUtility.getExtFilseDirString(getContext())+File.separator+"RalvaTraTmp";
		new File(agPdfPath).mkdirs();
		File dir = new File (agPdfPath); 

		File[] files = dir.listFiles();
		if(files!=null){
			for (File f : files) {	
				if (f != null && !f.isDirectory())
					f.delete();
			}
		}
	}
	
	/**
	 * Register an impression 
	 */
	public void registerImpression()
	{
		if(ralvatraJson != null)
			ralvatraJson.sendImpressionTracker();
	}

	/**
	 * Called when the download of an ad from the RalvaTra ad server has ended without error.
	 *  => Will register an impression unless impression calls are prevented.
	 */
	private void downloadedAndReady() {

		// The impression is sent once per delivered ad, after the listeners have received
		// onReceiveAd, unless setPreventImpressionCall(true) was called.
		if(!preventImpressionCall)
			registerImpression();
	}

	public JSONObject getAdDeclaredClickUrls()
	{
		JSONObject list=null;
		try
		{
			if(ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("declared_click_urls"))
			{
				list=ralvatraJson.getDictionary().optJSONObject("declared_click_urls"); 
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return list;
	}
	
	/**
	 * Returns the click tracker URLs of the ad keyed by their name, or null if there are none.
	 */
	public JSONObject getAdClickTrackerUrls()
	{
		JSONObject ret=null;
		try
		{
			if(ralvatraJson==null) return ret;
			if(ralvatraJson.getDictionary()==null) return ret;

			if(!ralvatraJson.getDictionary().has("clicks")) return ret;
			JSONObject list=ralvatraJson.getDictionary().optJSONObject("clicks");

			if(list==null) return ret;
			Iterator<?> keys = list.keys(); 
			while( keys.hasNext() )
			{ 
				String key = (String)keys.next();
				String valueUrl = AGUtility.generateAdClickUrl(ralvatraJson.getDictionary(), key, this.getContext());
				// The result stays null when "clicks" exists but has no keys, so callers must
				// handle null rather than an empty object.
				if(ret==null) ret=new JSONObject();
				try{ ret.put(key, valueUrl); }catch(JSONException t){}				
			} 
			
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return ret;		
	}
	
	public JSONObject getAdInteractionTrackerUrls()
	{
		JSONObject ret=null;
		try
		{
			if(ralvatraJson==null) return ret;
			if(ralvatraJson.getDictionary()==null) return ret;

			if(!ralvatraJson.getDictionary().has("interactions")) return ret;
			JSONObject list=ralvatraJson.getDictionary().optJSONObject("interactions");

			if(list==null) return ret;
			Iterator<?> keys = list.keys(); 
			while( keys.hasNext() )
			{ 
				String key = (String)keys.next();
				String valueUrl = AGUtility.generateAdInteractionUrl(ralvatraJson.getDictionary(), key, this.getContext());
				if(ret==null) ret=new JSONObject();
				try{ ret.put(key, valueUrl); }catch(JSONException t){}				
			} 
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return ret;		
	}
	
	public JSONObject getAdVariables()
	{
		JSONObject list=null;
		try
		{
			if(ralvatraJson!=null && ralvatraJson.getDictionary()!=null && ralvatraJson.getDictionary().has("variables"))
			{
				list=ralvatraJson.getDictionary().optJSONObject("variables"); 
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return list;
	}
	
	public JSONObject getAdFileUrls()
	{
		JSONObject ret=null;
		try
		{
			if(ralvatraJson==null) return ret;
			if(ralvatraJson.getDictionary()==null) return ret;

			if(!ralvatraJson.getDictionary().has("files")) return ret;
			JSONObject list=ralvatraJson.getDictionary().optJSONObject("files");

			if(list==null) return ret;
			Iterator<?> keys = list.keys(); 
			while( keys.hasNext() )
			{ 
				String key = (String)keys.next();
				String valueUrl = AGUtility.generateAdFileUrl(ralvatraJson.getDictionary(), key, this.getContext());
				if(ret==null) ret=new JSONObject();
				try{ ret.put(key, valueUrl); }catch(JSONException t){}
			} 

		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
		return ret;			
	}
	
	public void callTrackerUrl(String trackerUrl)
	{
		if(ralvatraJson != null)
			ralvatraJson.callUrl(trackerUrl);
	}

	/**
	 * Registers an {@link AGSpotEventListener} to this AGSpotView.
	 * These event listeners are called in the same order they were added.
	 * @param startedEventListener The {@link AGSpotEventListener} to be registered.
	 */
	public void addEventListener(AGSpotEventListener startedEventListener)
	{
		try
		{
			if (listeners != null)
				listeners.add(startedEventListener);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	@Deprecated
	public void addMyEventListener(AGSpotEventListener startedEventListener) { addEventListener(startedEventListener); }

	/**
	 * Unregisters an {@link AGSpotEventListener} from this AGSpotView.
	 * @param startedEventListener The {@link AGSpotEventListener} to be unregistered.
	 */
	public void removeEventListener(AGSpotEventListener startedEventListener)
	{
		try
		{
			if (listeners != null)
				listeners.remove(startedEventListener);
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	@Deprecated
	public void removeMyEventListener(AGSpotEventListener startedEventListener) { removeEventListener(startedEventListener); }

	/**
	 * Indicates the time interval, in seconds, between each download of an ad from the RalvaTra ad server for this AGSpotView.
	 * <br/><br/>
	 * The AGSpotView will request for a new ad every “interval” seconds.
	 * <br/><br/>
	 * A value of zero disables the update.
	 * @param updateInterval The interval in seconds, the minimum accepted being 10 seconds.
	 * 
	 */
	public void setAutoUpdateInterval(Integer updateInterval)
	{
		try
		{
			stopAutoupdate();
			// Values from 1 to 9 and all negatives are raised to 10, while 0 is kept and disables
			// updates. For example, 5 becomes 10 and 30 stays 30. A null argument throws on
			// unboxing, is logged, and leaves the timer stopped.
			autoUpdateInterval = updateInterval >= 10 || updateInterval == 0 ? updateInterval : 10;
			resumeAutoupdate();
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	public boolean isViewable() {
		return viewable;
	}

	/**
	 * @param viewable For MRAID based ads only: Notify the ad whether the ad view is currently on the screen or not.
	 * <br/>
 	 * This defaults to true and must be set manually to false by the app in the appropriate places.
	 * */
	public void setViewable(boolean viewable) {
		this.viewable = viewable;

		if(mraidView!=null)
		{
			// The state is stored even without an MraidView. A newly created MraidView gets it
			// once its page has loaded (onPageFinished).
			mraidView.setViewable(viewable);
		}
	}

	/**
	 * Registers a custom protocol to be captured by the ad's web view.
	 * <br/><br/> 
	 * @param protocol The protocol you want to capture, without the ':' (e.g. ralvatra)
	 * */
	public void registerProtocol(String protocol)
	{
		try
		{
			if (registeredProtocols != null)
			{
				// Protocols are stored in lowercase using a fixed locale, so the checks are
				// case-insensitive. A null protocol throws, and the catch logs it.
				registeredProtocols.add(protocol.toLowerCase(Locale.US));
			}
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Removes a previously registered protocol.
	 * <br/><br/> 
	 * @param protocol The protocol to remove, without the ':' (e.g. ralvatra)
	 */
	public void deregisterProtocol(String protocol)
	{
		try
		{
			if (registeredProtocols != null)
				registeredProtocols.remove(protocol.toLowerCase(Locale.US));
		}
		catch (Exception e)
		{
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}

	public boolean isRegisteredProtocol(String protocol)
	{
		return protocol!=null && registeredProtocols!=null && registeredProtocols.contains(protocol.toLowerCase(Locale.US));
	}

	/**
	 * Set a targeting custom parameter that will be sent to the ad server when this SpotView requests an ad.
	 * @param key The parameter key. 
	 * @param value The parameter value. 
	 */
	public void setTargetingParameter(String key, Object value)
	{
		if(ralvatraJson != null)
			ralvatraJson.setTargetingParameter(key, value);
	}

	/**
	 * Removes a targeting custom parameter that will not be sent to the ad server for this SpotView.
	 * @param key The parameter key to be removed. 
	 */
	public void removeTargetingParameter(String key)
	{
		if(ralvatraJson != null)
			ralvatraJson.removeTargetingParameter(key);
	}

	public void setPreventImpressionCall(boolean prevent)
	{
		this.preventImpressionCall = prevent;
	}

	/*
	 * Accessors
	 */

	/**
	 * Be aware that some ads can be highly customized and may not work as intended if something inside the WebView is changed.
	 * @see #setViewable(boolean)
	 * @return The WebView of the MraidView 
	 */
	public WebView getAdWebView()
	{
		return mraidView;
	}

	/**
	 * Be aware that some ads can be highly customized and may not work as intended if something inside the ImageView is changed.
	 * @return The ImageView in which the ad is drawn for image ads
	 */
	public ImageView getAdImageView()
	{
		return imageView;
	}

	/**
	 * Check if location providers are enabled. If any of the GPS or Networks provider are enabled,
	 * returns true. If no provider is enabled, return false. 
	 * If the Context is null, returns false.
	 * @param context The context in which verification is done
	 * @return true if a provider is enabled, false if no provider is enabled (or if the context is null)
	 */
	public static boolean locationProvidersEnabled(Context context)
	{
		boolean isGpsProviderEnabled = false, isNetworkProviderEnabled = false;
		
		if (context != null)
		{
			try
			{
				LocationManager lm = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
				isGpsProviderEnabled = lm.isProviderEnabled(LocationManager.GPS_PROVIDER);
				isNetworkProviderEnabled = lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
			}
			catch(Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		return isGpsProviderEnabled || isNetworkProviderEnabled;
	}
	
	/*
	 * Statics
	 */
	
	/**
	 * The CHIP key and the Mobile App ID used for impression tracking.
	 * @param context The application context.
	 * @param chipKey The CHIP key of the mobile app.
	 * @param mobileAppId The ID of the mobile app.
	 */
	public static void registerChipKeyAndMobileAppId(Context context, String chipKey, String mobileAppId)
	{
		AGUtility.writeToSharedPreferences(context, "AG_MOBILE_APP_CHIP_KEY", chipKey);
		AGUtility.writeToSharedPreferences(context, "AG_MOBILE_APP_ID", mobileAppId);
	}
	
	/**
	 * Indicates the RalvaTra environment used by SpotView.
	 * @param context The application context.
	 * @param address The address of the RalvaTra server.
	 */
	public static void registerEnvironment(Context context, String address)
	{
		AGUtility.writeToSharedPreferences(context, "SERVER_ADRESS", address);
	}
	
	/**
	 * Indicates if the SpotView should use HTTPS instead of HTTP for communicating with the server.
	 * @param context The application context.
	 * @param useHttps the flag indicating whether https should be used or not
	 */
	public static void registerUseHttps(Context context, Boolean useHttps)
	{
		AGUtility.writeToSharedPreferences(context, "USE_HTTPS", useHttps);
	}
	
	static class AGAdJsonListenerImplementation implements AGAdJson.AGAdJsonListener
	{
		/**
		 * The listener holds the spot weakly, so pending downloads never keep a discarded view
		 * alive. Every callback returns early once the spot is gone.
		 */
		WeakReference<AGSpotView> callBack;
		
		public AGAdJsonListenerImplementation(AGSpotView ralvatraView)
		{
			this.callBack = new WeakReference<AGSpotView>(ralvatraView);
		}
		
		@Override
		public void onMetadataDownloadComplete(JSONObject adMetadataJSON, AGSpotType adType)
		{
			
			if (callBack == null || callBack.get()==null || callBack.get().getContext()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onMetadataDownloadComplete: callback or callback.context is null");
				return;
			}
		
			try
			{
				AGSpotView v = callBack.get();
				
				//Verifying if metadata exists in received JSON
				if (adMetadataJSON == null || adMetadataJSON.length() == 0)
				{
					for (AGSpotEventListener listener : v.listeners)
						listener.onFailedToReceiveAd(v, 0);
				}
				//Verifying if received ad type is supported by SDK
				else if(v.ralvatraJson!=null && v.ralvatraJson.getAdType() == null)
				{
					for (AGSpotEventListener listener : v.listeners)
						listener.onReceiveUnrecognizedAdType();
				}
				else
				{
					final String adMetadata = adMetadataJSON.toString();
					
					for (AGSpotEventListener listener : v.listeners)
						listener.onMetadataReceive(adMetadata);
				
					/*
					 * For third-party and custom javascript ads, the html string is built from a template
					 * that injects the metadata and the bundled javascript assets.
					 */

					//NATIVE
					if (adType == AGSpotType.AGTypeMobileThirdParty || 
							adType == AGSpotType.AGTypeMobileCustomJavascript) {
						String html = "<html><head>" +
								"<meta name=\"viewport\" content=\"user-scalable=no initial-scale=1.0\"/>" +
								"<title>Advertisement</title>" +
								"<script type=\"text/javascript\">" + AGUtility.getFileContentsFromJar("/ag_assets/mraid.js", getClass()) + "</script>" +
								"<script type=\"text/javascript\">" + AGUtility.getFileContentsFromJar("/ag_assets/ralvatra_mobile_app.js", getClass()) + "</script>" +
								"<script type=\"text/javascript\">" + AGUtility.getFileContentsFromJar("/ag_assets/ralvatra_spot.js", getClass()).replace("%@", adMetadata) + "</script>" +
								"</head>" +
								"<body style=\"margin:0;padding:0;overflow:hidden;background-color:transparent;\">" +
								"<div align=\"center\"></div>" +
								"</body></html>";

						addMraidView(html);
						for (AGSpotEventListener listener : v.listeners)
							listener.onReceiveAd(v);

						v.downloadedAndReady();
					}
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}

		@Override
		public void onHtmlPayloadDownloadComplete(String htmlString)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onHtmlPayloadDownloadComplete: callback is null");
				return;
			}

			try
			{
				AGSpotView v = callBack.get();
				// Only HTML5 ads are rendered from the HTML payload. Other types ignore it.
				if (v.ralvatraJson.getAdType() == AGSpotType.AGTypeMobileHtml5)
				{
					// Each listener receives the HTML returned by the previous one, so the
					// listeners' edits chain in registration order.
					for (AGSpotEventListener listener : v.listeners)
						htmlString = listener.onHtmlReady(htmlString);
	
					addMraidView(htmlString);
					for (AGSpotEventListener listener : v.listeners) listener.onReceiveAd(v);
	
					v.downloadedAndReady();
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}

		@Override
		public void onImagePayloadDownloadComplete(Bitmap imagePayloadFile)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onImagePayloadDownloadComplete: callback is null");
				return;
			}

			try
			{
				AGSpotView v = callBack.get();
				//Since receiveAd can be called multiple times, we need to ensure that previous mraidView or imageView are removed.
				v.removeAllViews();
				v.destroyImageView();
				v.destroyMraidView();

				v.imageView = new ImageView(v.getContext());
				v.addView(v.imageView);

				v.imageView.setLayoutParams(new RelativeLayout.LayoutParams(v.sizePix.width, v.sizePix.height));
				v.imageView.setImageBitmap(imagePayloadFile);      

				// Set an onClick listener
				v.imageOnClickListener = new View.OnClickListener()
				{        
					@Override
					public void onClick(View clickedView)
					{
						// The click URL is read when the user clicks, not when the ad loads. A
						// spot collected or destroyed by then, an ad without a click URL or a URL
						// that no activity opens is logged and the click does nothing.
						try
						{
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(callBack.get().ralvatraJson.getImageAdClickUrl()));
							clickedView.getContext().startActivity(intent);   
						}
						catch (Exception e)
						{
							Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
						}
					}
				};
				v.imageView.setOnClickListener(v.imageOnClickListener);

				RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams)v.imageView.getLayoutParams();
				// The rules from addRule are applied only to image ads, after the layout params
				// are set. Rules added later affect only the next image ad.
				if (lp != null)
					for (Integer i : v.layoutRules)
						lp.addRule(i);

				// Image ads report onReceiveAd and onFinishLoadingAd together for each listener.
				// HTML ads report onFinishLoadingAd later, from onPageFinished.
				for (AGSpotEventListener listener : v.listeners)
				{ 
					listener.onReceiveAd(v);
					listener.onFinishLoadingAd(v);
				}
				
				v.downloadedAndReady();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		private void addMraidView(String html)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle addMraidView: callback is null");
				return;
			}

			try
			{
				AGSpotView v = callBack.get();
				//Since receiveAd can be called multiple times, we need to ensure that previous mraidView or imageView are removed.
				v.removeAllViews();
				v.destroyImageView();
				v.destroyMraidView();

				v.mraidView = new MraidView(v.getContext());
				
				//Set the MraidView background color according to the color that has been set previously with setBackgroundColor()
				v.mraidView.setBackgroundColor(v.backgroundColor);
				
				// sizeDip is used here without a null check. A spot built with a null size gets a
				// zero pixel size in commonSetup, but this call throws, and the catch logs it and
				// leaves the MraidView unattached.
				v.mraidView.setUpView(v.sizeDip.getScale(v.density), new MraidViewListenerImplementation(v), html);

				// "ralvatra" is re-added on every load so tracker commands are always captured, even
				// if the app deregistered it. All registered protocols are copied into the new
				// MraidView, so protocols registered later do not reach the current view.
				v.registerProtocol("ralvatra");
				for (String p : v.registeredProtocols) {
					v.mraidView.registerProtocol(p);
				}

				v.addView(v.mraidView, new RelativeLayout.LayoutParams(v.sizePix.width, v.sizePix.height));
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}

		@Override
		public void onRequestGeolocationComplete(Location location)
		{

			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onRequestGeolocationComplete: callback is null");
				return;
			}
			
			try
			{
				AGSpotView spotView = callBack.get(); 
				
				if (spotView.listeners != null)
					for (AGSpotEventListener listener : spotView.listeners)
						listener.onRequestGeolocationComplete(spotView, location);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
	}

	/**
	 * Forwards the events of the MraidView to the listeners of the AGSpotView.
	 */
	private static class MraidViewListenerImplementation implements MraidView.MraidViewListener
	{
		private static final String LOG_TAG = "MraidViewListenerImplementation";
		
		/**
		 * This is a weak reference for the same reason: the MraidView it belongs to must not keep
		 * the spot alive.
		 */
		private final WeakReference<AGSpotView> callBack;

		public MraidViewListenerImplementation(AGSpotView callBack)
		{
			this.callBack = new WeakReference<AGSpotView>(callBack);
		}

		/**
		 * Handles ralvatra: tracker commands, and stops the auto-update when the listeners
		 * allow a URL to be loaded.
		 */
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle shouldOverrideUrlLoading: callback is null");
				return true;
			}
			
			boolean loadAllowed = true;
			
			try
			{
				AGSpotView cb = callBack.get();

				// Commands with the "ralvatra:" scheme are always consumed here (return true) and
				// never reach the URL listeners, so shouldStartUrlLoading is not called for them.
				if (url.toLowerCase(Locale.US).startsWith("ralvatra:"))
				{
					URI uri = null;
					
					try { uri = new URI(url); } catch (URISyntaxException ignore) { }
					
					// If the URL cannot be parsed, uri stays null and the resulting exception is
					// caught by the outer handler, which then returns !true, that is false.
					final String command = uri.getHost();
					String query = uri.getRawQuery();
					if (query == null)
						query = "";
					
					Map<String, String> params = new HashMap<String, String>();
					String[] queryPairs = query.split("&");
	
					
					if (queryPairs == null)
						return true;
					
					for (String queryPair : queryPairs)
					{
						// The split limit of 2 keeps any further '=' inside the value, so
						// "url=a=b" gives the key "url" and the value "a=b". A pair with no '=' is
						// dropped.
						String[] keyValue = queryPair.split("=", 2);
						
						if (keyValue != null && keyValue.length == 2)
							params.put(keyValue[0], keyValue[1]);
					}
					
					if (command.equalsIgnoreCase("regevent"))
					{
						if (cb.ralvatraJson != null)
						{							
							// The url parameter arrives still percent-encoded because getRawQuery
							// was used. It is decoded only after splitting on '&' and '=', so
							// encoded separators inside the tracker URL survive the split.
							String urlToGet = params.get("url");
							if (urlToGet != null)
								urlToGet = URLDecoder.decode(urlToGet, "UTF-8");						

							String trackerName = null;
							
							try
							{
								JSONObject trackerUrls = cb.getAdInteractionTrackerUrls();

								if (trackerUrls != null)
								{
									Iterator<?> keys = trackerUrls.keys(); 
								
									while (keys.hasNext())
									{ 
										String key = (String)keys.next();

										try
										{
											// The match against the known interaction trackers is
											// case-insensitive, and the first match wins. When
											// urlToGet is null, this throws inside the inner
											// catch, so trackerName stays null.
											if (urlToGet.equalsIgnoreCase(trackerUrls.optString(key)))
											{
												trackerName = key;
												break;
											}
										}
										catch(Exception e)
										{
											Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
										}
									} 
								}
							}
							catch(Exception e)
							{
								Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
							}
							
							boolean regEventAllowed = true;
							
							// Every listener is asked, even after one has refused. A single false
							// vetoes the tracker call, and onCallRegEvent then fires for no
							// listener.
							if (cb.listeners != null)
								for (AGSpotEventListener l : cb.listeners)
									if (!l.shouldStartRegEvent(cb, trackerName, urlToGet))
										regEventAllowed = false;
							
							if (regEventAllowed) 
							{
								cb.ralvatraJson.callUrl(urlToGet);

								if (cb.listeners != null)
									for (AGSpotEventListener l : cb.listeners)
										l.onCallRegEvent(cb, trackerName, urlToGet);
							}						
						}
					}
					return true;
				}
				else
				{
					//Call the listener an return accordingly
					for (AGSpotEventListener l : cb.listeners)
						if (!l.shouldStartUrlLoading(cb, url))
							loadAllowed = false;
				
					// An allowed navigation away from the ad stops auto-update, so a timed refresh
					// cannot replace the page the user opened.
					if (loadAllowed)
						cb.stopAutoupdate();			
				}
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
			
			// The result is inverted: true here tells the WebView to cancel the load. If an
			// exception is thrown before any listener refuses, loadAllowed stays true and the load
			// goes ahead.
			return !loadAllowed;
		}

		@Override
		public void onPageFinished(WebView view, String url)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onPageFinished: callback is null");
				return;
			}
			
			try
			{
				AGSpotView cb = callBack.get();

				// A spot set not viewable tells each new ad's page so once it has loaded.
				if (!cb.viewable && cb.mraidView != null)
					cb.mraidView.setViewable(false);

				// onReceivedError and onPageFinished are passed to all listeners, without changing
				// the update timer.
				for (AGSpotEventListener listener : cb.listeners)
					listener.onFinishLoadingAd(cb);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
	
		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onReceivedError: callback is null");
				return;
			}
			
			try
			{
				AGSpotView cb = callBack.get();
				
				for (AGSpotEventListener listener : cb.listeners)
					listener.onFailedLoadingAd(cb);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		@Override
		public void onAdHide(MraidView view)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onAdHide: callback is null");
				return;
			}
			
			try
			{
				AGSpotView cb = callBack.get();
				
				// When the ad hides itself, the spot also detaches from its parent.
				// onAdRemovedFromSuperView fires only if the spot actually had a parent.
				cb.removeAllViews();
				cb.destroyImageView();
				cb.destroyMraidView();
				
				if (cb.getParent() != null)
				{
					((ViewGroup)cb.getParent()).removeView(cb);
					
					for (AGSpotEventListener listener : cb.listeners)
						listener.onAdRemovedFromSuperView();
				}
				
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		@Override
		public void onAdExpand(MraidView view)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onAdExpand: callback is null");
				return;
			}
			try
			{
				AGSpotView cb = callBack.get();				
				// Auto-update is paused while the ad is expanded, resized or playing full-screen
				// video, and resumed only on collapse or at video stop. A resize is never followed
				// by a resume here.
				cb.stopAutoupdate();
				for (AGSpotEventListener listener : cb.listeners) listener.onAdExpand(cb);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		@Override
		public void onAdCloseExpanded(MraidView view)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onAdCloseExpanded: callback is null");
				return;
			}
			try
			{
				AGSpotView cb = callBack.get();				
				cb.resumeAutoupdate();
				for (AGSpotEventListener listener : cb.listeners) listener.onAdCloseExpanded(cb);
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		@Override
		public void onAdResize(MraidView view)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onAdResize: callback is null");
				return;
			}
			try
			{
				AGSpotView cb = callBack.get();				
				cb.stopAutoupdate();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}

		}
		
		@Override
		public void onAdVideoFullScreenStart(MraidView view)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onAdVideoFullScreenStart: callback is null");
				return;
			}
			
			try
			{
				callBack.get().stopAutoupdate();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		
		@Override
		public void onAdVideoFullScreenStop(MraidView view)
		{
			if (callBack == null || callBack.get()==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onAdVideoFullScreenStop: callback is null");
				return;
			}
			try
			{
				callBack.get().resumeAutoupdate();
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}

		@Override
		public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback customViewCallback)
		{
			if (callBack == null || callBack.get()==null || callBack.get().listeners==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onShowCustomView: callback is null");
				return false;
			}
			
			boolean retVal = false;
			
			try
			{
				AGSpotView cb = callBack.get();

				// Every listener is called. The custom view counts as handled if any of them
				// returns true.
				for (AGSpotEventListener l : cb.listeners)
					if (l.onShowCustomView(view, customViewCallback))
						retVal = true;
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
			
			return retVal;
		}
		
		@Override
		public boolean onHideCustomView()
		{
			if (callBack == null || callBack.get()==null || callBack.get().listeners==null)
			{
				Log.e(LOG_TAG, "ERROR: Cannot handle onHideCustomView: callback is null");
				return false;
			}
			
			boolean hideCustomView = false;
			
			try
			{
				AGSpotView cb = callBack.get();

				for (AGSpotEventListener l : cb.listeners)
					if (l.onHideCustomView())
						hideCustomView = true;
			}
			catch (Exception e)
			{
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
			
			return hideCustomView;
		}
	}
}
