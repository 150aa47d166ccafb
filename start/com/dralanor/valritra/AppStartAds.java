package com.dralanor.valritra;

import android.view.View;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.view.WrappingSlidingDrawer;
import com.ralvatra.sdk.AGSpotView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import standin.AdServer;

/**
 * The start of the ads: with the ad service's stand-in running and the SDK's SERVER_ADRESS setting
 * pointed at it, the app is launched; after the splash the home ad spot counts down and goes, then
 * a tab change brings a new banner ad, whose drawer opens and closes 5 s later. Pictures:
 * target/screens/ads-{phone,tablet}-{home-spot,banner-open,banner-closed}.png.
 */
@RunWith(HttpsRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStartAds {

    @Test
    public void phone() throws Exception {
        start("ads-phone");
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tablet() throws Exception {
        start("ads-tablet");
    }

    private void start(String name) throws Exception {
        AppRun.backend();
        AdServer ads = AdServer.start();
        AGSpotView.registerEnvironment(RuntimeEnvironment.getApplication(), ads.getAddress());
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);

        final View homeSpot = host.findViewById(R.id.host_ad_container);
        final TextView counter = (TextView) host.findViewById(R.id.host_ad_close_counter_tv);
        // The counter has text only once the spot shows an ad.
        AppRun.waitFor(() -> homeSpot.getVisibility() == View.VISIBLE && counter.getText().length() > 0, 20000);
        // The wait's result is not checked, so the picture is taken after at most 3 s, whatever
        // the counter shows.
        AppRun.waitFor(() -> counter.getText().toString().contains("4"), 3000);
        // The waits do not assert anything, so the printed state tells whether each picture caught
        // what its name says.
        System.out.println("home spot: " + counter.getText());
        AppRun.screenshot(host, name + "-home-spot");
        AppRun.waitFor(() -> homeSpot.getVisibility() == View.GONE, 20000);

        final WrappingSlidingDrawer drawer = (WrappingSlidingDrawer) host.findViewById(R.id.drawer);
        // The drawer must be closed first, so that its opening after the tab change comes from the
        // new banner.
        AppRun.waitFor(() -> !drawer.isOpened(), 10000);
        HostTabs.open(host, VTab.LIVE);
        AppRun.waitFor(drawer::isOpened, 10000);
        // Half a second for the opening to finish drawing.
        AppRun.waitFor(() -> false, 500);
        System.out.println("banner open: " + drawer.isOpened());
        AppRun.screenshot(host, name + "-banner-open");
        // The drawer closes by itself. The wait allows up to 10 s.
        AppRun.waitFor(() -> !drawer.isOpened(), 10000);
        AppRun.waitFor(() -> false, 500);
        System.out.println("banner closed: " + !drawer.isOpened());
        AppRun.screenshot(host, name + "-banner-closed");
    }
}
