package com.dralanor.valritra.controller.event;

import com.dralanor.valritra.model.FacebookRegistration;

/**
 * Posted by FacebookHelper when the Facebook login and registration failed.
 */
public class FacebookRegistrationFailedEvent {
    /**
     * The handlers read the registration from the user, not from the event.
     */
    public FacebookRegistrationFailedEvent(FacebookRegistration registration) {
    }
}
