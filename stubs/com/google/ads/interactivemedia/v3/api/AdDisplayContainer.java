// Stand-in for Google IMA SDK v3's AdDisplayContainer (com.google.ads.interactivemedia.v3.api): the app's ad player and the view group for ad UI.
package com.google.ads.interactivemedia.v3.api;

import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

public class AdDisplayContainer {
    private VideoAdPlayer player;
    private ViewGroup adContainer;

    AdDisplayContainer() {
    }

    public void setPlayer(VideoAdPlayer player) {
        this.player = player;
    }

    /**
     * Kept only: this stand-in draws no ad UI of its own.
     */
    public void setAdContainer(ViewGroup adContainer) {
        this.adContainer = adContainer;
    }

    VideoAdPlayer getPlayer() {
        return player;
    }
}
