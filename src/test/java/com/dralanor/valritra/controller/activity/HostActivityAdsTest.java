package com.dralanor.valritra.controller.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.AppRun;
import com.dralanor.valritra.view.WrappingSlidingDrawer;
import com.ralvatra.sdk.AGSpotView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import com.dralanor.valritra.HttpsRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AdServer;

/**
 * The ads of the host: the banner drawer and the full-screen home spot, served by the ad service's
 * stand-in, which the SDK's own setting (registerEnvironment) points at.
 */
@RunWith(HttpsRunner.class)
public class HostActivityAdsTest {

    private AdServer ads;

    @Before
    public void startServers() throws Exception {
        AppRun.backend();
        ads = AdServer.start();
        ads.setHtmlSpot(null);
        AGSpotView.registerEnvironment(RuntimeEnvironment.getApplication(), ads.getAddress());
    }

    private static AGSpotView banner(HostActivity host) {
        return (AGSpotView) ((ViewGroup) host.findViewById(R.id.content)).getChildAt(0);
    }

    @Test
    public void bannerOpensOnAnAdAndClosesFiveSecondsLater() throws Exception {
        HostActivity host = AppRun.launchUntil(HostActivity.class, 30000);
        final WrappingSlidingDrawer drawer = (WrappingSlidingDrawer) host.findViewById(R.id.drawer);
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
        assertTrue(AppRun.waitFor(() -> counter.getText().toString().contains("5"), 3000));
        assertTrue(AppRun.waitFor(() -> container.getVisibility() == View.GONE, 20000));
    }
}
