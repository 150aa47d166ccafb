package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.CalendarContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.view.WrappingSlidingDrawer;
import com.ralvatra.mraid.view.Browser;
import com.ralvatra.sdk.AGCacheManager;
import com.ralvatra.sdk.AGSpotView;
import com.ralvatra.sdk.model.AGAdSize;
import com.ralvatra.sdk.model.AGHttpClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.TimeZone;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.http.client.methods.HttpGet;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.dralanor.valritra.HttpsRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * The ads of the host: the banner drawer and the full-screen home spot, served by the ad service's
 * stand-in, which the SDK's own setting (registerEnvironment) points at.
 */
@RunWith(HttpsRunner.class)
public class HostActivityAdsTest {

    /**
     * A new server is assigned before every test.
     */
    private AdServer ads;

    @Before
    public void startServers() throws Exception {
        // AppRun starts the back end only once per sandbox, so this call is cheap after the first
        // test.
        AppRun.backend();
        ads = AdServer.start();
        // The tests that expect an image ad rely on this reset. The HTML tests set the banner spot
        // id before they launch.
        ads.setHtmlSpot(null);
        // This must come before launchUntil, because the banner asks for its ad as soon as the
        // host is up.
        AGSpotView.registerEnvironment(RuntimeEnvironment.getApplication(), ads.getAddress());
    }

    private static AGSpotView banner(HostActivity host) {
        // The banner is the first child of the content view. show appends its spots after it, so
        // index 0 still finds the banner.
        return (AGSpotView) ((ViewGroup) host.findViewById(R.id.content)).getChildAt(0);
    }

    @Test
    public void bannerOpensOnAnAdAndClosesFiveSecondsLater() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        final WrappingSlidingDrawer drawer = (WrappingSlidingDrawer) host.findViewById(R.id.drawer);
        // waitFor returns false at its timeout, so the test fails after 20 s instead of hanging.
        assertTrue(AppRun.waitFor(() -> drawer.isOpened(), 20000));
        assertNotNull(banner(host).getAdImageView());
        assertTrue(AppRun.waitFor(() -> !drawer.isOpened(), 20000));
    }

    @Test
    public void homeSpotCountsDownAndGoes() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        final View container = host.findViewById(R.id.host_ad_container);
        final TextView counter = (TextView) host.findViewById(R.id.host_ad_close_counter_tv);
        assertTrue(AppRun.waitFor(() -> container.getVisibility() == View.VISIBLE, 20000));
        // The counter must show a 5 within 3 s of the container appearing.
        assertTrue(AppRun.waitFor(() -> counter.getText().toString().contains("5"), 3000));
        assertTrue(AppRun.waitFor(() -> container.getVisibility() == View.GONE, 20000));
    }

    @Test
    public void closeButtonRemovesHomeSpot() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        final View container = host.findViewById(R.id.host_ad_container);
        assertTrue(AppRun.waitFor(() -> container.getVisibility() == View.VISIBLE, 20000));
        host.findViewById(R.id.host_ad_close_btn).performClick();
        // This is read right after the click without running the looper, so the close must hide
        // the container at once.
        assertEquals(View.GONE, container.getVisibility());
    }

    @Test
    public void tapOnImageAdOpensItsClickUrl() throws Exception {
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        assertTrue(AppRun.waitFor(() -> banner(host).getAdImageView() != null, 20000));
        banner(host).getAdImageView().performClick();
        // Nothing was started if this is null, and the next line then fails.
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        // The actual URL is the failure message, so a mismatch shows what was opened.
        assertTrue(open.getDataString(), open.getDataString().startsWith("https://" + ads.getAddress() + AdServer.LANDING_PATH + "?as=banner"));
    }

    @Test
    public void tapOnImageAdWithNoBrowserKeepsTheAppUp() throws Exception {
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        assertTrue(AppRun.waitFor(() -> banner(host).getAdImageView() != null, 20000));
        // With this flag, startActivity throws when no activity resolves the intent. The assertion
        // below shows the SDK catches that and the test keeps running.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        banner(host).getAdImageView().performClick();
        assertNull(shadowOf(host).getNextStartedActivity());
    }

    @Test
    public void adRequestSendsWebViewCookieValuesWhole() throws Exception {
        // The value ends in '=', which a cookie parser can cut off. The request must carry it
        // unchanged.
        CookieManager.getInstance().setCookie("https://" + ads.getAddress(), "token=YWI=");
        AGHttpClient client = new AGHttpClient(RuntimeEnvironment.getApplication());
        client.agExecute(new HttpGet("https://" + ads.getAddress() + "/status"));
        // Index 0 takes for granted that the store holds only this cookie.
        assertEquals("YWI=", client.getCookieStore().getCookies().get(0).getValue());
    }

    /** The host, once its banner shows an HTML (MRAID) ad. */
    private HostActivity mraidHost() throws Exception {
        // Set before the launch, so the banner's first request already gets the HTML ad.
        ads.setHtmlSpot(RuntimeEnvironment.getApplication().getString(R.string.ralvatra_banner_spot_id));
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        assertTrue(AppRun.waitFor(() -> banner(host).getAdWebView() != null, 20000));
        return host;
    }

    @Test
    public void mraidPageIsToldItStartsInTheDefaultState() throws Exception {
        HostActivity host = mraidHost();
        WebView ad = banner(host).getAdWebView();
        // Called directly, since the shadow WebView loads nothing. The state reaches the page
        // through loadUrl, which the shadow records.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "file:///");
        assertTrue(shadowOf(ad).getLastLoadedUrl(), shadowOf(ad).getLastLoadedUrl().contains("state:'default'"));
    }

    @Test
    public void mraidAdIsRefusedTheLocation() throws Exception {
        HostActivity host = mraidHost();
        WebView ad = banner(host).getAdWebView();
        // This starts at true, so the test fails if the callback is never called.
        final boolean[] allowed = {true};
        shadowOf(ad).getWebChromeClient().onGeolocationPermissionsShowPrompt("https://elsewhere.example", (origin, allow, retain) -> allowed[0] = allow);
        assertFalse(allowed[0]);
    }

    @Test
    public void mraidCalendarEventTakesAnRfc3339Start() throws Exception {
        HostActivity host = mraidHost();
        WebView ad = banner(host).getAdWebView();
        String event = "{\"description\":\"Finale\",\"start\":\"2026-12-21T20:00:00-05:00\"}";
        // The JSON is URL-encoded as the bridge would send it. The start carries its own offset,
        // so the expected value in epoch milliseconds does not depend on the default time zone.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mraid://createCalendarEvent?parameters=" + URLEncoder.encode(event, "UTF-8"));
        Intent edit = shadowOf(host).getNextStartedActivity();
        // A missing extra gives 0, which fails the equality.
        assertEquals(1797901200000L, edit.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0));
    }

    @Test
    public void adRequestSendsTheLocalTimeWithItsOffset() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Changed before the launch, so the ad request is built with a +05 offset. The finally
        // block restores the zone for the other tests in this JVM.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Kolkata"));
        try {
            final HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
            assertTrue(AppRun.waitFor(() -> banner(host).getAdImageView() != null, 20000));
            assertTrue(ads.adParameter("AG_LT"), ads.adParameter("AG_LT").contains("+05"));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void mraidOpenShowsTheLinkInTheBrowser() throws Exception {
        ads.setHtmlSpot(RuntimeEnvironment.getApplication().getString(R.string.ralvatra_banner_spot_id));
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        assertTrue(AppRun.waitFor(() -> banner(host).getAdWebView() != null, 20000));
        WebView ad = banner(host).getAdWebView();
        // The ad's HTML arrives through loadDataWithBaseURL with the MRAID bridge already in it.
        assertTrue(shadowOf(ad).getLastLoadDataWithBaseURL().data.contains("window.mraidview"));

        // What the bridge (ag_assets/mraid.js) asks when the ad's link calls mraid.open(url).
        String landing = "https://" + ads.getAddress() + AdServer.LANDING_PATH;
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mraid://open?url=" + URLEncoder.encode(landing, "UTF-8"));
        Intent open = shadowOf(host).getNextStartedActivity();
        assertEquals(Browser.class.getName(), open.getComponent().getClassName());
        // Builds the Browser from the intent, as the system would.
        Browser browser = Robolectric.buildActivity(Browser.class, open).setup().get();
        // setContentView makes the WebView the only child of the content view.
        WebView page = (WebView) ((ViewGroup) browser.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(landing, shadowOf(page).getLastLoadedUrl());
    }

    @Test
    public void mraidExpandThenCloseGoesBackIntoTheBanner() throws Exception {
        ads.setHtmlSpot(RuntimeEnvironment.getApplication().getString(R.string.ralvatra_banner_spot_id));
        final HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        assertTrue(AppRun.waitFor(() -> banner(host).getAdWebView() != null, 20000));
        WebView ad = banner(host).getAdWebView();
        Result events = new Result();
        banner(host).addEventListener(events);
        // As in the default-state test, the page is first told it has finished loading.
        shadowOf(ad).getWebViewClient().onPageFinished(ad, "file:///");

        String properties = "{\"expandProperties\":{\"width\":300,\"height\":400},\"orientationProperties\":{\"allowOrientationChange\":true}}";
        // Expand takes the WebView out of the banner and close puts it back. Both are checked
        // right after the call, with no looper run between.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mraid://expand?expandProperties=" + URLEncoder.encode(properties, "UTF-8"));
        assertTrue(events.expanded);
        assertTrue(ad.getParent() != banner(host));
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mraid://close");
        assertTrue(events.closed);
        assertEquals(banner(host), ad.getParent());

        // A bare name in the query, as an ad may write it, leaves the command working.
        shadowOf(ad).getWebViewClient().shouldOverrideUrlLoading(ad, "mraid://expand?modal&expandProperties=" + URLEncoder.encode(properties, "UTF-8"));
        // Passing only needs the WebView to leave the banner again; this case is not closed
        // afterwards.
        assertTrue(ad.getParent() != banner(host));
    }

    @Test
    public void offlineBundleAdShowsUntilFlushed() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        // The cache is a shared singleton that each test initializes before use.
        AGCacheManager cache = AGCacheManager.getInstance().initialize(host);
        // processAdsBundle returns whether the bundle was stored.
        assertTrue(cache.processAdsBundle(new ByteArrayInputStream(bundle(BOOKINGS, PLACEMENTS, true)), "edition"));
        // A cached-mode spot whose name and section match spot 7 in the bundle.
        final Result bundled = show(host);
        assertTrue(AppRun.waitFor(() -> bundled.received, 10000));
        // The text is the body of the bundle's ad.html.
        assertTrue(shadowOf(bundled.spot.getAdWebView()).getLastLoadDataWithBaseURL().data.contains("Pub hors ligne"));

        // Once the cache is flushed, the same spot gets onFailedToReceiveAd.
        cache.flushAllAds();
        final Result flushed = show(host);
        assertTrue(AppRun.waitFor(() -> flushed.failed, 10000));
    }

    @Test
    public void bundleMissingBookingsAdUnitIdsOrFolderEntriesIsStillStored() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        AGCacheManager cache = AGCacheManager.getInstance().initialize(host);
        cache.flushAllAds();
        // An empty string drops the bookings key whole, and the JSON stays valid because each
        // fragment ends in a comma. The files are still unpacked.
        assertTrue(cache.processAdsBundle(new ByteArrayInputStream(bundle("", PLACEMENTS, true)), "edition"));
        // The path is Ads/, then the ad unit's id, then its html_file.
        assertTrue(new File(cache.agWebRootDirPath, "Ads/4/ad.html").exists());

        cache.flushAllAds();
        // Placement 5 has no ad_unit_ids. This bundle also has no folder entry.
        String placements = "\"placements\":{\"5\":{\"id\":5},\"3\":{\"id\":3,\"ad_unit_ids\":[4]}},";
        assertTrue(cache.processAdsBundle(new ByteArrayInputStream(bundle(BOOKINGS, placements, false)), "edition"));
        final Result bundled = show(host);
        assertTrue(AppRun.waitFor(() -> bundled.received, 10000));
        // Flushed again so that later tests start from an empty cache.
        cache.flushAllAds();
    }

    @Test
    public void damagedBundleIsNotReportedStored() throws Exception {
        // No launch is needed, because only the cache is exercised.
        AGCacheManager cache = AGCacheManager.getInstance().initialize(RuntimeEnvironment.getApplication());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        zip.putNextEntry(new ZipEntry("b/bundle.json"));
        // The JSON is cut off, so parsing it fails.
        zip.write("{\"section_level_1\":".getBytes(StandardCharsets.UTF_8));
        zip.close();
        // The stored path and the preview path must both report the failure.
        assertFalse(cache.processAdsBundle(new ByteArrayInputStream(bytes.toByteArray()), "edition"));
        assertFalse(cache.processAdsPreviewBundle(new ByteArrayInputStream(bytes.toByteArray())));
    }

    private static class Result extends AGSpotView.AGSpotEventListener {
        AGSpotView spot;
        /**
         * These two are volatile because waitFor polls them on the test thread.
         */
        volatile boolean received;
        volatile boolean failed;
        /**
         * These two are set during shouldOverrideUrlLoading and asserted right after it.
         */
        boolean expanded;
        boolean closed;

        @Override
        public void onAdExpand(AGSpotView ralvatraSpot) {
            expanded = true;
        }

        @Override
        public void onAdCloseExpanded(AGSpotView ralvatraSpot) {
            closed = true;
        }

        @Override
        public void onReceiveAd(AGSpotView ralvatraSpot) {
            received = true;
        }

        @Override
        public void onFailedToReceiveAd(AGSpotView ralvatraSpot, int errorCode) {
            failed = true;
        }
    }

    /** A cached-mode spot of the bundle's edition, in the banner drawer. */
    private static Result show(HostActivity host) {
        Result result = new Result();
        result.spot = new AGSpotView(host, "bas", "edition", AGAdSize.AG_FORMAT_MMA_XXLARGE);
        result.spot.addEventListener(result);
        ((ViewGroup) host.findViewById(R.id.content)).addView(result.spot);
        // The spot is already in the window when it starts its request.
        result.spot.startUpdate();
        return result;
    }

    /**
     * The path goes edition, then a, then b, then position 1, then format 2, then placement 3,
     * matching spot 7's sections, position_id and format_id.
     */
    private static final String BOOKINGS = "\"bookings\":{\"edition\":{\"a\":{\"b\":{\"positions\":{\"1\":{\"formats\":{\"2\":{\"placement_ids\":[3]}}}}}}}},";
    private static final String PLACEMENTS = "\"placements\":{\"3\":{\"id\":3,\"ad_unit_ids\":[4]}},";

    /**
     * An ad bundle: spot 7 ("bas") booked through placement 3 to the HTML ad unit 4, with the given
     * bookings and placements, and with or without the archive's folder entry.
     */
    private byte[] bundle(String bookings, String placements, boolean folderEntry) throws Exception {
        String json = "{\"section_level_1\":\"edition\",\"download_tracker\":\"/track/bundle\","
                + "\"env\":{\"delivery\":{\"https\":{\"hostname\":\"" + ads.getAddress() + "\"}}},"
                + "\"spots\":{\"7\":{\"id\":\"7\",\"name\":\"bas\",\"section_level_1\":\"edition\",\"section_level_2\":\"a\","
                + "\"section_level_3\":\"b\",\"position_id\":1,\"format_id\":2}}," + bookings + placements
                + "\"ad_units\":{\"4\":{\"id\":4,\"template\":\"THtml5\",\"ad_unit_files\":{\"html_file\":\"ad.html\"}}}}";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream(bytes);
        // Archives with and without a directory entry for b/ must both be stored.
        if (folderEntry) {
            zip.putNextEntry(new ZipEntry("b/"));
        }
        zip.putNextEntry(new ZipEntry("b/bundle.json"));
        zip.write(json.getBytes(StandardCharsets.UTF_8));
        zip.putNextEntry(new ZipEntry("b/ad.html"));
        zip.write("<html><head></head><body>Pub hors ligne</body></html>".getBytes(StandardCharsets.UTF_8));
        // close writes the zip's central directory; without it the bytes are not a readable
        // archive.
        zip.close();
        return bytes.toByteArray();
    }
}
