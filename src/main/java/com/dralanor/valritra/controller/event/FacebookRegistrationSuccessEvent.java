package com.dralanor.valritra.controller.event;

import com.dralanor.valritra.model.FacebookRegistration;

/**
 * Posted by FacebookHelper when the Facebook login and registration succeeded.
 */
public class FacebookRegistrationSuccessEvent {
    /**
     * This is kept as given, null included; the event neither copies nor checks it.
     */
    private final FacebookRegistration registration;

    public FacebookRegistrationSuccessEvent(FacebookRegistration registration) {
        this.registration = registration;
    }

    public FacebookRegistration getRegistration() {
        return registration;
    }
}
