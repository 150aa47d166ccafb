/*
 * Gathers the SDK's fixed strings and numbers in one place: build identifiers, server scheme, host
 * and path parts, ad type names, preference and parameter keys, JSON field names and local
 * broadcast actions. It has only static final fields and no logic. The session manager takes two
 * values from it: the message of the exception raised on a non-OK session response, and the action
 * of the broadcast sent once a session is set.
 */
package com.ralvatra.sdk.model;

public class AGRalvaTraConstant {

	// CONFIG PARAM
	public static final boolean	DEBUG									= false;
	public static final String	VERSION						= "2.4.1";
	/**
	 * Opaque build identifier, kept as written.
	 */
	public static final String	BUILD						= "4d528a0f070b4ff7824b7de8915baa9c7e586f72";

	// BUILD PARAM
	public static final String	SERVER_PROTOCOL				= "http://";
	/**
	 * Both scheme prefixes end in "://", so a host can be appended to either one directly.
	 */
	public static final String	SERVER_PROTOCOL_SSL			= "https://";

	/**
	 * Host and path parts; every path starts with "/", so a path can follow the host with no extra
	 * separator, e.g. the host followed by "/session".
	 */
	public static final String	SERVER_ADRESS				= "d.adserver.example";
	public static final String	SERVER_URL					= "/impressions/int_nc/";
	public static final String	SERVER_SESSION_URL			= "/session";
	public static final String	SERVER_STATUS_URL			= "/status";
	public static final String	SERVER_MOBILE_STATS_URL		= "/mobile_stats";
	public static final Integer	DEFAULT_REFRESH_TIME		= 45;

	// PLATFORM
	public static final String	PLATFORM					= "ANDROID";

	// Reg Event
	public static final String	RALVATRA_PROTOCOL				= "ralvatra://";
	/**
	 * The regevent string starts with RALVATRA_PROTOCOL, so a prefix check on the protocol also
	 * matches it.
	 */
	public static final String	RALVATRA_REGEVENT				= "ralvatra://regevent";

	// COOKIE
	public static final String	COOKIE_SESSION_NAME			= "RalvaTra_Session";



	// JSON TYPE
	public static final String	TYPE_IMAGE					= "MobileApp::MImage";
	public static final String	TYPE_HTML5					= "MobileApp::MHtml5";
	public static final String	TYPE_CUSTOMJAVASCRIPT		= "MobileApp::MJavascript";
	/**
	 * Unlike the other type names this one ends in a hyphen, so a full type name would extend it
	 * rather than equal it.
	 */
	public static final String	TYPE_NATIVETHIRDPARTY		= "MobileApp::MNative-";
	public static final String  TYPE_THIRDPARTY				= "MobileApp::MThirdParty";
	public static final String  TYPE_TABLET_HTML5			= "TabletApp::THtml5";
	/**
	 * The tablet JavaScript type keeps the mobile "MJavascript" suffix, so only the "TabletApp::"
	 * prefix sets it apart from TYPE_CUSTOMJAVASCRIPT.
	 */
	public static final String  TYPE_TABLET_CUSTOMJAVASCRIPT= "TabletApp::MJavascript";
	
	// CACHE
	public static final String	PARAM_SERVER_ADRESS			= "SERVER_ADRESS";
	public static final String	USE_HTTPS					= "USE_HTTPS";
	public static final String  CHIP_KEY					= "CHIP_KEY";
	public static final String	RALVATRA_SDK_PREF				= "RALVATRA_SDK_PREF";
	/**
	 * Message of the IOException the session request throws when the response is missing or its
	 * status is not 200; the spelling is kept exactly as written.
	 */
	public static final String	AG_HTTP_STSTUS_NOT_OK		= "AG_HTTP_STSTUS_NOT_OK";

	// Param Name
	public static final String	PARAM_AG_SDK_VERSION		= "AG_SDK_VERSION";
	/**
	 * Parameter names mostly use the AG_ prefix, while the two geolocation names below use
	 * camelCase instead.
	 */
	public static final String	PARAM_AG_SDK_BUILD			= "AG_SDK_BUILD";
	public static final String	PARAM_AG_SESSID				= "AG_SESSID";
	public static final String	PARAM_AG_SYSTEM_NAME		= "AG_SYSTEM_NAME";
	public static final String	PARAM_AG_SYSTEM_VERSION		= "AG_SYSTEM_VERSION";
	public static final String	PARAM_AG_DEVICE_MODEL		= "AG_DEVICE_MODEL";
	public static final String	PARAM_AG_APP_VERSION		= "AG_APP_VERSION";
	public static final String	PARAM_AG_APP_BUNDLE_VERSION	= "AG_APP_BUNDLE_VERSION";
	public static final String	PARAM_AG_APP_ID				= "AG_APP_ID";
	public static final String	PARAM_AG_MOBILE_APP_ID		= "AG_MOBILE_APP_ID";
	public static final String	PARAM_AG_ANDROID_ID			= "AG_ANDROID_ID";
	public static final String	PARAM_AG_APP_NAME			= "AG_APP_NAME";
	public static final String	PARAM_AG_MOBILE_APP_CHIP_KEY= "AG_MOBILE_APP_CHIP_KEY";
	public static final String	PARAM_AG_R					= "AG_R";
	public static final String	PARAM_AG_LT					= "AG_LT";
	public static final String	PARAM_AG_GEO_LAT			= "mobileGeoLat";
	public static final String	PARAM_AG_GEO_LON			= "mobileGeoLon";


	// JSON KEY
	public static final String	JSON_PAYLOAD				= "payload";
	/**
	 * Top-level JSON keys of a server response.
	 */
	public static final String	JSON_DELIVERY				= "delivery";
	public static final String	JSON_INTERACTIONS			= "interactions";

	// PAYLOAD
	public static final String	JSON_TRACKER				= "impression_tracker";
	/**
	 * Keys read inside the payload object.
	 */
	public static final String	JSON_BUCKET					= "bucket";
	public static final String	JSON_CLICK_TRACKER			= "click_tracker";
	public static final String	JSON_CLICKS					= "clicks";
	public static final String	JSON_CLICKS_TAG				= "clickTAG";
	public static final String	JSON_ASSET					= "assets";


	// "ASSET_DELIVERY"
	public static final String	JSON_FILES					= "files";

	/**
	 * Keys for the format dimensions inside the variables object.
	 */
	public static final String	JSON_VARIABLES				= "variables";
	public static final String	JSON_VARIABLES_FORMAT_HEIGHT= "format_height";
	public static final String	JSON_VARIABLES_FORMAT_WIDTH	= "format_width";

	// TEMPLATE
	public static final String	JSON_TEMPLATE				= "template";
	public static final String	JSON_FILES_HTML				= "html_file";

	// JSON_FILES (one file)
	public static final String	JSON_FILES_IMAGE			= "image";
	/**
	 * Keys describing a single file entry.
	 */
	public static final String	JSON_HOST					= "hostname";
	public static final String	JSON_ENV					= "env";
	public static final String	JSON_HTTP					= "http";
	public static final String	JSON_HTTPS					= "https";

	// JSON_NETWORK (MNetworkItem)
	public static final String	JSON_NETWORK_MODULE			= "network_module";
	/**
	 * Keys for third-party network items.
	 */
	public static final String	JSON_NETWORK_PARAM			= "network_params";
	public static final String	JSON_THIRDPARTY_VARIABLE_URL= "thirdparty_witness_url";

	// NOTIFICATION
	public static final String	NOTIFICATION_SESSION_MANAGER_IS_SET = "Session is Set";
	/**
	 * Broadcast action strings. NOTIFICATION_SESSION_MANAGER_IS_SET is sent through
	 * LocalBroadcastManager when a session request succeeds outside reset mode, so receivers must
	 * filter on the exact string, spaces included.
	 */
	public static final String	NOTIFICATION_DID_REQUEST_URL_FROM_CACHE = "did_request_url_from_cache";

}
