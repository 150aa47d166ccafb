// Stand-in for Google IMA SDK v3's AdsManagerLoadedEvent (com.google.ads.interactivemedia.v3.api): hands a loaded ads manager to the app.
package com.google.ads.interactivemedia.v3.api;

public class AdsManagerLoadedEvent {
    private final AdsManager adsManager;

    AdsManagerLoadedEvent(AdsManager adsManager) {
        this.adsManager = adsManager;
    }

    public AdsManager getAdsManager() {
        return adsManager;
    }
}
