// Stand-in for Google IMA SDK v3's AdsRenderingSettings (com.google.ads.interactivemedia.v3.api): the settings an ads manager is started with.
package com.google.ads.interactivemedia.v3.api;

import java.util.List;

public class AdsRenderingSettings {
    private List<String> mimeTypes;

    AdsRenderingSettings() {
    }

    /**
     * The types are kept only, and nothing reads them. IMA picks the ad's media file by them.
     */
    public void setMimeTypes(List<String> mimeTypes) {
        this.mimeTypes = mimeTypes;
    }
}
