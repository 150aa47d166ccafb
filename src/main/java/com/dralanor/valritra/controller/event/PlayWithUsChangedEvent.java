package com.dralanor.valritra.controller.event;

import com.dralanor.valritra.model.PlayWithUs;

/**
 * Posted when the play with us state becomes active or inactive.
 */
public class PlayWithUsChangedEvent {
    /**
     * The handlers read the new state from PlayWithUsHelper, not from the event.
     */
    public PlayWithUsChangedEvent(PlayWithUs playWithUs) {
    }
}
