// Stand-in for Google IMA SDK v3's VideoProgressUpdate (com.google.ads.interactivemedia.v3.api.player): a player's position and duration.
package com.google.ads.interactivemedia.v3.api.player;

public class VideoProgressUpdate {
    /** Progress of a player that has no duration yet. */
    public static final VideoProgressUpdate VIDEO_TIME_NOT_READY = new VideoProgressUpdate(-1, -1);

    private final long currentTime;
    private final long duration;

    public VideoProgressUpdate(long currentTime, long duration) {
        this.currentTime = currentTime;
        this.duration = duration;
    }
}
