// Stand-in for Google IMA SDK v3's AdsLoader (com.google.ads.interactivemedia.v3.api): each request loads an ads manager for its ad tag.
package com.google.ads.interactivemedia.v3.api;

import android.content.Context;
import android.os.Handler;

import java.util.ArrayList;
import java.util.List;

/**
 * Requests are answered on the main looper, as a load from the network would be. The ad tag is not
 * fetched, so no load error arises here.
 */
public class AdsLoader {
    private final Handler handler;
    private final List<AdsLoadedListener> adsLoadedListeners = new ArrayList<AdsLoadedListener>();

    AdsLoader(Context context) {
        handler = new Handler(context.getMainLooper());
    }

    /**
     * No load error arises here, so the listener is never called by the loader; play errors go to
     * the ads manager's listeners.
     */
    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
    }

    public void addAdsLoadedListener(AdsLoadedListener listener) {
        adsLoadedListeners.add(listener);
    }

    public void requestAds(final AdsRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                AdsManagerLoadedEvent event = new AdsManagerLoadedEvent(new AdsManager(request, handler));
                for (AdsLoadedListener listener : adsLoadedListeners) {
                    listener.onAdsManagerLoaded(event);
                }
            }
        });
    }

    /**
     * Nothing to schedule: there are no ad rules here, the app requests its own post-rolls.
     */
    public void contentComplete() {
    }

    public interface AdsLoadedListener {
        void onAdsManagerLoaded(AdsManagerLoadedEvent event);
    }
}
