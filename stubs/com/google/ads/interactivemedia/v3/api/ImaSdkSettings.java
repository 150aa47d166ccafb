// Stand-in for Google IMA SDK v3's ImaSdkSettings (com.google.ads.interactivemedia.v3.api): the settings an ads loader is made with.
package com.google.ads.interactivemedia.v3.api;

public class ImaSdkSettings {
    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }
}
