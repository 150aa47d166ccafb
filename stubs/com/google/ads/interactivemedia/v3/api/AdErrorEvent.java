// Stand-in for Google IMA SDK v3's AdErrorEvent (com.google.ads.interactivemedia.v3.api): tells the app that an ad failed.
package com.google.ads.interactivemedia.v3.api;

public class AdErrorEvent {
    private final AdError error;

    AdErrorEvent(AdError error) {
        this.error = error;
    }

    public AdError getError() {
        return error;
    }

    public interface AdErrorListener {
        void onAdError(AdErrorEvent event);
    }
}
