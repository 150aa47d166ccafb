// Stand-in for Google IMA SDK v3's AdEvent (com.google.ads.interactivemedia.v3.api): what an ads manager tells the app as its ad goes on.
package com.google.ads.interactivemedia.v3.api;

public class AdEvent {

    public enum AdEventType {
        LOADED, CONTENT_PAUSE_REQUESTED, STARTED, CONTENT_RESUME_REQUESTED, COMPLETED, ALL_ADS_COMPLETED
    }

    private final AdEventType type;

    AdEvent(AdEventType type) {
        this.type = type;
    }

    public AdEventType getType() {
        return type;
    }

    public interface AdEventListener {
        void onAdEvent(AdEvent event);
    }
}
