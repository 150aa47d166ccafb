// Stand-in for Brightcove's media API class com.brightcove.mobile.mediaapi.model.Video (only what VideoPlayerActivity uses).
package com.brightcove.mobile.mediaapi.model;

import java.util.List;

/**
 * A video found by ReadAPI, with its renditions.
 */
public class Video {
    private final List<Rendition> renditions;

    public Video(List<Rendition> renditions) {
        this.renditions = renditions;
    }

    public List<Rendition> getRenditions() {
        return renditions;
    }
}
