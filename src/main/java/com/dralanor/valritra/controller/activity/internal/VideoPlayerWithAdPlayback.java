/*
 * Lets one VideoPlayer show both IMA ads and the main content, switching between them with the
 * mIsAdDisplayed flag. init() builds the VideoAdPlayer and ContentProgressProvider handed to IMA
 * and registers one player callback. That callback sends play, error and completion events to
 * IMA's ad callbacks while an ad is shown, and otherwise treats completion as the end of the
 * content. pauseContentForAdPlayback saves the content position before an ad.
 * resumeContentAfterAdPlayback reloads the content URL, seeks back to that position and plays, or
 * stays stopped if the content had already finished.
 */
package com.dralanor.valritra.controller.activity.internal;

import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.player.ContentProgressProvider;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to integrate the IMA SDK with your video player.
 */
public class VideoPlayerWithAdPlayback {
    private static final String TAG = VideoPlayerWithAdPlayback.class.getName();

    /**
     * Callbacks registered by IMA through addCallback; they are notified only while mIsAdDisplayed
     * is true.
     */
    private final List<VideoAdPlayer.VideoAdPlayerCallback> mAdCallbacks = new ArrayList<VideoAdPlayer.VideoAdPlayerCallback>(1);
    private ViewGroup mAdUiContainer;
    /**
     * Content position taken by savePosition just before an ad. It is restored by seeking after
     * the content URL is reloaded, and reset to 0 by init and resetComplete.
     */
    private int mSavedContentVideoPosition;

    private VideoAdPlayer mVideoAdPlayer;
    private VideoPlayer mVideoPlayer;
    private ContentProgressProvider mContentProgressProvider;
    private String mContentVideoUrl;
    private OnContentCompleteListener mOnContentCompleteListener;

    /**
     * Set by loadAd and playAd, and cleared only in resumeContentAfterAdPlayback when a content
     * URL is set. It decides whether player events belong to the ad or to the content.
     */
    private boolean mIsAdDisplayed;
    /**
     * Set once the content finishes outside an ad, so a later resume after a post-roll leaves the
     * player stopped instead of replaying.
     */
    private boolean mIsContentComplete;

    public VideoPlayerWithAdPlayback(VideoPlayer player, ViewGroup adUiContainer) {
        mVideoPlayer = player;
        mAdUiContainer = adUiContainer;
    }

    /**
     * Must run before getVideoAdPlayer or getContentProgressProvider, which return null until it
     * has run. The state flags are reset here, before the anonymous objects that read them are
     * built.
     */
    public void init() {
        mIsAdDisplayed = false;
        mSavedContentVideoPosition = 0;
        mIsContentComplete = false;

        this.mVideoAdPlayer = new VideoAdPlayer() {
            @Override
            public void playAd() {
                mIsAdDisplayed = true;
                mVideoPlayer.play();
            }

            @Override
            public void loadAd(String url) {
                mIsAdDisplayed = true;
                mVideoPlayer.setVideoPath(url);
            }

            @Override
            public void stopAd() {
                mVideoPlayer.stopPlayback();
            }

            @Override
            public void pauseAd() {
                mVideoPlayer.pause();
            }

            @Override
            public void resumeAd() {
                // Resuming an ad is the same as playing it: it sets the flag again and calls play
                // on the shared player.
                playAd();
            }

            @Override
            public void addCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.add(videoAdPlayerCallback);
            }

            @Override
            public void removeCallback(VideoAdPlayer.VideoAdPlayerCallback videoAdPlayerCallback) {
                mAdCallbacks.remove(videoAdPlayerCallback);
            }

            @Override
            public VideoProgressUpdate getAdProgress() {
                // A duration of 0 or less means the player has no loaded media yet. Either that or
                // content playing makes IMA get VIDEO_TIME_NOT_READY instead of a bogus position.
                if (!mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }
        };

        this.mContentProgressProvider = new ContentProgressProvider() {
            @Override
            public VideoProgressUpdate getContentProgress() {
                // The mirror of getAdProgress: while an ad is playing, content progress is
                // reported as not ready, so ad playback time is never taken as content time.
                if (mIsAdDisplayed || mVideoPlayer.getDuration() <= 0) {
                    return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
                }
                return new VideoProgressUpdate(mVideoPlayer.getCurrentPosition(), mVideoPlayer.getDuration());
            }
        };

        mVideoPlayer.addPlayerCallback(new VideoPlayer.PlayerCallback() {
            @Override
            public void onPlay() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onPlay();
                    }
                }
            }

            @Override
            public void onError() {
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onError();
                    }
                }
            }

            @Override
            public void onCompleted() {
                // The same player completion event means the end of the ad or the end of the
                // content, depending on the flag. The content listener runs before
                // mIsContentComplete is set, so it still sees false.
                if (mIsAdDisplayed) {
                    for (VideoAdPlayer.VideoAdPlayerCallback callback : mAdCallbacks) {
                        callback.onEnded();
                    }
                } else {
                    if (mOnContentCompleteListener != null) {
                        mOnContentCompleteListener.onContentComplete();
                    }
                    mIsContentComplete = true;
                }
            }
        });
    }

    /**
     * Set the content completion listener.
     */
    public void setOnContentCompleteListener(OnContentCompleteListener listener) {
        this.mOnContentCompleteListener = listener;
    }

    /**
     * Set the path of the content video, played again once the ads are done.
     */
    public void setContentVideoPath(String contentVideoUrl) {
        this.mContentVideoUrl = contentVideoUrl;
    }

    public void savePosition() {
        mSavedContentVideoPosition = mVideoPlayer.getCurrentPosition();
    }

    public void restorePosition() {
        mVideoPlayer.seekTo(mSavedContentVideoPosition);
    }

    public ViewGroup getAdUiContainer() {
        return mAdUiContainer;
    }

    public VideoAdPlayer getVideoAdPlayer() {
        return mVideoAdPlayer;
    }

    public VideoPlayer getVideoPlayer() {
        return mVideoPlayer;
    }

    public ContentProgressProvider getContentProgressProvider() {
        return mContentProgressProvider;
    }

    /**
     * Pause the current content video in preparation for an ad (or post-roll).
     */
    public void pauseContentForAdPlayback() {
        // The position must be saved before stopPlayback, or the saved value could be lost once
        // the player is stopped.
        savePosition();
        mVideoPlayer.stopPlayback();
        Log.d(TAG, "Pausing content at position = " + mSavedContentVideoPosition);
    }

    /**
     * Resume the content video from its previous position.
     */
    public void resumeContentAfterAdPlayback() {
        // Resume playing the content video.
        if (mContentVideoUrl == null || mContentVideoUrl.isEmpty()) {
            // With no content URL the method only logs. mIsAdDisplayed stays true, so later player
            // events are still routed to the ad callbacks.
            Log.w(TAG, "No content URL specified.");
        } else {
            Log.d(TAG, "Resuming content at position = " + mSavedContentVideoPosition);

            mIsAdDisplayed = false;

            mVideoPlayer.setVideoPath(mContentVideoUrl);
            // The seek comes after setVideoPath, so it applies to the reloaded content rather than
            // to the ad that was loaded before.
            restorePosition();

            // After a post-roll, when the content already completed, the player is stopped at the
            // restored position instead of playing again.
            if (!mIsContentComplete) {
                mVideoPlayer.play();
            } else {
                mVideoPlayer.stopPlayback();
            }
        }
    }

    /**
     * Clears the completion flag and the saved position so the next content is played from its
     * start after its ads.
     */
    public void resetComplete() {
        mIsContentComplete = false;
        mSavedContentVideoPosition = 0;
    }

    /**
     * Callback to notify the application of content completion.
     */
    public interface OnContentCompleteListener {
        public void onContentComplete();
    }
}
