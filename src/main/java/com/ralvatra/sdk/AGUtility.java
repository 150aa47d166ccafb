/*
 * Builds the request, tracker, click and asset URLs the SDK calls, expands placeholder tokens in
 * ad HTML, reads bundled resources and local files, and wraps the SDK's private preference store.
 * Most URL builders start from the scheme and server host kept in the "RALVATRA_SDK_PREF"
 * preferences, or from the delivery and assets hosts in an ad's "env" JSON. They then add path
 * pieces with appendUrlPathComponent and query pairs with appendUrlQueryParameter. Both helpers
 * return null when given a null URL, so a failure early in a chain comes out as a null result
 * instead of an exception. Values such as USE_HTTPS, SERVER_ADRESS and the chip key must be
 * written with writeToSharedPreferences before the builders can use them.
 */
package com.ralvatra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.WindowManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class AGUtility {
	private static final String LOG_TAG = "AGUtility";
	
	/**
	 * Reads env.delivery.https or env.delivery.http, depending on shouldUseSSL, and returns null
	 * when env, "delivery" or the chosen entry is absent.
	 */
	public static String getDeliveryUrlBaseFromEnvironment(JSONObject env, boolean shouldUseSSL) {
		String urlBase = null;
		
		try {
			if (env == null) {
				return urlBase;
			}
			
			JSONObject delivery = env.optJSONObject("delivery");
			if (delivery == null) {
				return urlBase;
			}
			
	    	JSONObject dict = null;
	    	if (shouldUseSSL) {
	    		dict = delivery.optJSONObject("https");
	    	} else {
	    		dict = delivery.optJSONObject("http");
	    	}
	    	
	    	if (dict == null) {
	    		return urlBase;
	    	}
	    	
    		urlBase = (shouldUseSSL ? "https://" : "http://") + dict.optString("hostname");
    		if (dict.has("bucket")) {
        		urlBase = AGUtility.appendUrlPathComponent(urlBase, dict.optString("bucket"));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return urlBase;
    }
    
	public static String getAssetsUrlBaseFromEnvironment(JSONObject env, boolean shouldUseSSL) {
		String urlBase = null;
		
	    try {
	    	if (env == null) {
				return urlBase;
			}
	    	
	    	JSONObject assets = env.optJSONObject("assets");
	    	if (assets == null) {
	    		return urlBase;
	    	}
	    	
	    	// A "file" entry takes precedence over http/https: its hostname is returned as is,
	    	// with no scheme added and no bucket appended.
	    	JSONObject file = assets.optJSONObject("file");
	    	if (file != null) {
	    		return file.optString("hostname");
	    	}
	    	
	    	JSONObject dict = null;
	    	if (shouldUseSSL) {
	    		dict = assets.optJSONObject("https");
	    	} else {
	    		dict = assets.optJSONObject("http");
	    	}
	    	
	    	if (dict == null) {
	    		return urlBase;
	    	}
	    	
	    	urlBase = (shouldUseSSL ? "https://" : "http://") + dict.optString("hostname");
    		if (dict.has("bucket")) {
        		urlBase = AGUtility.appendUrlPathComponent(urlBase, dict.optString("bucket"));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return urlBase;
    }
	
    /**
     * Any exception is logged and the URL built so far is returned, which may be partial or null.
     */
    public static String generateSessionUrl(Context context) {
    	String sessionUrl = null;
    	
    	try {
    		sessionUrl = getSserverAddress(context);
       		sessionUrl = AGUtility.appendUrlPathComponent(sessionUrl, "/session");
        	// Each getAGRValue call draws a new random number, so AG_SESSID and AG_R get different
        	// values.
        	sessionUrl = AGUtility.appendUrlQueryParameter(sessionUrl, "AG_SESSID", getAGRValue());
    		sessionUrl = AGUtility.appendUrlQueryParameter(sessionUrl, "AG_R", getAGRValue());
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return sessionUrl;
    }
    
    protected static String getEnhancedReachabilityUrl(Context context) {
    	String enhancedReachabilityUrl = null;
    	
    	try {
    		enhancedReachabilityUrl = getSserverAddress(context);
    		enhancedReachabilityUrl = AGUtility.appendUrlPathComponent(enhancedReachabilityUrl, "/status");
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return enhancedReachabilityUrl;
    }
    
    public static String generateMobileStatsUrl(Context context) {
    	String mobileStatsUrl = null;
    	
    	try {
    		mobileStatsUrl = getSserverAddress(context);
    		mobileStatsUrl = AGUtility.appendUrlPathComponent(mobileStatsUrl, "/mobile_stats");
    		mobileStatsUrl = AGUtility.appendMobileStatsToUrlString(mobileStatsUrl, context); 
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return mobileStatsUrl;
    }
    
    public static String generateAdRequestUrl(String spotId, Context context, Map<String, Object> parameters) {
    	String adUrl = null;
    	
    	try {
    		adUrl = getSserverAddress(context);
    		 
    		// Path components are joined with exactly one slash, so the trailing slash here does
    		// not double up with the next component.
    		adUrl = AGUtility.appendUrlPathComponent(adUrl, "/impressions/int_nc/");
    		// The spot id becomes a path segment, not a query pair: spot "12" gives
    		// ".../impressions/int_nc/as=12.json" before the query string is added.
    		adUrl = AGUtility.appendUrlPathComponent(adUrl, "as=" + spotId + ".json");
    		adUrl = AGUtility.appendUrlQueryParameter(adUrl, "AG_ANDROID_ID", getAndroidId(context));
	        adUrl = AGUtility.appendUrlQueryParameter(adUrl, "AG_LT", getTimeISO8601());
    		
    		adUrl = AGUtility.appendUrlQueryParameter(adUrl, "AG_R", getAGRValue());
    		// Caller parameters, the chip key and the app id are added last, after the local time
    		// and the random AG_R value.
    		adUrl = AGUtility.appendMetadataToUrlString(adUrl, context, parameters);
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return adUrl;
    }
    
    /**
     * envDict is not null-checked here; a null or incomplete environment yields a null delivery
     * base, and the null then passes through every append below.
     */
    public static String generateAdBundleDownloadTrackerUrl(JSONObject envDict, String downloadTracker, Context context) {
    	String downloadTrackerFullUrl = null;
    	
    	try {
    		boolean shouldUseSSL = AGUtility.shouldUseSSL(context);
    		String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(envDict, shouldUseSSL);
    		
    		downloadTrackerFullUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, downloadTracker);
    		downloadTrackerFullUrl = AGUtility.appendUrlQueryParameter(downloadTrackerFullUrl, "AG_ANDROID_ID", getAndroidId(context));
    		downloadTrackerFullUrl = AGUtility.appendUrlQueryParameter(downloadTrackerFullUrl, "AG_R", getAGRValue());
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return downloadTrackerFullUrl;
    }
    
    public static String generateImageAdClickUrl(JSONObject dictionary, Context context) {
    	String imageAdClickUrl = null;
    	
    	try {
    		// The click target comes from clicks.clickTAG through optString, so a missing key
    		// appends "" and returns the delivery base with a trailing slash.
    		if (dictionary != null && dictionary.optJSONObject("env") != null && dictionary.optJSONObject("clicks") != null) {
	    		boolean shouldUseSSL = AGUtility.shouldUseSSL(context);
	    		String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
	    		imageAdClickUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, dictionary.optJSONObject("clicks").optString("clickTAG"));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return imageAdClickUrl;
    }
    
    public static String generateImagePayloadUrl(JSONObject dictionary, Context context) {
    	return generateAdFileUrl(dictionary, "image", context);
    }
    
    public static String generateHtmlPayloadUrl(JSONObject dictionary, Context context) {
    	return generateAdFileUrl(dictionary, "html_file", context);
    }
    
    public static String generateAdClickUrl(JSONObject dictionary, String key, Context context) {
    	String adClickUrl = null;
    	
    	try {
    		if (dictionary != null && dictionary.optJSONObject("env") != null && dictionary.optJSONObject("clicks") != null) {
	    		boolean shouldUseSSL = AGUtility.shouldUseSSL(context);
	    		String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
	    		// getJSONObject and getString throw when "clicks" or the key is missing; the catch
	    		// below turns that into a null result.
	    		adClickUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, dictionary.getJSONObject("clicks").getString(key));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return adClickUrl;
    }
    
    public static String generateAdInteractionUrl(JSONObject dictionary, String key, Context context) {
    	String interactionUrl = null;
    	
    	try {
    		if (dictionary != null && dictionary.optJSONObject("env") != null && dictionary.optJSONObject("interactions") != null) {
	    		boolean shouldUseSSL = AGUtility.shouldUseSSL(context);
	    		String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
	    		interactionUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, dictionary.getJSONObject("interactions").getString(key));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return interactionUrl;
    }
    
    public static String generateImpressionUrl(JSONObject dictionary, Context context) {
    	String impressionTrakerUrl = null;
    	
    	try {
    		// optString never returns null, so in practice only "env" gates this branch; a missing
    		// tracker yields the delivery base plus "/".
    		if (dictionary != null && dictionary.optJSONObject("env") != null && dictionary.optString("impression_tracker") != null) {
	    		boolean shouldUseSSL = AGUtility.shouldUseSSL(context);
	    		String deliveryUrlBase = AGUtility.getDeliveryUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
	    		impressionTrakerUrl = AGUtility.appendUrlPathComponent(deliveryUrlBase, dictionary.optString("impression_tracker"));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return impressionTrakerUrl;
    }
    
    public static String generateAdFileUrl(JSONObject dictionary, String key, Context context) {
    	String adFileUrl = null;
    	
    	try {
    		if (dictionary != null && dictionary.optJSONObject("env") != null && dictionary.optJSONObject("files") != null) {
	    		boolean shouldUseSSL = AGUtility.shouldUseSSL(context);
	    		String assetsUrlBase = AGUtility.getAssetsUrlBaseFromEnvironment(dictionary.optJSONObject("env"), shouldUseSSL);
	    		// File URLs are built on the assets base, not the delivery base, so an env "file"
	    		// entry turns them into paths under a local host string.
	    		adFileUrl = AGUtility.appendUrlPathComponent(assetsUrlBase, dictionary.optJSONObject("files").getString(key));
    		}
    	}
    	catch (Exception e) {
    		Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	} 
    	
    	return adFileUrl;
    }
    
    public static boolean shouldUseSSL(Context context) {
		// HTTPS is used only once USE_HTTPS has been stored as true; with no stored value plain
		// HTTP is used.
		return getBooleanFromSharedPreferences(context, "USE_HTTPS", false);
    }
    
    protected static String getSserverAddress(Context context) {
    	// Falls back to a built-in default host when no address has been stored; the value is a
    	// bare host, and the scheme is added below.
    	String serverAddress = getStringFromSharedPreferences(context, "SERVER_ADRESS", "d.adserver.example");

    	boolean shouldUseSSL = shouldUseSSL(context);
    	String scheme = shouldUseSSL ? "https://" : "http://";
    	
    	return scheme + serverAddress;
    }
    
    private static String getMobileAppChipKey(Context context) {
    	// When AG_MOBILE_APP_CHIP_KEY is unset, the value stored under CHIP_KEY is used; null if
    	// neither exists.
    	String mobileAppChipKey = getStringFromSharedPreferences(context, "AG_MOBILE_APP_CHIP_KEY", null);
    	
    	if (mobileAppChipKey == null) {
    		mobileAppChipKey = getStringFromSharedPreferences(context, "CHIP_KEY", null);
    	}
    	
    	return mobileAppChipKey;
    }
    
	private static String getMobileAppId(Context context) {	
    	return getStringFromSharedPreferences(context, "AG_MOBILE_APP_ID", null);
    }
    
	private static String getTimeISO8601() {
	    // Formats the current local time with the default time zone's offset appended, and uses
	    // Locale.US so the digits stay ASCII on any device locale.
	    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZZZZZ", Locale.US);
	    df.setTimeZone(TimeZone.getDefault());
	    return df.format(new Date());
	}
	
	private static String getAppName(Context context) {
		try {
			final PackageManager packageManager = context.getApplicationContext().getPackageManager();
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), 0);
			// Any lookup failure, including a label that is not a String, is caught and returns
			// null, and appendUrlQueryParameter then skips the null value.
			return  (String) packageManager.getApplicationLabel(applicationInfo);
		}
		catch (Exception exception) {
			return null;
		}
	}
	
	private static String getAppVersion(Context context) {
		try {
			PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);     
			return pInfo.versionName;
		}
		catch (Exception exception) {
			return null;
		}
	}
	
	private static String getVersionCode(Context context) {
		try {
			PackageInfo pInfo = context.getApplicationContext().getPackageManager().getPackageInfo(context.getPackageName(), 0);     
			// Uses the integer versionCode field, turned into text.
			return String.valueOf(pInfo.versionCode);
		}
		catch (Exception exception) {
			return null;
		}
	}
	
	/**
	 * Returns the URL unchanged when url or context is null, so callers can chain it without
	 * checking.
	 */
	public static String appendMetadataToUrlString(String url, Context context, Map<String, Object> parameters) {
    	if (url == null || context == null) {
    		Log.e(LOG_TAG, "Cannot execute appendMetadataToUrlString.");
    		return url;
    	}

		if (parameters != null) {
			for (String key : parameters.keySet()) {
				try {
					// A null parameter value throws on toString, and the empty catch skips only
					// that pair; the other pairs are still appended.
					url = appendUrlQueryParameter(url, key, parameters.get(key).toString());    						
				} catch (Exception e) {
				} 
			}
		}
		
		// A caller-supplied chip key or app id wins; the stored values are appended only when the
		// map lacks those keys.
		if (parameters == null || !parameters.containsKey("AG_MOBILE_APP_CHIP_KEY")) {
			url = AGUtility.appendUrlQueryParameter(url, "AG_MOBILE_APP_CHIP_KEY", getMobileAppChipKey(context));
		}
		
		if (parameters == null || !parameters.containsKey("AG_MOBILE_APP_ID")) {
			url = AGUtility.appendUrlQueryParameter(url, "AG_MOBILE_APP_ID", getMobileAppId(context));
		}
		
		return url;
    }
	
	private static String appendMobileStatsToUrlString(String url, Context context) {
    	if (url == null || context == null) {
    		Log.e(LOG_TAG, "Cannot execute appendMetadataToUrlString.");
    		return url;
    	}
    	
    	// Every helper value that comes back null is skipped by appendUrlQueryParameter, so the
    	// list of pairs varies with what the device reports.
    	url = AGUtility.appendUrlQueryParameter(url, "AG_ANDROID_ID", AGUtility.getAndroidId(context));
    	url = AGUtility.appendUrlQueryParameter(url, "AG_APP_NAME", getAppName(context));
    	url = AGUtility.appendUrlQueryParameter(url, "AG_APP_VERSION", getAppVersion(context));
    	url = AGUtility.appendUrlQueryParameter(url, "AG_APP_BUNDLE_VERSION", getVersionCode(context));
    	url = AGUtility.appendUrlQueryParameter(url, "AG_APP_ID", context.getPackageName());
    	// The version and build strings here are the same ones logSDKVersion writes to the log.
    	url = AGUtility.appendUrlQueryParameter(url, "AG_SDK_VERSION", "2.4.1");
    	url = AGUtility.appendUrlQueryParameter(url, "AG_SDK_BUILD", "4d528a0f070b4ff7824b7de8915baa9c7e586f72");
    	url = AGUtility.appendUrlQueryParameter(url, "AG_SYSTEM_NAME", "ANDROID");
    	url = AGUtility.appendUrlQueryParameter(url, "AG_SYSTEM_VERSION", String.valueOf(Build.VERSION.SDK_INT));
    	// If MODEL already starts with MANUFACTURER it is sent alone; otherwise the two are joined
    	// by a space, so the manufacturer never appears twice.
    	url = AGUtility.appendUrlQueryParameter(url, "AG_DEVICE_MODEL", Build.MODEL.startsWith(Build.MANUFACTURER) ? Build.MODEL :  Build.MANUFACTURER + " " + Build.MODEL);
    	url = AGUtility.appendUrlQueryParameter(url, "AG_R", getAGRValue());
    	
		return url;
    }	
    
	private static String getAGRValue() {
		// Draws an int from 1 to 10000001 and zero-pads it to nine digits: a draw of 0.5 gives
		// 5000001, sent as "005000001".
		return String.format(Locale.US, "%09d", (int)Math.ceil((Math.random() * 10000000) + 1));
	}
	
	static String getAndroidId(Context context) {
		// Reads the device's ANDROID_ID from secure settings.
		return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
	
	public static String appendUrlPathComponent(String url, String pathComponent) {
		String retVal = null;
		
		if (url == null) {
			return retVal;
		}
		
		try {
			if (pathComponent == null) {
				pathComponent = "";
			}
			
			String urlComponents[] = url.split("\\?");
			String urlQueryString = "";
			// Only a URL with exactly one "?" is split; with two or more, the component is
			// appended after the whole string.
			if (urlComponents != null && urlComponents.length == 2) {
				url = urlComponents[0];
				urlQueryString = "?" + urlComponents[1];
			}
			
			String tmpUrl = url;
			if (! tmpUrl.endsWith("/")) {
				tmpUrl += "/";
			}
			
			String tmpPathComponent = pathComponent;
			// Only one leading slash is removed, so "//a" leaves "/a" and the result holds a
			// double slash.
			if (tmpPathComponent.startsWith("/")) {
				tmpPathComponent = tmpPathComponent.substring(1);
			}
			
			retVal = tmpUrl + tmpPathComponent + urlQueryString;
		}	
		catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		} 
		
		return retVal;
	}
	
	public static String appendUrlQueryParameter(String url, String name, String value) {
		if (url == null || name == null || value == null) {
			return url;
		}
		
		return url + (url.contains("?") ? "&" : "?") + name + "=" + Uri.encode(value);
	}
	
	@SuppressWarnings("deprecation")
	public static float getScreenDensity(Context context) {
		// If the window manager lookup fails, the density comes from this fresh DisplayMetrics,
		// since getMetrics never filled it in.
		DisplayMetrics metrics = new DisplayMetrics();
		
		try {
			WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
			wm.getDefaultDisplay().getMetrics(metrics);
		}
    	catch (Exception e) {
			Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
    	}
		
		return metrics.density;
	}
	
	/**
	 * Scans the HTML for "__...__" tokens from left to right, writes their values in place, and
	 * returns null only when input or dictionary is null.
	 */
	public static String replaceTokens(String input, JSONObject dictionary, Context context) {
		if (input == null || dictionary == null) {
			return null;
		}
		
		String s = input;
		
		try {
			// Parameterised tokens take the form __NAME[var]__, with NAME in upper case and
			// underscores and var made of letters, digits, '-' and '_', such as
			// "__AG_AD_CLICK_URL[btn1]__".
			String tokenRegex = "__[A-Z_]+\\[([a-zA-Z0-9\\-_]+)\\]__";
			String tokenPrefix = "__";
			String tokenSuffix = "__";
			
			boolean doContinue = true;
			int workingRange = 0;
			
			/* discard nested tokens, this will handle tokens for ClickTAG, AgInteraction, FileUrl or Var */
			int nestingRangeStart = 0;
			int nestingRangeEnd = 0;
			int nestingDepth = 0;
			
			// Every "<head>" gets a fixed, non-scalable viewport meta tag before any token is
			// expanded.
			s = s.replaceAll("<head>", 
					"<head><meta name=\"viewport\" content=\"width=device-width, initial-scale=1.0, " +
					"maximum-scale=1.0, minimum-scale=1.0, user-scalable=no\" />");
			
			// workingRange is the index where the next search for "__" starts; it moves past
			// tokens that are kept and goes back to tokenStart after a replacement, so inserted
			// text is scanned too.
			do {
				int tokenStart = -1;
				if (s != null) {
					tokenStart = s.indexOf(tokenPrefix, workingRange);
				}
				if (tokenStart == -1) {
					doContinue = false;
					continue;
				}
				
				// The closing "__" is the first one after the opening pair; a name holding "__"
				// would end the token early.
				int tokenEnd = s.indexOf(tokenSuffix, tokenStart + tokenPrefix.length());
				if (tokenEnd == -1) {
					doContinue = false;
					continue;
				}
				
				String token = s.substring(tokenStart, tokenEnd + tokenSuffix.length());
				String val = null;
				workingRange = tokenStart + token.length();
				
				// Tokens not starting with "__AG" are skipped by only two characters, so their
				// closing "__" can open the next candidate.
				if (token.startsWith("__AG")) {
					if (token.equals("__AG_RANDOM_NUMBER__")) {
						val = String.valueOf((int)(Math.random() * 1000000));
					} else if (token.equals("__RANDOM_NUMBER__")) {
						val = String.valueOf((int)(Math.random() * 1000000));
					} else if (token.equals("__AG_MRAID_JS__") || token.equals("__AG_ORMMA_JS__")) {
						val = "<script src=\"mraid.js\" type=\"text/javascript\"></script>";
					} else if (token.equals("__AG_JQUERY_JS__")) {
						val = "<script type=\"text/javascript\">" 
						+ getFileContentsFromJar("/ag_assets/jquery_v182.js", AGUtility.class)
						+ "</script>";
					} else if (token.equals("__AG_JS__")) {
						val = "<script type=\"text/javascript\">" 
						+ getFileContentsFromJar("/ag_assets/ralvatra_mobile_app.js", AGUtility.class)
						+ "</script>";
					}
					
					if (val != null) {
						// The token is used as a regex here; the fixed names hold no regex
						// metacharacters, and quoteReplacement keeps "$" and "\" in scripts
						// literal.
						s = s.replaceAll(token, Matcher.quoteReplacement(val));
						workingRange = tokenStart;
						continue;
					} else if ((tokenStart >= nestingRangeStart && tokenStart <= nestingRangeEnd) && ++nestingDepth > 1) {
						nestingDepth = 0;
						continue;
					}
				} else {
					// Steps past only the opening "__", so the search resumes inside this token.
					workingRange = tokenStart + tokenPrefix.length();
					continue;
				}
				
				Pattern tokenPattern = Pattern.compile(tokenRegex);
				Matcher tokenMatcher = tokenPattern.matcher(token);
				
				// A "__AG" token that is neither a fixed name nor a valid __NAME[var]__ form is
				// stepped over by two characters.
				if (! tokenMatcher.matches()) {
					workingRange = tokenStart + tokenPrefix.length();
					continue;
				}
				
				Pattern tokenVariablePattern = Pattern.compile("\\[([a-zA-Z0-9\\-_]*?)\\]");
				Matcher tokenVaribleMatcher = tokenVariablePattern.matcher(token);
				
				if (! tokenVaribleMatcher.find() || tokenVaribleMatcher.groupCount() != 1) {
					continue;
				}
				
				// group(0) includes the brackets, so they are stripped: "[btn1]" becomes "btn1".
				String varName = tokenVaribleMatcher.group(0).replace("[", "").replace("]", "");
				
				try {
					if (token.startsWith("__AG_AD_CLICK_URL")) {
		 				val = generateAdClickUrl(dictionary, varName, context);
		 				
					} else  if (token.startsWith("__AG_AD_IACTION_URL")) {
		 				val = generateAdInteractionUrl(dictionary, varName, context);
		 				
					} else if (token.startsWith("__AG_AD_FILE_URL")) {
						val = generateAdFileUrl(dictionary, varName, context);
						
					} else if (token.startsWith("__AG_AD_VAR")) {
		 				// Reads dictionary.variables[var]; a missing object or key throws, the
		 				// throw is swallowed, and the token stays in the text.
		 				val = dictionary.getJSONObject("variables").getString(varName);
		 				
					} else if (token.startsWith("__AG_JQUERY_JS")) {
						// The bracket text picks the bundled jQuery resource file, so
						// "__AG_JQUERY_JS[v182]__" loads "/ag_assets/jquery_v182.js".
						val = "<script type=\"text/javascript\">"
						+ getFileContentsFromJar("/ag_assets/jquery_" + varName + ".js", AGUtility.class)
						+ "</script>";
					}
				} catch (Exception e) {
					// Do nothing
				}
				
				if (val != null) {
					// String.replace changes every literal occurrence of the token, and the
					// replaced range then marks where nested tokens are counted.
					s = s.replace(token, val);
					workingRange = tokenStart;
					nestingRangeStart = tokenStart;
					nestingRangeEnd = tokenStart + val.length();
				}
			} while (doContinue);
		} catch (Exception e) {
				Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
		} 
		
		return s;
	}
	
	/**
	 * Reads a classpath resource relative to className's loader and decodes it as UTF-8; returns
	 * "" for null arguments, a missing resource or a read error.
	 */
	public static String getFileContentsFromJar(String fileName, Class<?> className) {
		String value = "";
		
		if (fileName == null || className == null) {
			return value;
		}
		
	    InputStream fis = null;
	    try {
	    	fis = className.getResourceAsStream(fileName);
	        if (fis != null) {
	        	ByteArrayOutputStream out = new ByteArrayOutputStream();
	        	byte[] buffer = new byte[8192];
	        	int bytesRead;
	        	while ((bytesRead = fis.read(buffer)) != -1) {
	        		out.write(buffer, 0, bytesRead);
	        	}
	        	value = new String(out.toByteArray(), "UTF-8");
	        }
	    } catch (IOException e) {
	    } finally {
	    	if (fis != null) {
	    		try {
	    			fis.close();
	    		} catch (IOException e) {
	    		}
	    	}
	    }
	    
	    if (value == null) {
	    	value = "";
	    }
		
		return value;
	}
	
	/**
	 * The resource path is resolved through className, and the destination is a plain file path
	 * that is overwritten if it already exists.
	 */
	public static void copyFileFromJarToExternalStorage(Class<?> className, String from, String to) {
		if (className == null || from == null || to == null) {
			Log.e(LOG_TAG, "Error: Cannot execute copyFileFromJarToExternalStorage.");
			return;
		}
		
		InputStream in = null;
        OutputStream out = null;
        
        try {
            in = className.getResourceAsStream(from);
            // Opening the output stream creates or truncates the target before any byte is read,
            // which is why the catch removes it.
            out = new FileOutputStream(to);
            
            byte[] buffer = new byte[8192];
            int bytesRead;
            // Copies in 8 KB chunks until read reports no more data.
            while((bytesRead = in.read(buffer)) > 0) {
                out.write(buffer, 0, bytesRead);
            }
            
        } catch (Exception e) {
        	// A missing resource or a failed write leaves no partial copy behind.
        	Log.e(LOG_TAG, "Error: " + e.getMessage(), e);
        	new File(to).delete();
        } finally {
        	if (in != null) {
        		try {
        			in.close();
        		} catch (Exception e) {
				}
        	}
        	
        	if (out != null) {
        		try {
        			out.close();
        		} catch (Exception e) {
				}
        	}
        }
	}
	
	public static String getFileContentsFromLocalStorage(String from) {
		File file = new File(from.replace("file://", "/"));
		String fullString = null;
		
		FileInputStream in = null;
		try {
			in = new FileInputStream(file);
	        
	        if (in != null) {
				// Sizes the buffer from available() and fills it with a single read, decoding with
				// the platform default charset; any failure returns null.
				byte[] b = new byte[in.available()];
	            in.read(b);
	            fullString = new String(b);
	            
	            in.close();
	            in = null;
	        }
	    } catch (Exception e) {
	    } finally {
	    	if (in != null) {
	    		try {
	    			in.close();
	    		} catch (Exception e) {
				}
	    	}
	    }
		
		return fullString;
	}
	
	/**
	 * Parses with java.net.URL first, so a string without a known scheme returns null.
	 */
	public static URI urlStringToURI(String urlString) {
		URI uri = null;
		
		try {
			URL url = new URL(urlString);
			// Escapes only what a URI does not allow, so the escapes of query values stay as they are.
			uri = new URI(Uri.encode(url.toString(), ":/?#[]@!$&'()*+,;=%"));
		} catch (Exception e) {

		}
		
		return uri;
	}
	
	public static void logSDKVersion(String tag) {
		// Logged at verbose level under the caller's tag.
		final String AG_SDK_SIGNATURE = "AG_ANDROID_SDK v2.4.1 (4d528a0f070b4ff7824b7de8915baa9c7e586f72)";
		Log.v(tag, AG_SDK_SIGNATURE);
    }
	
	/**
	 * A null value removes the key instead of storing null; commit writes synchronously before
	 * returning.
	 */
	protected static void writeToSharedPreferences(Context context, String key, String value) {
		if (context == null || key == null) {
			return;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		if (value != null) {
			sharedPreferencesEditor.putString(key, value);
		} else {
			sharedPreferencesEditor.remove(key);
		}
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * Same as the String overload, but for boxed Boolean values; null removes the key.
	 */
	protected static void writeToSharedPreferences(Context context, String key, Boolean value) {
		if (context == null || key == null) {
			return;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);
		SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
		if (value != null) {
			sharedPreferencesEditor.putBoolean(key, value);
		} else {
			sharedPreferencesEditor.remove(key);
		}
		sharedPreferencesEditor.commit();
	}
	
	/**
	 * A null context or key returns false, ignoring the given default.
	 */
	protected static boolean getBooleanFromSharedPreferences(Context context, String key, boolean defaultValue) {
		if (context == null || key == null) {
			return false;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);    	
		return sharedPreferences.getBoolean(key, defaultValue);
	}
	
	/**
	 * A null context or key returns null, not the given default, so getSserverAddress would then
	 * produce the scheme followed by "null".
	 */
	protected static String getStringFromSharedPreferences(Context context, String key, String defaultValue) {
		if (context == null || key == null) {
			return null;
		}
		
		SharedPreferences sharedPreferences = context.getSharedPreferences("RALVATRA_SDK_PREF", Context.MODE_PRIVATE);    	
		return sharedPreferences.getString(key, defaultValue);
	}
	
	/**
	 * Splits on "&" and then on the first "=" without URL-decoding: "a=1&b&a=2" gives {a=2, b=""}
	 * with a kept in first position, "a=1=2" gives a="1=2", and "" gives one entry mapping "" to
	 * "".
	 */
	public static Map<String, String> parseQuery(String queryString) {
		Map<String, String> query_pairs = new LinkedHashMap<String, String>();
		
		if (queryString == null) {
			return query_pairs;
		}
		
		String[] pairs = queryString.split("&");
		if (pairs == null) {
			return query_pairs;
		}
		
		for (String pair : pairs) {
			int idx = pair.indexOf("=");
			// A name without "=" gets an empty value.
			query_pairs.put(idx < 0 ? pair : pair.substring(0, idx),
					idx < 0 ? "" : pair.substring(idx + 1));
		}
		
		return query_pairs;
	}
	
	/**
	 * Returns the app's external files directory path, or null, with an error log, when external
	 * storage is unavailable; a null context throws.
	 */
	public static String getExtFilseDirString(Context context) {
		String extFilesDirPath = null;
		File extFiesDir = context.getExternalFilesDir(null);
		if (extFiesDir != null && extFiesDir.getAbsolutePath() != null) {
			extFilesDirPath = extFiesDir.getAbsolutePath();
		} else {
			Log.e(LOG_TAG, "ERROR: Cannot get extFiesDir");
		}
		return extFilesDirPath;
	}
	
}
