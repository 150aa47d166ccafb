package com.dralanor.valritra.controller.event;

/**
 * Posted when the play with us badge should be shown or hidden.
 */
public class PlayWithUsBadgeVisibilityEvent {
}
