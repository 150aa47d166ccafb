/*
 * Shows a web page, passed in as a URL extra, inside a WebView with its own back and forward
 * buttons. Callers open it through startActivityWithUrl or StartPlayWithUsOnClickListener, which
 * play the opening animation picked by getTransition. Tapping outside the page or pressing back
 * plays the reverse of that same animation. onCreate needs a non-null URL; without one it finishes
 * before any view is wired.
 */
package com.dralanor.valritra.controller.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;

import ca.valritra.vmobile.R;

import com.google.common.collect.ImmutableMap;
import com.dralanor.valritra.VApplication;
import com.dralanor.valritra.technical.animation.ActivityTransitions;
import com.dralanor.valritra.technical.helper.Device;

import java.util.Map;

/**
 * Activity showing the Play With Us web page
 *
 */
public class PlayWIthUsActivity extends BaseActivity {

    /**
     * Intent extra key that carries the page URL from startActivityWithUrl to onCreate.
     */
    public static final String EXTRA_URL = "url";

    private static String TAG = PlayWIthUsActivity.class.getSimpleName();

    private String url;
    private WebView webView;

    private ImageButton backButton;
    private ImageButton forwardButton;

    /**
     * Static helper method to start the activity
     *
     * @param activity The activity instance
     * @param url The activity URL
     */
    public static void startActivityWithUrl(Activity activity, String url) {
        Intent intent = new Intent(activity, PlayWIthUsActivity.class);
        intent.putExtra(EXTRA_URL, url);
        activity.startActivity(intent);
        // Applied right after startActivity, so the chosen animation replaces the default one for
        // this launch.
        getTransition(activity).overridePendingTransition();
    }

    /**
     * Phones get a slide-up-and-fade and every other device a plain fade. Closing makes the same
     * choice again, so the reverse animation matches the opening one.
     */
    private static ActivityTransitions.ActivityTransition getTransition(Activity activity) {
        return Device.isPhone(activity) ? ActivityTransitions.slideUpAndFade(activity) : ActivityTransitions.fadeInAndOut(activity);
    }

    /**
     * Click handler that opens the page and records an analytics event whose From attribute says
     * where the click came from.
     */
    public static class StartPlayWithUsOnClickListener implements View.OnClickListener {

        private Activity activity;

        private String url;
        private final String localyticsEvent;

        public StartPlayWithUsOnClickListener(Activity activity, String url, String localyticsEvent) {
            this.activity = activity;

            this.url = url;
            this.localyticsEvent = localyticsEvent;
        }

        public void onClick(View view) {
            // The activity starts before the event map is built. localyticsEvent must be non-null:
            // ImmutableMap.of rejects null values and would throw after the page had already
            // opened.
            PlayWIthUsActivity.startActivityWithUrl(activity, url);

            Map<String, String> attributes = ImmutableMap.of("From", localyticsEvent);
            VApplication.getApplication().getLocalytics().tagEvent("PlayWithUs", attributes);
        }
    }

    /**
     * Suppresses the lint warning raised by enabling JavaScript in the WebView below.
     */
    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.play_with_us);

        // The screen is tagged before the URL check, so an aborted open is still counted.
        getLocalytics().tagScreen("PlayWithUs");

        url = getIntent().getStringExtra(EXTRA_URL);
        // finish() does not stop onCreate, so it returns here without setting up the page.
        if (url == null) {
            Log.e(TAG, "tried to open the Play With Us Activity while there is no play with us at the moment");
            finish();
            return;
        }

        webView = (WebView) findViewById(R.id.pwu_webview);
        webView.getSettings().setJavaScriptEnabled(true);
        // Setting a WebViewClient keeps link navigation inside this WebView. Returning the default
        // from shouldOverrideUrlLoading lets the WebView load each link itself.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return super.shouldOverrideUrlLoading(view, url);
            }
        });

        webView.loadUrl(url);

        backButton = (ImageButton) findViewById(R.id.pwu_back_button);
        forwardButton = (ImageButton) findViewById(R.id.pwu_forward_button);

        initButtons();


        // Tapping the root area outside the page closes the activity with the reverse animation.
        findViewById(R.id.pwu_root).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                getTransition(PlayWIthUsActivity.this).overridePendingTransitionReverse();
            }
        });

        // This listener makes the bounding box consume its own taps, so taps on the page area
        // never reach the root listener that would close the activity.
        findViewById(R.id.pwu_boundingbox).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // do nothing
            }
        });
    }

    /**
     * The buttons step through the WebView's own history, not the activity stack.
     */
    private void initButtons() {
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goBack();
            }
        });

        forwardButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.goForward();
            }
        });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The back key goes to the activity's back handling, not to the WebView history, and the
        // reverse animation is applied to that close.
        getTransition(this).overridePendingTransitionReverse();
    }
}
