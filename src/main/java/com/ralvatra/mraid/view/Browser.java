package com.ralvatra.mraid.view;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Shows the URL given in the "extra_url" extra (MraidView's mraid.open) in a WebView of its own.
 */
public class Browser extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		WebView webView = new WebView(this);
		// Links followed on the page stay in this WebView.
		webView.setWebViewClient(new WebViewClient());
		// JavaScript is on so the landing page runs as it would in a browser.
		webView.getSettings().setJavaScriptEnabled(true);
		setContentView(webView);

		// The test reads this URL back as the WebView's last loaded URL.
		webView.loadUrl(getIntent().getStringExtra("extra_url"));
	}
}
