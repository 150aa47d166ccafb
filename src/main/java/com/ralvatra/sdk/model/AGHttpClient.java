/*
 * Extends the Apache HTTP client so each request carries the session manager's default user agent
 * and the WebView cookies for its host, then copies the client's cookies back into the WebView
 * cookie store after the response. agExecute runs these steps in order: user agent, cookies in,
 * execute, cookies out. A failure before or during execution yields a null response instead of an
 * exception, while a failure in the final cookie sync still returns the response.
 */
package com.ralvatra.sdk.model;

import android.content.Context;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.ralvatra.sdk.AGSessionManager;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URI;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;

public class AGHttpClient extends DefaultHttpClient {

	private final static String		LOG_TAG								= "AGHttpClient";

	private static final String		AG_COOKIE_UID						= "RalvaTra_UID";
	private static final String		AG_COOKIE_UID_DOMAIN				= ".adserver.example";

	private WeakReference<Context>	applicationContext					= null;

	public AGHttpClient(Context context) {
		applicationContext = new WeakReference<Context>(context.getApplicationContext());
	}


	/**
	 * Runs the request without clearing WebView session cookies first.
	 */
	public HttpResponse agExecute(HttpUriRequest request) throws IOException {
		return agExecute(request, false);
	}



	public HttpResponse agExecute(HttpUriRequest request, boolean resetSession) {
		HttpResponse response = null;

		if (request == null) {
			Log.d(LOG_TAG, "agExecute: request is null");
		} else {
			try {
				// set user-agent in the http request
				setUserAgentInRequest(request);
				// set cookies
				setCookiesInRequest(request);
				// execute the request
				response = super.execute(request);
				// Sync Cookies
				syncCookies(request, resetSession);

			} catch (Exception e) {
				// ignore
			}
		}
		return response;
	}


	private void setUserAgentInRequest(HttpUriRequest request) {
		try { 
			// Initializes the session manager on first use so a user agent can be read from it.
			if (!AGSessionManager.getInstance().isInitialized()) {
				AGSessionManager.getInstance().initialize(applicationContext.get());
			}
			request.setHeader("User-Agent", AGSessionManager.getInstance().getDefaultUserAgent());
		} catch (Exception e) {}
	}


	private HttpUriRequest setCookiesInRequest(HttpUriRequest request) {
		URI uri	= request.getURI();

		try {

			CookieManager cookieManager = CookieManager.getInstance();
			if (uri != null && cookieManager != null && cookieManager.hasCookies()) {

				// Cookies are looked up by scheme and host only; a header such as "a=1; b=2"
				// splits on ";" into two cookies.
				String currentCookies	= cookieManager.getCookie(uri.getScheme() + "://" + uri.getHost());

				if (currentCookies != null) {

					String[] cookies		= currentCookies.split(";");


					for (String cookie : cookies) {

						try {
							// A cookie without "=" throws on contents[1] and is skipped. Values
							// containing "=" are kept whole, as only the first "=" splits.
							String[] contents		= cookie.split("=", 2);
							BasicClientCookie bcc	= new BasicClientCookie(contents[0].trim(), contents[1].trim());

							// The UID cookie always gets the fixed shared domain; every other
							// cookie is scoped to the request host with a leading dot.
							if (contents[0].trim().equalsIgnoreCase(AG_COOKIE_UID)) {
								bcc.setDomain(AG_COOKIE_UID_DOMAIN);
							} else {
								bcc.setDomain("."+uri.getHost());
							}
							getCookieStore().addCookie(bcc);		
						} catch (Exception e) {}
					}
				}
			}
		} catch (Exception e) {
			// ignore
		}

		return request;
	}


	private void syncCookies(HttpUriRequest request, boolean resetSession) {
		URI uri 					= request.getURI();		
		List<Cookie> cookies		= getCookieStore().getCookies();
		// Nothing reaches the WebView when the client store is empty; with resetSession true,
		// WebView session cookies are removed before writing.
		if (!cookies.isEmpty()) {
			// remove session cookie
			if (resetSession) {
				CookieManager.getInstance().removeSessionCookie();
			}

			for (Cookie cookie : cookies) {		
				if (cookie != null && uri != null) {

					String domainAttribute 	= (cookie.getDomain() != null ? "; domain="+cookie.getDomain() : "").trim();	
					// Each cookie is written back as name=value plus its domain, e.g.
					// "RalvaTra_UID=abc; domain=" followed by the shared domain.
					String value 	= cookie.getName().trim()+"="+cookie.getValue().trim() + domainAttribute;
					CookieManager.getInstance().setCookie(uri.getScheme() + "://" + uri.getHost(), value);

				}
			}

			// Make sure the cookies will be synced
			try {
				// getInstance throws if no sync manager exists yet, so one is created from the
				// stored context before syncing.
				CookieSyncManager.getInstance();
			} catch (Exception e) {
				if (applicationContext != null && applicationContext.get() != null) {
					CookieSyncManager.createInstance(applicationContext.get());
				}
			}
			try {
				CookieSyncManager.getInstance().sync();
			} catch (Exception e) {
				// ignore
			}

		} 
	}

}
