// Stand-in for Google IMA SDK v3's AdsManager (com.google.ads.interactivemedia.v3.api): plays the ad of one request through the app's VideoAdPlayer and sends the ad events.
package com.google.ads.interactivemedia.v3.api;

import android.os.Handler;

import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;

import java.util.ArrayList;
import java.util.List;

/**
 * The ad tag is not fetched: its URL is handed to the app's player as the ad's media. init sends
 * LOADED; start sends CONTENT_PAUSE_REQUESTED, plays the ad and sends STARTED. When the player
 * says the ad ended, CONTENT_RESUME_REQUESTED, COMPLETED and ALL_ADS_COMPLETED follow; when it
 * says the ad failed, an AdErrorEvent does. Both follow on the main looper, outside the player's
 * own callback loop.
 */
public class AdsManager {
    private final AdsRequest request;
    private final Handler handler;
    private final List<AdEvent.AdEventListener> adEventListeners = new ArrayList<AdEvent.AdEventListener>();
    private final List<AdErrorEvent.AdErrorListener> adErrorListeners = new ArrayList<AdErrorEvent.AdErrorListener>();

    private boolean started;
    /** Set once the ad has ended, failed, or the manager is destroyed; later player calls are ignored. */
    private boolean done;

    private final VideoAdPlayer.VideoAdPlayerCallback playerCallback = new VideoAdPlayer.VideoAdPlayerCallback() {
        @Override
        public void onPlay() {
        }

        @Override
        public void onEnded() {
            finish(null);
        }

        @Override
        public void onError() {
            finish(new AdError(AdError.AdErrorType.PLAY, AdError.AdErrorCode.VIDEO_PLAY_ERROR, "The ad could not be played"));
        }
    };

    AdsManager(AdsRequest request, Handler handler) {
        this.request = request;
        this.handler = handler;
    }

    public void addAdEventListener(AdEvent.AdEventListener listener) {
        adEventListeners.add(listener);
    }

    public void addAdErrorListener(AdErrorEvent.AdErrorListener listener) {
        adErrorListeners.add(listener);
    }

    public void init(AdsRenderingSettings settings) {
        send(AdEvent.AdEventType.LOADED);
    }

    public void start() {
        VideoAdPlayer player = request.getAdDisplayContainer().getPlayer();
        send(AdEvent.AdEventType.CONTENT_PAUSE_REQUESTED);
        started = true;
        player.addCallback(playerCallback);
        player.loadAd(request.getAdTagUrl());
        player.playAd();
        send(AdEvent.AdEventType.STARTED);
    }

    /**
     * Resumes the ad on the app's player if it started and has not finished.
     */
    public void resume() {
        if (started && !done) {
            request.getAdDisplayContainer().getPlayer().resumeAd();
        }
    }

    public void destroy() {
        done = true;
    }

    private void finish(final AdError error) {
        if (done) {
            return;
        }
        done = true;
        handler.post(new Runnable() {
            @Override
            public void run() {
                request.getAdDisplayContainer().getPlayer().removeCallback(playerCallback);
                if (error != null) {
                    AdErrorEvent event = new AdErrorEvent(error);
                    for (AdErrorEvent.AdErrorListener listener : adErrorListeners) {
                        listener.onAdError(event);
                    }
                } else {
                    send(AdEvent.AdEventType.CONTENT_RESUME_REQUESTED);
                    send(AdEvent.AdEventType.COMPLETED);
                    send(AdEvent.AdEventType.ALL_ADS_COMPLETED);
                }
            }
        });
    }

    private void send(AdEvent.AdEventType type) {
        AdEvent event = new AdEvent(type);
        for (AdEvent.AdEventListener listener : adEventListeners) {
            listener.onAdEvent(event);
        }
    }
}
