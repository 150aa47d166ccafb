// Stand-in for Google IMA SDK v3's ContentProgressProvider (com.google.ads.interactivemedia.v3.api.player): where the content's progress is read.
package com.google.ads.interactivemedia.v3.api.player;

public interface ContentProgressProvider {
    VideoProgressUpdate getContentProgress();
}
