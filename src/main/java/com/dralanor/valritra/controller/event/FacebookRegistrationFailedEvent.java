package com.dralanor.valritra.controller.event;

import com.dralanor.valritra.model.FacebookRegistration;

/**
 * Posted by FacebookHelper when the Facebook login and registration failed.
 */
public class FacebookRegistrationFailedEvent {
    private final FacebookRegistration registration;

    public FacebookRegistrationFailedEvent(FacebookRegistration registration) {
        this.registration = registration;
    }

    public FacebookRegistration getRegistration() {
        return registration;
    }
}
