// Stand-in for Google IMA SDK v3's VideoAdPlayer (com.google.ads.interactivemedia.v3.api.player): the player the app hands over for ads to be played on.
package com.google.ads.interactivemedia.v3.api.player;

public interface VideoAdPlayer {
    void playAd();

    void loadAd(String url);

    void stopAd();

    void pauseAd();

    void resumeAd();

    void addCallback(VideoAdPlayerCallback callback);

    void removeCallback(VideoAdPlayerCallback callback);

    VideoProgressUpdate getAdProgress();

    /**
     * What the player tells the ads manager about the ad it plays.
     */
    interface VideoAdPlayerCallback {
        void onPlay();

        void onEnded();

        void onError();
    }
}
