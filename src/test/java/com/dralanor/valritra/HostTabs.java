package com.dralanor.valritra;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.controller.activity.HostActivity;
import com.dralanor.valritra.controller.activity.internal.VTab;
import com.dralanor.valritra.model.Comment;
import com.dralanor.valritra.technical.helper.Device;
import com.dralanor.valritra.view.TabBar;

/**
 * Goes to a tab of the host as a user does (a tap on the phone's tab bar, a click on the tablet's
 * menu) and finds the rows of a live comments list.
 */
public final class HostTabs {

    private HostTabs() {
    }

    public static void open(HostActivity host, VTab tab) {
        if (Device.isTablet(host)) {
            // Tablet menu items carry their tab index as a string tag.
            host.findViewById(R.id.menu_fragment).findViewWithTag(String.valueOf(tab.tabIndex)).performClick();
        } else {
            TabBar tabbar = (TabBar) host.findViewById(R.id.tabbar);
            View item = tabbar.getChildAt(tab.tabIndex);
            // These are the item's centre in the tab bar's own coordinates, because getLeft and
            // getTop are relative to the parent. For example, an item at left 160 with width 80
            // gives x = 200.
            float x = item.getLeft() + item.getWidth() / 2f;
            float y = item.getTop() + item.getHeight() / 2f;
            long now = SystemClock.uptimeMillis();
            // Down and up share one time, so the bar sees a tap and not a long press.
            tabbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
            tabbar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, y, 0));
        }
    }

    /**
     * Opens the live tab, or goes to home and back to it for a fresh load, and waits until its
     * list holds a comment of the given author.
     */
    public static ListView openLive(final HostActivity host, final String author) throws Exception {
        // A list on screen means the live tab is already showing. Going home and waiting for the
        // list to disappear forces a fresh load on return.
        if (host.findViewById(R.id.comment_list) != null) {
            open(host, VTab.HOME);
            AppRun.waitFor(() -> host.findViewById(R.id.comment_list) == null, 5000);
        }
        open(host, VTab.LIVE);
        // The wait's result is not checked. The list returned may lack the author, or be null.
        AppRun.waitFor(() -> position((ListView) host.findViewById(R.id.comment_list), author) >= 0, 10000);
        return (ListView) host.findViewById(R.id.comment_list);
    }

    /**
     * Scrolls the list to the newest comment of the given author and returns its row on screen.
     */
    public static View row(final ListView list, final String author) throws Exception {
        final int position = position(list, author);
        list.setSelection(position);
        final View[] row = new View[1];
        AppRun.waitFor(() -> {
            // Child views are indexed from the first visible row, not from the adapter's start.
            row[0] = list.getChildAt(position - list.getFirstVisiblePosition());
            return row[0] != null && author.equals(text(row[0], R.id.comment_username));
        }, 3000);
        return row[0];
    }

    private static int position(ListView list, String author) {
        // A missing list or adapter gives -1. Comparing as author.equals also copes with a null
        // screen name.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getCount(); i++) {
            if (author.equals(((Comment) list.getItemAtPosition(i)).getScreen_name())) {
                return i;
            }
        }
        return -1;
    }

    public static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }
}
