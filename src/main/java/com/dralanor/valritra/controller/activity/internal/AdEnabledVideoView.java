package com.dralanor.valritra.controller.activity.internal;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * VideoView usable as a VideoPlayer, so ads and content share one view. The other VideoPlayer
 * methods are VideoView's own. It keeps the completion and error listeners for its callbacks;
 * other VideoView listeners stay free for the caller.
 */
public class AdEnabledVideoView extends VideoView implements VideoPlayer {
    /**
     * Callbacks are only ever added, never removed, so they last as long as the view.
     */
    private final List<PlayerCallback> playerCallbacks = new ArrayList<PlayerCallback>(1);

    public AdEnabledVideoView(Context context) {
        super(context);
        init();
    }

    public AdEnabledVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdEnabledVideoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    /**
     * Every constructor calls this, so the listeners exist however the view is built. A later
     * setOnCompletionListener or setOnErrorListener replaces them and silences the callbacks.
     */
    private void init() {
        setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                for (PlayerCallback callback : playerCallbacks) {
                    callback.onCompleted();
                }
            }
        });

        setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                for (PlayerCallback callback : playerCallbacks) {
                    callback.onError();
                }
                // Handled here, so VideoView shows no error dialog of its own.
                return true;
            }
        });
    }

    /**
     * Starts playback and tells the callbacks. A plain start(), as used to resume, tells nobody.
     */
    @Override
    public void play() {
        start();
        for (PlayerCallback callback : playerCallbacks) {
            callback.onPlay();
        }
    }

    @Override
    public void addPlayerCallback(PlayerCallback playerCallback) {
        // Duplicates are not filtered: the same callback added twice hears each event twice.
        playerCallbacks.add(playerCallback);
    }
}
