package com.dralanor.valritra.controller.event;

import com.dralanor.valritra.model.PlayWithUs;

/**
 * Posted when the play with us state becomes active or inactive.
 */
public class PlayWithUsChangedEvent {
    private final PlayWithUs playWithUs;

    public PlayWithUsChangedEvent(PlayWithUs playWithUs) {
        this.playWithUs = playWithUs;
    }

    public PlayWithUs getPlayWithUs() {
        return playWithUs;
    }
}
