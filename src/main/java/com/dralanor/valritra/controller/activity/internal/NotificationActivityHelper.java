/*
 * Copies the starting fragment, show id and video id extras from the previous intent to a new one,
 * each only when present, so the target carried by the previous intent moves over.
 */
package com.dralanor.valritra.controller.activity.internal;

import android.content.Intent;

import com.dralanor.valritra.controller.activity.HostActivity;

public class NotificationActivityHelper {
    public static void transferNotificationExtras(Intent lastIntent, Intent newIntent) {
        if (lastIntent.hasExtra(HostActivity.EXTRA_STARTING_FRAGMENT)) {
            // The starting fragment value is carried over as a Serializable.
            newIntent.putExtra(HostActivity.EXTRA_STARTING_FRAGMENT, lastIntent.getSerializableExtra(HostActivity.EXTRA_STARTING_FRAGMENT));
        }
        if (lastIntent.hasExtra(HostActivity.EXTRA_SHOW_ID)) {
            int showID = lastIntent.getIntExtra(HostActivity.EXTRA_SHOW_ID, HostActivity.NOT_SPECIFIED);
            newIntent.putExtra(HostActivity.EXTRA_SHOW_ID, showID);
        }
        if (lastIntent.hasExtra(HostActivity.EXTRA_VIDEO_ID)) {
            long videoId = lastIntent.getLongExtra(HostActivity.EXTRA_VIDEO_ID, HostActivity.NOT_SPECIFIED);
            newIntent.putExtra(HostActivity.EXTRA_VIDEO_ID, videoId);
        }
    }
}
