// Stand-in for Brightcove's media API class com.brightcove.mobile.mediaapi.model.Rendition (only what VideoPlayerActivity uses).
package com.brightcove.mobile.mediaapi.model;

/**
 * One encoding of a video: its rate in bits per second and the URL it plays from.
 */
public class Rendition {
    private final Integer encodingRate;
    private final String url;

    public Rendition(Integer encodingRate, String url) {
        this.encodingRate = encodingRate;
        this.url = url;
    }

    public Integer getEncodingRate() {
        return encodingRate;
    }

    public String getUrl() {
        return url;
    }
}
