/*
 * Hosts MRAID ad markup in a WebView and connects it to the device. HTML passed to loadData is
 * rewritten and loaded: the viewport meta tag is removed and a zoom style added when a scale is
 * set, and any mraid.js script tag is inlined from a bundled asset. The page reaches native code
 * by navigating to mraid: URLs, which MraidViewClient intercepts and processMraidUrl dispatches by
 * host name. Native code answers by injecting javascript that calls
 * window.mraidview.fireChangeEvent or fireErrorEvent. The viewState field drives expand, resize
 * and close, which move the view into an overlay on the content FrameLayout and back. Sensor,
 * orientation, chrome-client and download helpers hold the view weakly, and pause, resume and
 * destroy are meant for the host Activity's lifecycle.
 */
package com.ralvatra.mraid.view;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.CalendarContract;
import android.provider.CalendarContract.Events;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.ralvatra.sdk.AGSessionManager;
import com.ralvatra.sdk.AGUtility;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.net.URISyntaxException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The context given to any constructor must be an Activity, because init casts getContext() to
 * Activity for MraidViewWebChromeClient, and applyOrientationProperties and
 * unlockScreenOrientation cast it again to request screen orientations.
 */
public class MraidView extends WebView {
	
	private final static String LOG_TAG = "MraidView";
  
	// MRAID view
	private MraidViewWebChromeClient mraidViewWebChromeClient;
	/**
	 * Starts as LOADING in init and becomes DEFAULT on the first finished page load. It then moves
	 * between DEFAULT, RESIZED, EXPANDED and HIDDEN as mraid commands arrive, and expand and
	 * resize are accepted only from DEFAULT or RESIZED.
	 */
	private ViewState viewState;
	/**
	 * Pixels per dip, used to convert every size exchanged with the page. At density 2.0 a
	 * requested 320 dip width becomes 640 px in resize, and a 640 px content view is reported back
	 * as 320.
	 */
	private float density;
	/**
	 * Pixel margins and size of the inline view, captured from its layout params in
	 * MraidViewClient.onPageFinished. closeExpanded restores exactly these values when the view
	 * leaves the overlay, so they reflect the geometry at the last finished page load.
	 */
	private int defaultTopMarginPix;
    private int defaultLeftMarginPix;
    private int defaultWidthPix;
    private int defaultHeightPix;
    
    // IDs
    private static final int PLACEHOLDER_ID = 100;
	/**
	 * Ids given to the placeholder and the overlay container that resize creates. closeExpanded
	 * finds the overlay again by calling findViewById(BACKGROUND_ID) on the root view.
	 */
	private static final int BACKGROUND_ID = 101;

	// Sensors
	private SensorManager sensorManager;
	private Sensor magneticFieldSensor;
	private Sensor accelerometerSensor;
	/**
	 * The magnetic listener is registered on both the magnetic field and accelerometer sensors,
	 * because the heading needs both readings. The accelerometer listener is registered separately
	 * and serves tilt only.
	 */
	private MagneticSensorListener magneticSensorListener;
	private AccelerometerSensorListener accelerometerSensorListener;
	/**
	 * Enabled in init when the device can detect orientation and left running across pause and
	 * resume; only destroy disables it.
	 */
	private OrientationEventListener orientationEventListener;
	/**
	 * Set whenever applyOrientationProperties requests a fixed orientation.
	 * unlockScreenOrientation checks it, so the Activity is returned to sensor orientation only
	 * after this view locked it.
	 */
	private boolean screenOrientationLocked = false;
	
	// Flags
	private boolean disallowParentInterceptTouchEvent = false;
	
	// Listener and Gesture detector
	private MraidViewListener listener;
	private GestureDetector gestureDetector;
	/**
	 * Lower-cased URL schemes that the listener may claim in shouldOverrideUrlLoading. destroy
	 * clears and nulls the set, which is why the register and lookup methods check for null.
	 */
	private HashSet<String> registeredProtocols = new HashSet<String>();
	
	// Placeholder
	private FrameLayout placeHolder;
	/**
	 * Index the view held in its original parent before resize moved it; closeExpanded re-inserts
	 * the view at this index.
	 */
	private int mIndex;
	
	/**
	 * Holds the picture URI between the confirmation dialog and the download thread that starts
	 * when the user taps Yes.
	 */
	private String storePictureUri;
	
	/**
	 * Names the page has activated, 'headingChange' or 'tiltChange'. pause unregisters the
	 * listeners without clearing this set, so resume can re-register the same sensors.
	 */
	private Set<String> activeSensors = new HashSet<String>(); 
	
	/**
	 * Zoom factor applied by loadData. When null, the markup's viewport tag is kept and no zoom
	 * style is added.
	 */
	private Float scale;

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public MraidView(Context context) {
		super(context);
		// Each constructor runs init after super, so the WebView exists before its settings,
		// clients and listeners are configured.
		init(context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attributes
	 */
	public MraidView(Context context, AttributeSet attributes) {
		super(context, attributes);
		init(context);
	}
	
	/**
	 * Constructor
	 * 
	 * @param context
	 * @param attributes
	 * @param defStyle
	 */
	public MraidView(Context context, AttributeSet attributes, int defStyle) {
		super(context, attributes, defStyle);
		init(context);
	}
	
	/**
	 * Sets the LOADING state, installs both clients, configures the web settings and creates the
	 * sensor and orientation listeners. The sensor listeners are only registered later on page
	 * request; the orientation listener is enabled here.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	private void init(Context context) {

	    // Initial state
	    viewState = ViewState.LOADING;
	    
	    // Screen density
	    density = AGUtility.getScreenDensity(getContext());

	    // WebViewClient
		super.setWebViewClient(new MraidViewClient(getContext(), this));
		// Kept in a field because closeExpanded and onBackPressed read its fullscreen flag to
		// dismiss a fullscreen custom view before anything else.
		mraidViewWebChromeClient = new MraidViewWebChromeClient((Activity) getContext(), this);
		super.setWebChromeClient(mraidViewWebChromeClient);
		
		// Browser settings
		try {
            // A failure in any setting is logged and the rest of init still runs, so scrolling and
            // sensors are set up either way.
            WebSettings webSettings = super.getSettings();
            webSettings.setJavaScriptEnabled(true);
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setAllowFileAccess(true);
            // Only above JELLY_BEAN are cross-origin and file-to-file access explicitly turned off
            // for pages loaded from file URLs, which is how loadData loads the ad.
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN) {
                webSettings.setAllowUniversalAccessFromFileURLs(false);
                webSettings.setAllowFileAccessFromFileURLs(false);
            }

            // Geolocation is enabled in the settings, but MraidViewWebChromeClient answers every
            // permission prompt with a denial.
            webSettings.setGeolocationEnabled(true);
            
            File extFiesDir = null;
            // The geolocation database path is set only when getExternalFilesDir returns a
            // directory; when external storage is unavailable that call returns null and the
            // default path is kept.
            if (context != null) {
                extFiesDir = context.getExternalFilesDir(null);
                if (extFiesDir != null && extFiesDir.getAbsolutePath() != null) {
                    String agDirPath = extFiesDir.getAbsolutePath() + File.separator + "RalvaTraAds";
                    webSettings.setGeolocationDatabasePath(agDirPath);
                }
            }
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error configuring mraid view: " + e.getMessage(), e);
		}
		
		// Hides and freezes the scroll bars; closeExpanded calls this again after restoring the
		// inline layout.
		disableScrolling();
		
		// The sensor service comes from the application context. getDefaultSensor returns null on
		// devices without that sensor.
		sensorManager = (SensorManager) context.getApplicationContext().getSystemService(Context.SENSOR_SERVICE);
		magneticFieldSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_MAGNETIC_FIELD);
		accelerometerSensor = sensorManager.getDefaultSensor(android.hardware.Sensor.TYPE_ACCELEROMETER);
		magneticSensorListener = new MagneticSensorListener(this);
		accelerometerSensorListener = new AccelerometerSensorListener(this);
		orientationEventListener = new AGOrientationEventListener(context, SensorManager.SENSOR_DELAY_NORMAL, this);
		// When the device cannot report orientation, the page receives no orientation events and
		// no screen-size updates from orientationChange.
		if (orientationEventListener.canDetectOrientation()) {
			orientationEventListener.enable();
		}
	}
	
	/**
	 * Order matters: loadData reads the scale to rewrite the markup, so it must be set first, and
	 * the listener is set before loading so load callbacks can reach it.
	 */
	public void setUpView(Float scale, MraidViewListener mraidListener, String html) {
	    setScale(scale);
	    setListener(mraidListener);
        loadData(html, "text/html", "utf-8");
	}
	
  /**
   * Refuses outside clients because MraidViewClient must stay installed to intercept mraid: URLs.
   * Code in this class calls super.setWebViewClient to get past this override.
   */
  @Override
	public void setWebViewClient(WebViewClient client) {
		Log.e(LOG_TAG, "WebViewClient may not be set in MraidView");
    }
	
	/**
	 * To be called on Pause of the Activity
	 */
	public void pause() {
		// Unregisters both sensor listeners but keeps activeSensors intact, so resume restores
		// exactly what the page had requested.
		deactivateMagneticSensor();
		deactivateAccelerometerSensor();
	}

	/**
	 * To be called on Resume of the Activity
	 */
	public void resume() {
		// Re-registers each sensor named in activeSensors. activateSensor adds the name again,
		// which the set ignores as a duplicate.
		for (String name : activeSensors) {
			activateSensor(name);
		}
	}
	
	/**
     * To be called on Destroy of the Activity
	 */
	public void destroy() {
		// Detaches both clients and drops listeners and sensor references before WebView.destroy,
		// so late callbacks find nothing to act on. about:blank replaces the ad page first.
		// Afterwards registerProtocol and deregisterProtocol do nothing because the protocol set
		// is null.
		super.setWebViewClient(null);
		super.setWebChromeClient(null);
		mraidViewWebChromeClient = null;
		listener = null;
		gestureDetector = null;
		if (registeredProtocols != null) {
		    registeredProtocols.clear();
		}
		registeredProtocols = null;
		placeHolder = null;
		deactivateMagneticSensor();
		magneticSensorListener = null;
		deactivateAccelerometerSensor();
		accelerometerSensorListener = null;
		if (orientationEventListener != null) {
		    orientationEventListener.disable();
		}
		orientationEventListener = null;
		sensorManager = null;
		magneticFieldSensor = null;
		accelerometerSensor = null;
		loadUrl("about:blank");
		super.destroy();
	}
	
	/**
	 * Alias for destroy; a destroyed WebView cannot be reused, so a new view is needed afterwards.
	 */
	@Deprecated
	public void resetView() {
		destroy();
	}
	
    /**
     * When the gesture detector consumes an event, the event is turned into ACTION_CANCEL before
     * the WebView handles it. Any exception is logged and the event still reaches the superclass.
     */
    @Override
	public boolean onTouchEvent(MotionEvent ev) {
		try {
			if (gestureDetector != null) {
				boolean eatTouch = gestureDetector.onTouchEvent(ev);
				if (eatTouch) {
					ev.setAction(MotionEvent.ACTION_CANCEL);
				}
			}
			// Applies the flag set by the page's setDisallowParentInterceptTouchEvent command on
			// every touch. If the view has no parent this throws and the catch logs it.
			getParent().requestDisallowInterceptTouchEvent(disallowParentInterceptTouchEvent);
			// Nudge the scroll position on touch down and restore it.
			if (ev.getAction() == MotionEvent.ACTION_DOWN) {
				int tmpScrollY = getScrollY();
				scrollTo(getScrollX(), getScrollY() + 1);
				scrollTo(getScrollX(), tmpScrollY);
	        }
	    } catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
        return super.onTouchEvent(ev);
	}

	/**
	 * To be called to disable scrolling.
	 */
	private void disableScrolling() {
		setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
		setScrollbarFadingEnabled(false);
		setHorizontalScrollBarEnabled(false);
		setVerticalScrollBarEnabled(false);
	}

	/*
	 * Gets the FrameLayout which contains the entire application.
	 */
	private FrameLayout getContentView() {
		// Looks up android.R.id.content from the root. If that is missing, the root itself is used
		// when it is a FrameLayout; otherwise the failed cast is swallowed and null is returned.
		FrameLayout contentView = (FrameLayout) getRootView().findViewById(android.R.id.content);
		if (contentView == null) {
			try {
				contentView = (FrameLayout) getRootView();
			} catch (Exception e) {
			}
		}
		return contentView;
	}
	
	@Override
    public void loadData(String data, String mimeType, String encoding)
    {
		if (data != null) {
			try {
		    	// Scale handling runs only when a scale was set. The mraid.js substitution below
		    	// runs for any non-null markup: a script tag whose src is exactly mraid.js, in
		    	// either quote style, becomes an inline script holding the bundled asset's text.
		    	if (scale != null) {
		    	    // Replaces any meta tag whose name attribute is viewport, quoted either way
		    	    // and with any other attributes before or after it, with an HTML comment.
		    	    data = data.replaceAll("<meta((\\s+\\w+(\\s*=\\s*(?:\"([^>]*?)\"|'[^>]*?'|[^'\">\\s]+))?)*(\\s*name(\\s*=\\s*(\"viewport\"|'viewport'))){1}(\\s+\\w+(\\s*=\\s*(?:\"([^>]*?)\"|'[^>]*?'|[^'\">\\s]+))?)*\\s*)/?>", "<!-- Removed meta tag name viewport to be able to scale the ad -->");
		    	    // The zoom style goes in front of </head> when the markup has one and is
		    	    // otherwise prepended. A scale of 1.5 yields body{zoom:1.5;}, and replaceAll
		    	    // inserts it before every </head> it finds.
		    	    if (data.contains("</head>")) {
		    	        data = data.replaceAll("</head>", "<style type=\"text/css\">body{zoom:" + scale + ";}</style></head>");
		    	    } else {
		    	        data = "<style type=\"text/css\">body{zoom:" + scale + ";}</style>" + data;
		    	    }
		    	}
				// replace a mraid.js script tag with the bundled mraid.js
				data = data.replaceAll("<script((\\s+\\w+(\\s*=\\s*(?:\"([^>]*?)\"|'[^>]*?'|[^'\">\\s]+))?)*(\\s*src(\\s*=\\s*(\"mraid.js\"|'mraid.js'))){1}(\\s+\\w+(\\s*=\\s*(?:\"([^>]*?)\"|'[^>]*?'|[^'\">\\s]+))?)*\\s*)/?></script>", "<script type=\"text/javascript\">" + AGUtility.getFileContentsFromJar("/ag_assets/mraid.js", getClass()) + "</script>");
			} catch (Exception e) {
			    Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
		// mimeType and encoding pass through unchanged, and no history URL is given.
		super.loadDataWithBaseURL("file:///", data, mimeType, encoding, null);
    }
	
	/**
	 * Safely executes the given javascript
	 * 
	 * @param str
	 */
	public void evaluateJavaScriptFromString(String str) {
		// Runs the script through a javascript: URL wrapped in try/catch, so a script error stays
		// inside the page. Null input is ignored. Every message this class sends to the page goes
		// through here.
		if (str != null) {
			try {
				loadUrl("javascript: try{" + str + "} catch(e){};");
			} catch (Exception e) {
			    Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
			}
		}
	}
	
	/**
	 * Parses and process the given MRAID url
	 * 
	 * @param view
	 * @param url
	 */
	private void processMraidUrl(WebView view, String url) {
		
        URI uri = null;
        try {
            uri = new URI(url);
        } catch (URISyntaxException e) {
        	Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }

        // An unparsable URL reports an error and still calls nativeCallComplete, just as the
        // normal path does at the end.
        if (uri == null) {
        	evaluateJavaScriptFromString("window.mraidview.fireErrorEvent('Error parsing command', '');mraidview.nativeCallComplete();");
            return;
        }

        final String command = uri.getHost();
        final Map<String, String> params = AGUtility.parseQuery(uri.getQuery());

        // Commands are matched ignoring case. An unknown command does nothing and still completes
        // the call.
        if (command.equalsIgnoreCase("open")) {
            mraidOpen(params.get("url"));
        } else if (command.equalsIgnoreCase("openPDF")) {
        	mraidOpenPDF(params.get("ag_url"));
        } else if (command.equalsIgnoreCase("expand")) {
            mraidExpand(params);
        } else if (command.equalsIgnoreCase("close")) {
            mraidClose();
        } else if (command.equalsIgnoreCase("resize")) {
            mraidResize(params);
        } else if (command.equalsIgnoreCase("setOrientationProperties")) {
            // Malformed orientationProperties JSON is dropped silently.
            try {
				applyOrientationProperties(new JSONObject(params.get("orientationProperties")));
			} catch (JSONException e) {
			}
        } else if (command.equalsIgnoreCase("storePicture")) {
            mraidStorePicture(params.get("uri"));
        } else if (command.equalsIgnoreCase("createCalendarEvent")) {
            // Errors while building the calendar event are dropped here; mraidCreateCalendarEvent
            // also logs its own.
            try {
				mraidCreateCalendarEvent(new JSONObject(params.get("parameters")));
			} catch (Exception e) {
			}
        } else if (command.equalsIgnoreCase("playVideo")) {
            mraidPlayVideo(params.get("uri"));
        } else if (command.equalsIgnoreCase("setDisallowParentInterceptTouchEvent")) {
			// Boolean.valueOf is true only for 'true' in any case, so a missing or other value
			// gives false.
			disallowParentInterceptTouchEvent = Boolean.valueOf(params.get("value"));
		} else if (command.equalsIgnoreCase("activateSensor")) {
			activateSensor(params.get("name"));
		} else if (command.equalsIgnoreCase("deactivateSensor")) {
			deactivateSensor(params.get("name"));
		}
    	// Sent after every dispatched command, including those that returned early after firing an
    	// error event.
    	evaluateJavaScriptFromString("mraidview.nativeCallComplete();");
    }
	
	/**
	 * Only 'headingChange' and 'tiltChange' are recognised; other names, including null, do
	 * nothing. The stored name lets resume re-register the sensor.
	 */
	private void activateSensor(String name) {
		try {
	        if (name != null && name.equals("headingChange")) {
	        	activeSensors.add(name);
				activateMagneticSensor();
	        } else if (name != null && name.equals("tiltChange")) {
	        	activeSensors.add(name);
	        	activateAccelerometerSensor();
	        }
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Deactivating 'headingChange' unregisters the magnetic listener from both sensors it uses.
	 * The tilt listener is separate, so either can be turned off without the other.
	 */
	private void deactivateSensor(String name) {
		try {
	        if (name != null && name.equals("headingChange")) {
	        	activeSensors.remove(name);
				deactivateMagneticSensor();
	        } else if (name != null && name.equals("tiltChange")) {
	        	activeSensors.remove(name);
				deactivateAccelerometerSensor();
	        }
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * Implements mraid.open(URL)
	 * 
	 * @param url
	 */
	private void mraidOpen(String url) {
		
		// Opens the URL in the SDK's Browser activity. Besides mraid open commands, every link not
		// taken by the tel, mailto, mraid or registered-protocol paths also ends up here.
		getContext().startActivity(
			new Intent(getContext(), Browser.class)
				.putExtra("extra_url", url)
				.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
	}
	
	/**
	 * Opens the pdf file.
	 * 
	 * @param url
	 */
	private void mraidOpenPDF(String url) {

		// Tries three routes in order. If the reader package named below can handle the URL
		// directly, it gets it. Otherwise, if any app views local application/pdf data, the file
		// is downloaded in the background and opened from storage. Failing that, any activity that
		// resolves a plain VIEW of the URL is used.
		try {
			
			// Check if PDF Reader by Adobe is available
			Uri path = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(path);
			List<ResolveInfo> resolved = getContext().getPackageManager().queryIntentActivities(intent, 0);
			if (resolved != null && resolved.size() > 0) {
				for (ResolveInfo rInfo : resolved) {
					if ("com.adobe.reader".equals(rInfo.activityInfo.packageName)) {
						getContext().startActivity(intent);
						return;
					}
				}
			}
			
			// Check if some pdf view app is available
			Uri fakePath = Uri.parse("file://");
			Intent fakeIntent = new Intent(Intent.ACTION_VIEW);
			fakeIntent.setDataAndType(fakePath,"application/pdf");
			List<ResolveInfo> fakeResolved = getContext().getPackageManager().queryIntentActivities(fakeIntent, 0);
			if (fakeResolved != null && fakeResolved.size() > 0) {
				try {
					// The download runs on a new thread, and mraidStorePdfDownloadComplete is
					// called from that thread with the result.
					new Thread(new MraidStorePdfRunable(url, getContext(), this)).start();
					return;
				} catch (Exception e) {
				    Log.d(LOG_TAG, "Error: " + e.getMessage(), e);
				}
			}
			// Reached when no PDF viewer exists or the thread could not start; falls back to any
			// handler of the original URL, or just logs.
			if (resolved != null && resolved.size() > 0) {
				getContext().startActivity(intent);
			} else {
			    Log.d(LOG_TAG, "Cannot open PDF");
			}
			
		} catch (Exception e) {
		    Log.d(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
    /**
     * This is called when download is done.
     * 
     * @param filePath
     */
	private void mraidStorePdfDownloadComplete(boolean success, String filePath) {
		// Called on the download thread. Opens the saved file with a pdf VIEW intent only when the
		// download succeeded, the file exists and some app resolves the intent; every other case
		// just logs.
		if (success && filePath != null) {
			File f = new File(filePath);
			if (f != null && f.exists()) {
				Uri path = Uri.parse("file://" + filePath);
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(path,"application/pdf");
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				List<ResolveInfo> resolved = getContext().getPackageManager().queryIntentActivities(intent, 0);
				if (resolved != null && resolved.size() > 0) {
					getContext().startActivity(intent);
					return;
				}
			}
		}
		Log.e(LOG_TAG, "Cannot open PDF from path: " + filePath);
	}

	/**
	 * Implements mraid.expand(URL)
	 * 
	 * @param params
	 */
	private void mraidExpand(Map<String, String> params) {

		// LOADING, EXPANDED and HIDDEN are refused with an error event that names the expand
		// action.
		if (viewState != ViewState.DEFAULT && viewState != ViewState.RESIZED) {
			evaluateJavaScriptFromString("window.mraidview.fireErrorEvent('Cannot expand an ad that is not in the default or resized state.', 'expand')");
			return;
		}

		// From RESIZED, the existing overlay is first undone through mraidClose, so the expand
		// builds its overlay from the inline layout.
		if (viewState != ViewState.DEFAULT) {
			mraidClose();
		}
		
		// The listener hears onAdExpand before the properties are parsed, so it is notified even
		// when the expand then fails for missing properties.
		if (listener != null) {
			listener.onAdExpand(this);
		}
		
		JSONObject properties = null;
		try {
			properties = new JSONObject(params.get("expandProperties"));
		} catch (JSONException e) {
		}
		// JSON that cannot be parsed leaves properties null and produces the missing-properties
		// error.
		if (properties == null) {
			evaluateJavaScriptFromString("window.mraidview.fireErrorEvent('Missing expandProperties', 'expand')");
			return;
		}
		
		try {
			// The parameter is a JSON object that nests its own expandProperties and
			// orientationProperties objects. Missing width or height read as 0, and expand always
			// places the view at offset 0,0.
			int contetnViewWidth = properties.optJSONObject("expandProperties").optInt("width");
			int contetnViewHeight = properties.optJSONObject("expandProperties").optInt("height");
			resize(contetnViewWidth, contetnViewHeight, 0, 0);
			// The state event goes out before viewState changes. Orientation properties are
			// applied only after the state becomes EXPANDED, because applyOrientationProperties
			// ignores every other state.
			evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({state:'expanded'});");
			viewState = ViewState.EXPANDED;
			applyOrientationProperties(properties.optJSONObject("orientationProperties"));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}

	/**
	 * Implements mraid.resize(URL)
	 * 
	 * @param params
	 */
	private void mraidResize(Map<String, String> params) {

		// Same state rule as expand: only DEFAULT and RESIZED may resize, and a resize from
		// RESIZED first restores the inline layout.
		if (viewState != ViewState.DEFAULT && viewState != ViewState.RESIZED) {
			evaluateJavaScriptFromString("window.mraidview.fireErrorEvent('Cannot resize an ad that is not in the default or resized state.', 'resize')");
			return;
		}

		if (viewState != ViewState.DEFAULT) {
			mraidClose();
		}

		if (listener != null) {
			listener.onAdResize(this);
		}

		JSONObject properties = null;
		try {
			properties = new JSONObject(params.get("resizeProperties"));
		} catch (JSONException e) {
		}
		if (properties == null) {
			evaluateJavaScriptFromString("window.mraidview.fireErrorEvent('Missing resizeProperties', 'resize')");
			return;
		}

		try {
			// Sizes and offsets are in dips, and the limits are the content view's size converted
			// to dips.
			boolean allowOffscreen = properties.optBoolean("allowOffscreen");
			FrameLayout contentView = getContentView();
			int maxWidth = (int) (contentView.getWidth() / density);
			int maxHeight = (int) (contentView.getHeight() / density);
			int width = properties.optInt("width");
			int height = properties.optInt("height");
			int leftMargin = properties.optInt("offsetX");
			int topMargin = properties.optInt("offsetY");

			// Without allowOffscreen the box is pulled back on screen. With maxWidth 360, width
			// 300 and offsetX 100, 100+300 exceeds 360, so leftMargin becomes 60. If the width is
			// 360 or more the margin drops to 0 and the box still extends past the right edge.
			if (!allowOffscreen) {
				if (leftMargin < 0) {
				    leftMargin = 0;
				}
				if (topMargin < 0) {
				    topMargin = 0;
				}
				if (leftMargin + width > maxWidth) {
					if (maxWidth - width > 0) {
						leftMargin = maxWidth - width;
					} else {
						 leftMargin = 0;
					}
				}
				if (topMargin + height > maxHeight) {
					if (maxHeight - height > 0) {
						topMargin = maxHeight - height;
					} else {
						topMargin = 0;
					}
				}
			}

			// resize sends the currentPosition event with the clamped margins before the state
			// change event below.
			resize(width, height, leftMargin, topMargin);
			evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({state:'resized'});");
			viewState = ViewState.RESIZED;
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}
	
	/**
	 * Resize implementation
	 * 
	 * @param widthDip
	 * @param heightDip
	 * @param leftMargin
	 * @param topMargin
	 */
	private void resize(int widthDip, int heightDip, int leftMargin, int topMargin) {
	    // Moves this view out of its parent into a new container added to the content view and
	    // filling it. A placeholder of the old size takes the old index so the surrounding layout
	    // keeps its shape. closeExpanded reverses each step.
	    try {
            FrameLayout contentView = getContentView();
            ViewGroup parent=(ViewGroup)this.getParent();

            // Dips become pixels by multiplying by density and truncating. At density 1.5, 300 dip
            // becomes 450 px and a 15 dip offset becomes 22 px.
            FrameLayout.LayoutParams fl = new FrameLayout.LayoutParams((int) (widthDip * density), (int) (heightDip * density));
            fl.topMargin = (int) (topMargin * density);
            fl.leftMargin = (int) (leftMargin * density);

            //reparent
            int i, count;
            // Finds this view's index in its parent; if the view is not found, i ends at the child
            // count.
            for (i = 0, count = parent.getChildCount(); i < count; ++i) {
                final View child = parent.getChildAt(i);
                if (child == this) {
                    break;
                }
            }

            mIndex = i;

            // The placeholder is created once and reused for later resizes.
            if (placeHolder == null) {
                placeHolder = new FrameLayout(getContext());
            }
            placeHolder.setId(PLACEHOLDER_ID);

            // The placeholder copies the view's current pixel size, so it is built before the view
            // is removed.
            ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(this.getWidth(),this.getHeight());
            parent.addView(placeHolder, i, lp);

            //remove view from current parent
            parent.removeView(this);

            //create BackGround view
            FrameLayout backGround = new FrameLayout(getContext());
            FrameLayout.LayoutParams bgfl = new FrameLayout.LayoutParams(
                LayoutParams.FILL_PARENT,LayoutParams.FILL_PARENT);
            backGround.setId(BACKGROUND_ID);
            backGround.setPadding(0, 0, 0, 0);
            // Inside the container the view gets the requested pixel size and margins.
            backGround.addView(this, fl);

            //add our view to the top of BackGround
            contentView.addView(backGround, bgfl);

            // Reports the requested dip values, not the truncated pixel values.
            evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({currentPosition:{x:"
                + leftMargin + ",y:" + topMargin + ",width:" + widthDip + ",height:" + heightDip + "}});");
	    } catch (Exception e) {
	        Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}
	
	/**
	 * Apply the orientation properties 
	 * 
	 * @param orientationProperties
	 */
    private void applyOrientationProperties(JSONObject orientationProperties) {
		// Acts only when EXPANDED. 'landscape' or 'portrait' lock the Activity to that
		// orientation. 'none' locks to the current configuration orientation when
		// allowOrientationChange is false and unlocks otherwise. Any other value, including the
		// empty string optString returns for a missing key, leaves the orientation unchanged.
		if(viewState == ViewState.EXPANDED) {
            String forceOrientation = orientationProperties.optString("forceOrientation");
            boolean allowOrientaionChange = orientationProperties.optBoolean("allowOrientationChange");
            try {
            	Activity a = (Activity) getContext();
            	// Read before any request is made, so it reflects the orientation at the time of
            	// the call.
            	int defaultScreenOrientation = getResources().getConfiguration().orientation;
	    		if ("landscape".equalsIgnoreCase(forceOrientation)) {
	    			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
	    			screenOrientationLocked = true;
	    		}
	    		if ("portrait".equalsIgnoreCase(forceOrientation)) {
	    			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	    			screenOrientationLocked = true;
	    		}
	            if ("none".equalsIgnoreCase(forceOrientation) || forceOrientation == null) {
            		if(!allowOrientaionChange && defaultScreenOrientation == Configuration.ORIENTATION_PORTRAIT) {
            			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            			screenOrientationLocked = true;
            		} else if(!allowOrientaionChange && defaultScreenOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            			a.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            			screenOrientationLocked = true;
            		} else {
            			unlockScreenOrientation();
            		}
	            }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            }
		}
	}

	/**
	 * Unlocks the screen orientation, if previously done.
	 */
	private void unlockScreenOrientation() {
		// Hands orientation back to the sensor and clears the flag; does nothing when this view
		// holds no lock.
		if (screenOrientationLocked) {
			try {
			    ((Activity) getContext()).setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
			    screenOrientationLocked = false;
			} catch (Exception e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            }
		}
	}
	
	/**
	 * Implements mraid.close()
	 * 
	 */
	private void mraidClose() {
		// From DEFAULT, close hides the view. From RESIZED or EXPANDED it restores the inline
		// layout. In LOADING or HIDDEN, closeExpanded runs but its state check limits it to
		// dismissing a fullscreen video.
		if (viewState == ViewState.DEFAULT) {
			mraidHide();
		} else {
			closeExpanded();
		}
	}
	
	/**
	 * Hides the view (mraid.close() on DEFAULT state)
	 * 
	 */
	private void mraidHide() {
		// The view stays in the layout but becomes INVISIBLE. From the HIDDEN state that follows,
		// expand and resize are refused.
		setVisibility(View.INVISIBLE);
		evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({state:'hidden'});");
		viewState = ViewState.HIDDEN;
		if (listener != null) {
			listener.onAdHide(this);
		}
	}

	/**
	 * Called before reload of a webview (close was called before)
	 */
	public void closeForReload() {
		// Restores the inline layout when resized or expanded, without the hide that mraidClose
		// performs in DEFAULT.
		closeExpanded();
	}

	/**
	 * Closes the expanded/resized view (mraid.close() on EXPANDED/RESIZED
	 * state)
	 */
	private void closeExpanded() {
	    // Dismisses any fullscreen video first. Then, only for RESIZED or EXPANDED, it undoes
	    // resize: takes the view out of the overlay, drops the overlay, restores the saved size
	    // and margins, and puts the view back at mIndex in the placeholder's parent, in place of
	    // the placeholder.
	    try {

            if (mraidViewWebChromeClient != null && mraidViewWebChromeClient.fullscreen) {
                mraidViewWebChromeClient.onHideCustomView();
            }

            if (viewState == ViewState.RESIZED || viewState == ViewState.EXPANDED) {
                FrameLayout contentView = getContentView();
    
                // get background view
                FrameLayout background = (FrameLayout) getRootView().findViewById(BACKGROUND_ID);
                
                // get placeholder
                ViewGroup parent = (ViewGroup) placeHolder.getParent();

                //remove our view from BackGound view
                background.removeView(this);

                // remove background
                contentView.removeView(background);

                ViewGroup.LayoutParams lp = getLayoutParams();
                // Both variables refer to the same params object. It is still the FrameLayout
                // params set by resize, so the MarginLayoutParams cast holds.
                ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) getLayoutParams();
                lp.height = defaultHeightPix;
                lp.width = defaultWidthPix;
                lpt.topMargin = defaultTopMarginPix;
                lpt.leftMargin = defaultLeftMarginPix;
                setVisibility(View.VISIBLE);
                requestLayout();

                // addView reuses the restored params already on the view. If the placeholder has
                // no parent, the view stays detached.
                if (parent != null) {
                    parent.addView(this, mIndex);
                    parent.removeView(placeHolder);
                    parent.invalidate();
                }
                
                unlockScreenOrientation();
        
                // The default geometry is converted back to dips; a 640 px width at density 2.0 is
                // reported as 320.
                evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({currentPosition:{x:"
                	+ (int) (defaultLeftMarginPix / density) + ",y:" + (int) (defaultTopMarginPix / density) + ",width:" 
                	+ (int) (defaultWidthPix / density) + ",height:" + (int) (defaultHeightPix / density) 
                	+ "},state:'default'});");
    
                // The state changes after the event is sent, and the listener is told last.
                viewState = ViewState.DEFAULT;
                if (listener != null) {
                    listener.onAdCloseExpanded(this);
                }

                disableScrolling();
            }
        } catch (Exception e) {
            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}
	
	/**
	 * To be called on orientation change
	 * 
	 */
	final void orientationChange() {
		// Called from AGOrientationEventListener shortly after the configuration orientation
		// changes. Sends the screen size and the content view size in dips, and stretches an
		// EXPANDED view to fill the content view.
		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
			// Without a window manager the metrics keep their zero defaults and a 0 by 0 screen
			// size is sent.
			if (wm != null && wm.getDefaultDisplay() != null) {
			    wm.getDefaultDisplay().getMetrics(metrics);
			}
			FrameLayout contentView = getContentView();
			if (contentView != null) {
				evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({screenSize:{width:" 
					+ (int) (metrics.widthPixels / density) + ",height:" + (int) (metrics.heightPixels / density)
					+ "},expandProperties:{width:" + (int) (contentView.getWidth() / density) + ",height:" 
					+ (int) (contentView.getHeight() / density) + "}});");
				// Only the expanded view is stretched; a resized view keeps its requested size
				// after rotation.
				if (viewState == ViewState.EXPANDED) {
					ViewGroup.LayoutParams lp = getLayoutParams();
					lp.height = contentView.getHeight();
					lp.width = contentView.getWidth();
					setLayoutParams(lp);
					requestLayout();
					evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({currentPosition:{width:" 
						+ (int) (lp.width / density) + ",height:" + (int) (lp.height / density) + "}});");
				}
			}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}
	
    /**
     * To be called on storePicture()
     * 
     * @param uri
     */
	private void mraidStorePicture(String uri) {
		// The user is asked first. The URI is stored in a field because the Yes handler runs later
		// and starts the download from it. Choosing No does nothing, and nothing is sent to the
		// page.
		storePictureUri = uri;
		try {
			new AlertDialog.Builder(getContext())
			.setTitle("Save file")
			.setMessage("Are you sure you want to save the file?")
			.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
	
				@Override
				public void onClick(DialogInterface dialog, int which) {
					mraidStorePictureDownloadStart();
				}
			})
			.setNegativeButton("No", null)
			.show();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}
	
	/**
	 * Downloads the picture and store it
	 */
	private void mraidStorePictureDownloadStart() {
		// The download and the media store insertion run on a new thread, and the result comes
		// back through mraidStorePictureDownloadComplete.
		try {
			new Thread(new MraidStorePictureRunable(storePictureUri, getContext(), this)).start();
		} catch (Exception e) {
		    Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
    /**
     * To be called when the download is done
     * 
     * @param success
     */
	private void mraidStorePictureDownloadComplete(final boolean success) {
		// Called on the download thread, so the result dialog is posted to the main looper, where
		// Android requires dialogs to be shown.
		try {
			
			class MraidStorePictureAlertDialogRunnable implements Runnable {

				boolean mraidStorePictureDownloadSuccess = false;
				
				public MraidStorePictureAlertDialogRunnable(boolean mraidStorePictureDownloadSuccess) {
					this.mraidStorePictureDownloadSuccess = mraidStorePictureDownloadSuccess;
				}
				
				@Override
				public void run() {
					if (mraidStorePictureDownloadSuccess) {
						new AlertDialog.Builder(getContext())
						.setTitle("File saved")
						.setMessage("The file has been saved")
						.setNeutralButton("OK", null)
						.show();
					} else {
						new AlertDialog.Builder(getContext())
						.setTitle("Error")
						.setMessage("The file has not been saved")
						.setNeutralButton("OK", null)
						.show();
					}
				}
			}
			
			// post on the main thread to show the dialog
			new Handler(Looper.getMainLooper()).post(new MraidStorePictureAlertDialogRunnable(success));
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        }
	}
	
	/**
	 * Creates an Event in the device's calendar
	 * 
	 * @param parameters
	 */
	private void mraidCreateCalendarEvent(JSONObject parameters) throws Exception {
		// Builds an ACTION_EDIT intent so the calendar app shows the event for the user to
		// confirm, rather than inserting it directly. description fills the title, summary fills
		// the description and location fills the event location.
		try {
			// Mraid specs
			/*
			 * id: A string representation of the event ID. If specified, it is an idempotent event. If not specified, it is a nonidempotent event,
			 * and the MRAID implementation will generate the ID from other inserted parameters.
			 * description: A string description of the event.
			 * location: A address for the event.
			 * summary: A string summary of the event.
			 * start: A String in RFC3339 format that represents the start date/time of the event.
			 * end: A String in RFC3339 format that represents the end date/time of the event.
			 * status: An enumeration of tentative, confirmed, or cancelled.
			 * transparency: An enumeration of opaque or transparent.
			 * recurrence: An RRULE which describes event repetition that can contain the following fields (each with a string value):
			 * 		frequency - Required. An enumeration of daily, weekly, monthly, or yearly.
			 * 		repeat_interval - Optional. How often to repeat.
			 * 		repeat_until - Optional. When to stop repeating. Instance of ad_repeat_until_obj.
			 * reminder: An enumeration of minutes, hours, or days.
			 */
			Intent intent = new Intent(Intent.ACTION_EDIT);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setType("vnd.android.cursor.item/event");
			// An id is always sent; when the page gives none, a random UUID is used.
			intent.putExtra("id", parameters.has("id") ? parameters.optString("id") : UUID.randomUUID().toString());
			if (parameters.has("description")) 	intent.putExtra(Events.TITLE, parameters.optString("description"));
			if (parameters.has("location"))		intent.putExtra(Events.EVENT_LOCATION, parameters.optString("location"));
			if (parameters.has("summary"))		intent.putExtra(Events.DESCRIPTION, parameters.optString("summary"));
			if (parameters.has("start")) {
				// Removes the colon from a trailing numeric offset so the Z pattern can parse it;
				// a trailing '+05:30' becomes '+0530'. If parsing fails, the catch logs it and no
				// calendar screen opens.
				Date startDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(parameters.optString("start").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
				Calendar beginTime = Calendar.getInstance();
				beginTime.setTime(startDate);
				intent.putExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, beginTime.getTimeInMillis());
			}
			if (parameters.has("end")) {
				Date endDate = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ", Locale.US).parse(parameters.optString("end").replaceFirst("([+-]\\d\\d):(\\d\\d)$", "$1$2"));
				Calendar endTime = Calendar.getInstance();
				endTime.setTime(endDate);
				intent.putExtra(CalendarContract.EXTRA_EVENT_END_TIME, endTime.getTimeInMillis());
			}
			// status takes precedence, and transparency is read only when status is absent.
			// pending or tentative map to tentative, confirmed to busy and cancelled to free;
			// unknown values set nothing.
			if (parameters.has("status")) {
				String s = parameters.optString("status");
				if (s.equalsIgnoreCase("pending") || s.equalsIgnoreCase("tentative")) {
					intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_TENTATIVE);
				} else if (s.equalsIgnoreCase("confirmed")) {
					intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
				} else if (s.equalsIgnoreCase("cancelled")) {
					intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
				}
			} else if (parameters.has("transparency")) {
				String t = parameters.optString("transparency");
				if (t.equalsIgnoreCase("transparent"))	intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_FREE);
		        if (t.equalsIgnoreCase("opaque"))	intent.putExtra(Events.AVAILABILITY, Events.AVAILABILITY_BUSY);
			}
			if (parameters.has("recurrence")) {
				JSONObject recurrence = parameters.optJSONObject("recurrence");
			}
			if (parameters.has("reminder")) {
			}
			getContext().startActivity(intent);
		} catch (Exception e) {
		    Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	/**
	 * To be called on playVideo()
	 * 
	 * @param uri
	 */
	private void mraidPlayVideo(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setDataAndType(Uri.parse(uri), "video/*");
        intent.putExtra(android.content.Intent.EXTRA_TITLE, "Title");
        getContext().startActivity(intent);
	}
	
	private void activateMagneticSensor() {
		try {
	    	if (sensorManager != null) {
		    	// The same listener is registered for both sensors because the heading needs
		    	// gravity and geomagnetic readings together. unregisterListener in
		    	// deactivateMagneticSensor removes both registrations at once.
		    	sensorManager.registerListener(magneticSensorListener, magneticFieldSensor, SensorManager.SENSOR_DELAY_NORMAL);
		    	sensorManager.registerListener(magneticSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    	}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	private void deactivateMagneticSensor() {
		try {
	    	if (sensorManager != null) {
				sensorManager.unregisterListener(magneticSensorListener);
	    	}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	private void activateAccelerometerSensor() {
		try {
	    	if (sensorManager != null) {
					// Tilt needs only the accelerometer, through its own listener.
					sensorManager.registerListener(accelerometerSensorListener, accelerometerSensor, SensorManager.SENSOR_DELAY_NORMAL);
	    	}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
	
	private void deactivateAccelerometerSensor() {
		try {
	    	if (sensorManager != null) {
				sensorManager.unregisterListener(accelerometerSensorListener);
	    	}
		} catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		}
	}
    
  /**
   * Back goes to onBackPressed and its result is returned as is. An unhandled Back therefore
   * reports false and is not passed to the WebView's own key handling.
   */
  @Override
  public boolean onKeyDown(int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_BACK) {
      return onBackPressed();
    } else {
      return super.onKeyDown(keyCode, event);
    }
  }
    
  /**
   * Dismisses a fullscreen video first. Otherwise, only when EXPANDED, the page's mraid.close() is
   * run so the page drives the close. In DEFAULT, RESIZED and other states Back is left unhandled.
   */
  public boolean onBackPressed() {
      boolean handled = false;
      if (mraidViewWebChromeClient != null && mraidViewWebChromeClient.fullscreen) {
          mraidViewWebChromeClient.onHideCustomView();
          handled = true;
      } else if (viewState == ViewState.EXPANDED) {
          evaluateJavaScriptFromString("mraid.close();");
          handled = true;
      }
      return handled;
  }

	private void onAdVideoFullScreenStart() {
		if (listener != null) {
			listener.onAdVideoFullScreenStart(this);
		}
	}

	private void onAdVideoFullScreenStop() {
		if (listener != null) {
			listener.onAdVideoFullScreenStop(this);
		}
	}
	
	// Static inner class to avoid memory leaks
	private static class MraidViewClient extends WebViewClient {
		private static final String LOG_TAG = "MraidViewClient";
		
		/**
		 * Both references are weak so the client keeps neither the view nor the Activity alive;
		 * the page callbacks check them before use.
		 */
		private WeakReference<Context> context;
	    private WeakReference<MraidView> callBack;

	    public MraidViewClient(Context context, MraidView callBack) {
	        this.context = new WeakReference<Context>(context);
	        this.callBack = new WeakReference<MraidView>(callBack);
	    }
	    
		@Override
	    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
	        super.onReceivedError(view, errorCode, description, failingUrl);
	        Log.e(LOG_TAG, "onReceivedError: errorCode: " + errorCode + " description: " + description + " failingUrl: " + failingUrl);
	    }
		
		@Override
		public void onPageFinished(WebView view, String url) {
			super.onPageFinished(view, url);
			// Runs on each finished load. Records the inline default geometry, moves LOADING to
			// DEFAULT, and sends the page its capabilities, screen size, default position, maximum
			// expand size and state in one change event.
			if (callBack != null && (callBack.get() != null || context == null || context.get() == null)) {
				try {
					MraidView cb = callBack.get();
					Context c = context.get();
					android.view.ViewGroup.MarginLayoutParams lpt = (ViewGroup.MarginLayoutParams) cb.getLayoutParams();
			        FrameLayout contentView = cb.getContentView();
			        
			        DisplayMetrics metrics = new DisplayMetrics();
					WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
					wm.getDefaultDisplay().getMetrics(metrics);

					// Check for available attributes
					boolean supportsSms = false;
					boolean supportsTel = false;
				    boolean supportsCal = true;
					boolean supportsPic = true;
					boolean supportsVid = false;
					// calendar and storePicture are always reported as supported. sms and tel
					// follow the telephony feature, and inlineVideo is true above GINGERBREAD_MR1.
					if (c.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
						supportsSms = true;
						supportsTel = true;
					}
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						supportsVid = true;
					}
					
					// Saved in pixels after the page has laid out; closeExpanded later restores
					// exactly these values.
					cb.defaultTopMarginPix = lpt.topMargin;
					cb.defaultLeftMarginPix = lpt.leftMargin;
					cb.defaultWidthPix = cb.getWidth();
					cb.defaultHeightPix = cb.getHeight();
					
					// Only LOADING advances, so a reload in any other state sends that state
					// unchanged.
					if (cb.viewState == ViewState.LOADING) {
			            cb.viewState = ViewState.DEFAULT;
					}

					try {
						cb.evaluateJavaScriptFromString(
							"if(window.mraidview!=null) window.mraidview.fireChangeEvent({"
							+ "supports:{"
							+ "sms:" + supportsSms + ","
							+ "tel:" + supportsTel + ","
							+ "calendar:" + supportsCal + ","
							+ "storePicture:" + supportsPic + ","
							+ "inlineVideo:" + supportsVid + "},"
							+ "screenSize:{"
							+ "width:" + (int) (metrics.widthPixels / cb.density) + ","
							+ "height:" + (int) (metrics.heightPixels / cb.density) + "},"
							+ "defaultPosition:{"
							+ "width:" + (int) (cb.defaultWidthPix / cb.density) + ","
							+ "height:" + (int) (cb.defaultHeightPix / cb.density) + ","
							+ "x:" + (int) (cb.defaultLeftMarginPix / cb.density) + ","
							+ "y:" + (int) (cb.defaultTopMarginPix / cb.density) + "},"
							+ "expandProperties:{"
							+ "width:" + (int) ((contentView != null ? (contentView.getWidth() / cb.density) : 0)) + ","
							+ "height:" + (int) ((contentView != null ? (contentView.getHeight() /cb.density) : 0)) + "},"
							+ "state:'" + cb.viewState.toString().toLowerCase(Locale.US) + "'"
							+ "});");
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		            }
				} catch (Exception e) {
					Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
	            }
			} else {
				Log.e(LOG_TAG, "ERROR: cannot handle WebViewClient onPageFinished: " 
	                    + "context is null");
			}
		}
		
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {

			// Always returns true, so the WebView never navigates by itself. tel opens the dialer,
			// mailto opens a VIEW intent, and mraid goes to processMraidUrl. Any other URL is
			// offered to the listener only when its scheme is registered, otherwise it opens in
			// Browser.
			if (callBack != null && (callBack.get() != null || context == null || context.get() == null)) {
				if (url == null) {
					Log.e(LOG_TAG, "ERROR: cannot handle WebViewClient shouldOverrideUrlLoading: " 
	                    + "url is null");
				} else {
					try {
						MraidView cb = callBack.get();
						Context c = context.get();
						
						// Schemes are tested on a lower-cased copy, but the original URL is passed
						// on so paths and queries keep their case.
						String urlLc = url.toLowerCase(Locale.US);
	
						if (urlLc.startsWith("tel:")) {
							Intent intent = new Intent(Intent.ACTION_DIAL, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							c.startActivity(intent);
						} else if (urlLc.startsWith("mailto:")) {
							Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
							c.startActivity(intent);
						} else if (urlLc.startsWith("mraid:")) {
							cb.processMraidUrl(view, url);
						} else {
							// If the listener returns false for a registered scheme, the URL still
							// opens in Browser.
							if (cb.listener != null 
									&& cb.isRegisteredProtocol(Uri.parse(url).getScheme()) 
									&& cb.listener.shouldOverrideUrlLoading(view, url)) {
							} else {
								cb.mraidOpen(url);
							}
						}
					} catch (Exception e) {
						Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		            }
				}
			} else {
				Log.e(LOG_TAG, "ERROR: cannot handle WebViewClient shouldOverrideUrlLoading: " 
	                    + "context is null");
			}
			return true;
		}
    }
	
	/**
	 * Shows fullscreen custom views, such as HTML5 video, in a black touch-absorbing holder over
	 * the Activity's decor view. It also reports page completion at 100% progress and denies
	 * geolocation.
	 */
	public static class MraidViewWebChromeClient extends WebChromeClient {
    	/**
    	 * Match-parent params shared by the holder and the custom view placed inside it.
    	 */
    	private static final FrameLayout.LayoutParams COVER_SCREEN_PARAMS = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);

		private View customView;
        private FrameLayout fullscreenContainer;
        private CustomViewCallback customViewCallback;
        /**
         * Read by MraidView.closeExpanded and onBackPressed to dismiss the custom view first; it
         * changes only through setFullscreen.
         */
        private boolean fullscreen = false;
    	protected WeakReference<Activity> activity;
    	private WeakReference<MraidView> mraidView;

    	public MraidViewWebChromeClient(Activity activity, MraidView mraidView) {
    		this.activity = new WeakReference<Activity>(activity);
    		this.mraidView = new WeakReference<MraidView>(mraidView);
    	}

    	@Override
    	public void onGeolocationPermissionsShowPrompt(String origin,
    			GeolocationPermissions.Callback callback) {
    		// Every geolocation request is denied and the answer is not retained.
    		callback.invoke(origin, false, false);
    	}

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            try {
                // The ad listener may take over: when it returns true, only the superclass handler
                // runs.
                boolean shouldSuperClass = false;
                if (mraidView != null && mraidView.get() != null) {
                	MraidViewListener listener = mraidView.get().getListener();
                    if (listener != null) {
                        shouldSuperClass = listener.onShowCustomView(view, callback);
                    }
                }
                
                if (shouldSuperClass) {
                    super.onShowCustomView(view, callback);
                    return;
                }
                // A second custom view while one is showing is refused by telling its callback
                // that it is hidden.
                if (customView != null) {
                    callback.onCustomViewHidden();
                    return;
                }
                // Without a live Activity nothing is shown and the stored state stays unchanged.
                if (activity != null && activity.get() != null) {
                    Activity a = activity.get();
                    fullscreenContainer = new FullScreenHolder(a);
                    fullscreenContainer.addView(view, COVER_SCREEN_PARAMS);
                    if (a.getWindow() != null) {
                        if (a.getWindow().getDecorView() != null) {
                            
                            FrameLayout decor = (FrameLayout) a.getWindow().getDecorView();
                            decor.addView(fullscreenContainer, COVER_SCREEN_PARAMS);
                        }
                    }

                    customView = view;
                    setFullscreen(true);
                    customViewCallback = callback;
            
                    if (mraidView != null && mraidView.get() != null) {
                    	mraidView.get().onAdVideoFullScreenStart();
                    }
                }

            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            }
            // The superclass handler also runs after the built-in handling, including when the
            // Activity was gone or an error was logged.
            super.onShowCustomView(view, callback);
        }

        @Override
        public void onHideCustomView() {
            try {
                // Mirrors onShowCustomView. When the listener returns true, only the superclass
                // handler runs. Otherwise the holder is removed, fullscreen is turned off, the
                // saved callback is told the view is hidden and the ad listener hears
                // onAdVideoFullScreenStop. With no custom view showing it does nothing.
                boolean shouldSuperClass = false;
                if (mraidView != null && mraidView.get() != null) {
                	MraidViewListener listener = mraidView.get().getListener();
                    if (listener != null) {
                        shouldSuperClass = listener.onHideCustomView();
                    }
                }
                if (shouldSuperClass) {
                    super.onHideCustomView();
                    return;
                }
                if (customView != null) {
                    setFullscreen(false);
                    if (activity != null && activity.get() != null && activity.get().getWindow() != null) {
                        if (activity.get().getWindow().getDecorView() != null) {                
                            FrameLayout decor = (FrameLayout) activity.get().getWindow().getDecorView();
                            decor.removeView(fullscreenContainer);
                        }
                    }
                    fullscreenContainer = null;
                    customView = null;
                    customViewCallback.onCustomViewHidden();
                    
                    if (mraidView != null && mraidView.get() != null) {
                        mraidView.get().onAdVideoFullScreenStop();
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            }
        }
    	
    	/**
    	 * @param enabled
    	 */
    	private void setFullscreen(boolean enabled) {
    	    // Sets or clears FLAG_FULLSCREEN with bit operations, leaving the other window flags
    	    // as they are. The fullscreen field changes only when the Activity is still alive.
    	    try {
                if (activity != null && activity.get() != null) {
                    fullscreen = enabled;
                    Window window = activity.get().getWindow();
                    WindowManager.LayoutParams windowAttributes = window.getAttributes();
                    if (enabled) {
                        windowAttributes.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    } else {
                        windowAttributes.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
                    }
                    window.setAttributes(windowAttributes);
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            }
    	}
    	
    	@Override
    	public void onProgressChanged(WebView view, int progress) {
    		// The ad listener's onPageFinished is driven from 100% progress rather than from
    		// MraidViewClient.onPageFinished, and it receives a null url.
    		if (progress == 100) {
    			if (mraidView != null && mraidView.get() != null) {
			        try {
	    				MraidView cb = mraidView.get();
    					if (cb.listener != null) {
    						cb.listener.onPageFinished(view, null); 
    					}
			        } catch (Exception e) {
			            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	            }
    			} else {
    				Log.e(LOG_TAG, "ERROR: cannot handle MraidViewWebChromeClient onProgressChanged: " 
                            + "mraidView is null");
    			}
    		}
    	}

    	/**
    	 * Black full-screen backing for the custom view.
    	 */
    	private static class FullScreenHolder extends FrameLayout {

            public FullScreenHolder(Context context) {
                super(context);
                setBackgroundColor(context.getResources().getColor(android.R.color.black));
            }
            
            @Override
            public boolean onTouchEvent(MotionEvent evt) {
                // Returning true keeps touches that reach the holder from passing to the views
                // beneath it.
                return true;
            }
        }
    }


	
	/**
	 * Interface to communicate with the MraidView
	 */
	public interface MraidViewListener {
		/**
		 * Event called at the end of the page loading
		 */
		public void onPageFinished(WebView view, String url);
		/**
		 * Event called when the ad is expanded with the MRAID_2_0 API
		 */
		public void onAdExpand(MraidView view);
		/**
		 * Event called when the ad is resized with the MRAID_2_0 API
		 */
		public void onAdResize(MraidView view);
		/**
		 * Event called when the ad is closed from the expanded state with the MRAID_2_0 API
		 */
		public void onAdCloseExpanded(MraidView view);
		/**
		 * Event called when the ad is hidden with the MRAID_2_0 API
		 */
        public void onAdHide(MraidView view);
		/**
		 * Event called for a url of a registered protocol before it is opened in the internal browser
		 */
		public boolean shouldOverrideUrlLoading(WebView view, String url);
		/**
		 * Event called just before a full screen video player is started 
		 */
		public boolean onShowCustomView(View view, WebChromeClient.CustomViewCallback callback);
		/**
		 * Event called just after a full screen video player is stopped 
		 */
		public boolean onHideCustomView();
		/**
		 * Event called when a full screen custom view is shown
		 */
		public void onAdVideoFullScreenStart(MraidView view);
		/**
		 * Event called when a full screen custom view is hidden
		 */
		public void onAdVideoFullScreenStop(MraidView view);
		/**
		 * Error event
		 * @param view
		 * @param errorCode
		 * @param description
		 * @param failingUrl
		 */
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl);
	}

	// Static inner class to avoid memory leaks
	private static class MraidStorePdfRunable implements Runnable {
		private String url;
		private String filePath;
		private byte[] bytes;
		private boolean success = false;

		private final WeakReference<Context> context;
		private final WeakReference<MraidView> callBack;

		public MraidStorePdfRunable(String url, Context context, MraidView callback) {
			this.url = url;
	        this.context = new WeakReference<Context>(context);
	        this.callBack = new WeakReference<MraidView>(callback);
		}

		@Override
		public void run() {
			// Downloads the URL with the session user agent, deletes every plain file in the
			// temporary folder, writes the bytes as document.pdf, and reports success and path to
			// mraidStorePdfDownloadComplete on this thread. Any failure leaves success false and
			// filePath null, and the connection manager is shut down in every case.
			if (context != null && context.get() != null) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					final HttpGet httpGetRequest = new HttpGet(url);
					httpGetRequest.setHeader("User-Agent", AGSessionManager.getInstance().getDefaultUserAgent());
					
					final HttpResponse response = httpClient.execute(httpGetRequest);
					
					// A non-200 status closes the body and throws, which becomes a failure report.
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        response.getEntity().getContent().close();
                        throw new Exception(response.getStatusLine().getReasonPhrase());
                    }
		
					bytes = EntityUtils.toByteArray(response.getEntity());
		
					String agPdfPath = AGUtility.getExtFilseDirString(context.get()) + File.separator + "RalvaTraTmp";
					String agPdfFile = agPdfPath + "/document.pdf";

					// mkdirs simply returns false when the folder already exists. Clearing older
					// files leaves only the newest document.
					File dir = new File(agPdfPath);
					dir.mkdirs();
					File [] files = dir.listFiles();
					if (files != null) {
						for (File f : files) {
							if (f != null && !f.isDirectory()) {
								Log.i(LOG_TAG, "Deleting: " + f.getAbsolutePath());
								f.delete();
							}
						}
					}
					File file = new File(agPdfFile);
					if (file.exists()) file.delete();
					file.createNewFile();
					FileOutputStream fos = new FileOutputStream(file);
					fos.write(bytes);
					fos.close();
					filePath = file.getAbsolutePath();
					success = true;
				} catch (Exception e) {
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				// If the view has been collected in the meantime, the result is only logged.
				if (callBack != null && callBack.get() != null) {
                    try {
                        callBack.get().mraidStorePdfDownloadComplete(success, filePath);
                    } catch (Exception e) {
                    }
                } else {
                    Log.e(LOG_TAG, "ERROR: cannot run MraidStorePictureRunable: " 
                            + "callBack is null");
                }
			} else {
				Log.e(LOG_TAG, "ERROR: cannot run MraidStorePictureRunable: " 
                        + "context is null");
			}
		}
	};

	// Static inner class to avoid memory leaks
	private static class MraidStorePictureRunable implements Runnable {

		private String url;
		private Bitmap responseBitmap;
		private boolean success = false;

		private final WeakReference<Context> context;
		private final WeakReference<MraidView> callBack;

		public MraidStorePictureRunable(String url, Context context, MraidView callback) {
			this.url = url;
	        this.context = new WeakReference<Context>(context);
	        this.callBack = new WeakReference<MraidView>(callback);
		}

		@Override
		public void run() {
			// Downloads the image, decodes it into a Bitmap and inserts it into the media store
			// titled from_ad.png. success is set only after every step finishes, and the view is
			// then told the outcome so it can show a dialog.
			if (context != null && context.get() != null) {
				DefaultHttpClient httpClient = new DefaultHttpClient();
				try {
					final HttpGet httpGetRequest = new HttpGet(url);
					httpGetRequest.setHeader("User-Agent", AGSessionManager.getInstance().getDefaultUserAgent());
					
					final HttpResponse response = httpClient.execute(httpGetRequest);
					
					if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
						response.getEntity().getContent().close();
	                    throw new Exception(response.getStatusLine().getReasonPhrase());
	                }
					
					byte[] bytes = EntityUtils.toByteArray(response.getEntity());

					// decodeByteArray returns null for bytes it cannot decode, which the following
					// media store call then receives.
					responseBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
					MediaStore.Images.Media
							.insertImage(context.get().getContentResolver(), responseBitmap, "from_ad.png", "");

					success = true;
				} catch (Exception e) {
				} finally {
					httpClient.getConnectionManager().shutdown();
				}
				if (callBack != null && callBack.get() != null) {
                    try {
                        callBack.get().mraidStorePictureDownloadComplete(success);
                    } catch (Exception e) {
                    }
                } else {
                    Log.e(LOG_TAG, "ERROR: cannot run MraidStorePictureRunable: " 
                            + "callBack is null");
                }
			} else {
				Log.e(LOG_TAG, "ERROR: cannot run MraidStorePictureRunable: " 
                        + "context is null");
			}
		}
	};

	private static class MagneticSensorListener implements SensorEventListener {
		private float[] gdata = new float[3];
		private float[] mdata = new float[3];
		private float[] r = new float[16];
		private float[] i = new float[16];
		private float[] orientation = new float[3];
		/**
		 * Converts radians to degrees; an azimuth of 1.5708 rad becomes 90.
		 */
		final float rad2deg = (float)(180.0f / Math.PI);
        /**
         * Last heading sent to the page; -1 until the first one.
         */
        int heading = -1;

		private final WeakReference<MraidView> callBack;

		public MagneticSensorListener(MraidView callback) {
	        this.callBack = new WeakReference<MraidView>(callback);
		}

		
		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

		@Override 
	    public void onSensorChanged(SensorEvent event) {
			try {
				// Keeps the latest accelerometer and magnetic readings in separate arrays. Each
				// event updates one of them, and the rotation matrix is rebuilt from both.
				int type=event.sensor.getType(); 
				float[] data; 
				if (type == Sensor.TYPE_ACCELEROMETER) { 
					data = gdata; 
				} else if (type == Sensor.TYPE_MAGNETIC_FIELD) { 
					data = mdata; 
				} else { 
					// other sensor types are ignored
					return; 
				} 

				// Copies only the first three values, the x, y and z axes, into the reused array.
				System.arraycopy(event.values, 0, data, 0, 3); 

				MraidView cb = null;
		        if (callBack != null) {
		        	cb = callBack.get();
		        }
		        
				if (cb != null) {

					// The orientation array holds azimuth at index 0 and roll at index 2, in
					// radians.
					SensorManager.getRotationMatrix(r, i, gdata, mdata);
					SensorManager.getOrientation(r, orientation);
					WindowManager wm = (WindowManager) cb.getContext().getSystemService(Context.WINDOW_SERVICE);
					Display display = wm.getDefaultDisplay();
					int displayRotation = display.getRotation();
					int azimuth = (int)(orientation[0] * rad2deg);
		            // The azimuth is wrapped into 0 to 359 and then corrected for display
		            // rotation. With azimuth 30 and ROTATION_90, subtracting 270 gives -240, which
		            // wraps to 120.
		            if (azimuth < 0) {
		            	azimuth += 360;
		            }
		            if (displayRotation == Surface.ROTATION_90) {
		            	azimuth -= 270;
		            } else if (displayRotation == Surface.ROTATION_180) {
		            	azimuth -= 180;
		            } else if (displayRotation == Surface.ROTATION_270) {
		               	azimuth -= 90;
		            }
		            if (azimuth < 0) {
		            	azimuth += 360;
		            }
		           	int roll = (int)(orientation[2] * rad2deg);
		           	// On ROTATION_0 or ROTATION_180 with the device rolled past 90 degrees, the
		           	// heading is turned by 180: 100 becomes -80, which wraps to 280.
		           	if ((displayRotation == Surface.ROTATION_0 || displayRotation == Surface.ROTATION_180) && Math.abs(roll) > 90) {
		           		azimuth -= 180;
		           	}
		            if (azimuth < 0) {
		            	azimuth += 360;
		            }
	
		            // Nothing is sent while the page is still loading. The heading is recomputed
		            // on each event from either sensor.
		            if (cb.viewState != ViewState.LOADING) {
			            heading = azimuth;
			            if (callBack != null && callBack.get() != null) {
				            callBack.get().evaluateJavaScriptFromString(
				   					"window.mraidview.fireChangeEvent({heading:" 
				   					+ String.valueOf(heading) + "});");
			            }
		            }
		        }
	        } catch (Exception e) {
	            Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
	        } 
	    } 
	} 

	private static class AccelerometerSensorListener implements SensorEventListener {
		private final WeakReference<MraidView> callBack;

		public AccelerometerSensorListener(MraidView callback) {
	        this.callBack = new WeakReference<MraidView>(callback);
		}

		@Override 
	    public void onSensorChanged(SensorEvent event) { 
			// Sends the raw x, y and z acceleration values on each accelerometer event, at the
			// SENSOR_DELAY_NORMAL rate.
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER 
					&& callBack != null
					&& callBack.get() != null) {
	            callBack.get().evaluateJavaScriptFromString(
   					"window.mraidview.fireChangeEvent({tilt: {x:" + event.values[0] 
   					+ ", y:" + event.values[1] + ", z:" + event.values[2] + "}});");
	        } 
	    }
	    
	    @Override 
	    public void onAccuracyChanged(Sensor sensor, int accuracy) { 
	    }
	}
	
	/**
	 * Turns raw device angles into 0, 90, 180 or 270 for the page and, separately, watches the
	 * configuration orientation to trigger MraidView.orientationChange after a short delay.
	 */
	static class AGOrientationEventListener extends OrientationEventListener {

	    private int currentScreenOrientation;
	    /**
	     * 999 marks that no angle has been sent yet.
	     */
	    private int currentScreenOrientationAngle = 999;
	    private WeakReference<Context> contextWR;
	    final WeakReference<MraidView> callBack;

	    public AGOrientationEventListener(Context context, int rate, MraidView mraidView) {
	        super(context, rate);
	        contextWR = new WeakReference<Context>(context);
            callBack = new WeakReference<MraidView>(mraidView);
	    }
	  

        @Override
        public void onOrientationChanged(int orientation) {
            Context c = null;
            try {
                int screenOrientationAngle = currentScreenOrientationAngle;
                // The first reading uses wide bands so any angle lands somewhere: 100 gives 90.
                // Boundary values such as exactly 45 or 135 fall through to 0.
                if (currentScreenOrientationAngle == 999) {
                    screenOrientationAngle = 0;
                    if (orientation > 45 && orientation < 135) {
                        screenOrientationAngle = 90;
                    } else if (orientation > 135 && orientation < 225) {
                        screenOrientationAngle = 180;
                    } else if (orientation > 225 && orientation < 315) {
                        screenOrientationAngle = 270;
                    }
                } else {
                    // Later readings must be within 15 degrees of an axis to switch. From 0, a
                    // reading of 60 keeps 0 and 80 switches to 90. ORIENTATION_UNKNOWN (-1),
                    // reported when the device lies flat, is below 15 and gives 0.
                    if (orientation < 15 || orientation > 345) {
                        screenOrientationAngle = 0;
                    }
                    if (orientation > 75 && orientation < 105) {
                        screenOrientationAngle = 90;
                    } else if (orientation > 165 && orientation < 195) {
                        screenOrientationAngle = 180;
                    } else if (orientation > 255 && orientation < 285) {
                        screenOrientationAngle = 270;
                    }
                }
                // Only changes are sent to the page.
                if (currentScreenOrientationAngle != screenOrientationAngle) {
                    currentScreenOrientationAngle = screenOrientationAngle;
                    final MraidView view = (callBack == null) ? null : callBack.get();
                    if (view != null) {
                        view.evaluateJavaScriptFromString("if(window.mraidview!=null) window.mraidview.fireChangeEvent({orientation:"
                            + String.valueOf(currentScreenOrientationAngle) + "});");
                    }
                }
                
                // The configuration check runs on every event, whether or not the angle changed.
                c = (contextWR == null) ? null : contextWR.get();
                if (c == null || c.getResources() == null || c.getResources().getConfiguration() == null) { 
                } else {

                    int newScreenOrientation = c.getResources().getConfiguration().orientation;
    
                    // Compares configuration orientation codes. The field starts at 0, the
                    // undefined code, so the first real orientation triggers one update.
                    if (currentScreenOrientation != newScreenOrientation) {
                        currentScreenOrientation = newScreenOrientation;
    
                        // notify the view after a short delay
                        AsyncTask<String, Void, Void> delayFireChangeEvent = new AsyncTask<String, Void, Void>() {
    
                            @Override
                            protected Void doInBackground(String... params) {
                                try {
                                    // Sleeps 50 ms off the UI thread. onPostExecute then runs
                                    // orientationChange on the UI thread, so sizes are read after
                                    // the delay.
                                    Thread.sleep(50);
                                } catch (InterruptedException e) {
                                    Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
                                }
                                return null;
                            }
    
                            @Override
                            protected void onPostExecute(Void result) {
                                try {
                                    MraidView view = (callBack == null) ? null : callBack.get();
                                    if (view != null) {
                                        view.orientationChange();
                                    }
                                } catch (Exception e) {
                                    Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
                                }
                            }
                        };
                        delayFireChangeEvent.execute();
                    }
                }
            } catch (Exception e) {
                Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
            }
        }
	}
	
	  public MraidViewListener getListener() {
	        return listener;
	    }

	    public void setListener(MraidViewListener listener) {
	        this.listener = listener;
	    }

	    public ViewState getViewState() {
	        return viewState;
	    }

	    public void registerProtocol(String protocol) {
	        // Schemes are stored lower-cased to match isRegisteredProtocol. A null protocol
	        // throws, and after destroy the call does nothing.
	        if (registeredProtocols != null) {
	            registeredProtocols.add(protocol.toLowerCase(Locale.US));
	        }
	    }

	    public void deregisterProtocol(String protocol) {
	        if (registeredProtocols != null) {
	            registeredProtocols.remove(protocol.toLowerCase(Locale.US));
	        }
	    }

	    /**
	     * Returns false for a null scheme, as Uri.getScheme gives for URLs without one.
	     */
	    public boolean isRegisteredProtocol(String protocol) {
	        return protocol != null 
	                && registeredProtocols != null 
	                && registeredProtocols.contains(protocol.toLowerCase(Locale.US));
	    }
	    
		/**
		 * The lower-cased name is sent as the state in onPageFinished; DEFAULT becomes 'default'.
		 */
		public enum ViewState {
			LOADING, DEFAULT, EXPANDED, RESIZED, HIDDEN
		}

	    public void setViewable(boolean viewable) {
	        // The viewable flag is sent as a quoted string, 'true' or 'false', not as a javascript
	        // boolean.
	        evaluateJavaScriptFromString("window.mraidview.fireChangeEvent({viewable:'" + String.valueOf(viewable) + "'});");
	    }

        private void setScale(Float scale) {
            this.scale = scale;
        }

}
