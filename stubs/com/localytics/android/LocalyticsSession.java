// Replacement for Localytics' Android session (com.localytics.android): takes the app's screens and events; there is no Localytics server here, so nothing is kept or sent.
package com.localytics.android;

import android.content.Context;

import java.util.Map;

public class LocalyticsSession {

    public LocalyticsSession(Context context, String apiKey) {
    }

    public void open() {
    }

    public void close() {
    }

    public void upload() {
    }

    public void tagScreen(String screen) {
    }

    public void tagEvent(String event) {
    }

    public void tagEvent(String event, Map<String, String> attributes) {
    }
}
