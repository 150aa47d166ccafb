// Replacement for Localytics' Android session (com.localytics.android): keeps the session's open/closed state and what is tagged while it is open; nothing is sent anywhere.
package com.localytics.android;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Screens and events tagged while the session is open are kept in order and can be read back;
 * tags made while it is closed are dropped.
 */
public class LocalyticsSession {
    private boolean open;
    private final List<String> taggedScreens = new ArrayList<String>();
    private final List<String> taggedEvents = new ArrayList<String>();
    private final List<Map<String, String>> taggedAttributes = new ArrayList<Map<String, String>>();

    public LocalyticsSession(Context context, String apiKey) {
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    /**
     * Sends nothing: there is no Localytics server here, and what was tagged stays readable.
     */
    public void upload() {
    }

    public void tagScreen(String screen) {
        if (open) {
            taggedScreens.add(screen);
        }
    }

    public void tagEvent(String event) {
        tagEvent(event, Collections.<String, String>emptyMap());
    }

    public void tagEvent(String event, Map<String, String> attributes) {
        if (open) {
            taggedEvents.add(event);
            taggedAttributes.add(new LinkedHashMap<String, String>(attributes));
        }
    }

    public boolean isOpen() {
        return open;
    }

    public List<String> getTaggedScreens() {
        return Collections.unmodifiableList(taggedScreens);
    }

    public List<String> getTaggedEvents() {
        return Collections.unmodifiableList(taggedEvents);
    }

    /**
     * The attributes of each tagged event, at the same index as in getTaggedEvents (empty when the
     * event had none).
     */
    public List<Map<String, String>> getTaggedAttributes() {
        return Collections.unmodifiableList(taggedAttributes);
    }
}
