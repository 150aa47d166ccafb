/*
 * Abstracts a video player behind path, playback and position controls, and reports completion,
 * playback start and errors to registered PlayerCallback listeners.
 */
package com.dralanor.valritra.controller.activity.internal;

public interface VideoPlayer {
    void setVideoPath(String path);

    void play();

    int getDuration();

    int getCurrentPosition();

    void seekTo(int initialSeekPosition);

    void stopPlayback();

    void pause();

    void addPlayerCallback(PlayerCallback playerCallback);

    public interface PlayerCallback {
        void onCompleted();

        void onPlay();

        void onError();
    }
}
