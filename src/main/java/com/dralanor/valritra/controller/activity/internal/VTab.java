/*
 * Defines the five navigation tabs, each with its position in the tab bar or menu and a first-pane
 * fragment class; only SHOWS also has a second-pane class. Fragments are created by reflection
 * through newInstance, so each class needs an accessible no-argument constructor; on failure the
 * error is logged and null is returned. The navigation controller uses isDualPane to decide
 * whether a tab fills both panes on tablets.
 */
package com.dralanor.valritra.controller.activity.internal;

import android.support.v4.app.Fragment;
import android.util.Log;

import com.dralanor.valritra.controller.fragment.FeaturedShowFragment;
import com.dralanor.valritra.controller.fragment.HomeFragment;
import com.dralanor.valritra.controller.fragment.LiveCommentsFragment;
import com.dralanor.valritra.controller.fragment.ScheduleFragment;
import com.dralanor.valritra.controller.fragment.SettingsFragment;
import com.dralanor.valritra.controller.fragment.ShowListFragment;

public enum VTab {
    HOME(0, HomeFragment.class),
    SHOWS(1, ShowListFragment.class, FeaturedShowFragment.class),
    LIVE(2, LiveCommentsFragment.class),
    SCHEDULE(3, ScheduleFragment.class),
    SETTINGS(4, SettingsFragment.class);

    private static String TAG = VTab.class.getSimpleName();

    public final int tabIndex;
    public final Class<? extends Fragment> firstPaneFragment;
    public final Class<? extends Fragment> secondPaneFragment;

    VTab(int tabIndex, Class<? extends Fragment> fragment) {
        this(tabIndex, fragment, null);
    }

    VTab(int tabIndex, Class<? extends Fragment> firstPaneFragment, Class<? extends Fragment> secondPaneFragment) {
        this.tabIndex = tabIndex;
        this.firstPaneFragment = firstPaneFragment;
        this.secondPaneFragment = secondPaneFragment;
    }

    /**
     * Relies on each tabIndex matching its declaration position from 0 to 4; any other index
     * throws ArrayIndexOutOfBoundsException.
     */
    public static VTab findByIndex(int tabIndex) {
        return VTab.values()[tabIndex];
    }

    /**
     * Compares exact classes, and only against the first-pane class, so a subclass or a
     * FeaturedShowFragment yields null.
     */
    public static VTab findByFragment(Fragment fragment) {
        for (VTab vTab : VTab.values()) {
            if (vTab.firstPaneFragment.equals(fragment.getClass())) {
                return vTab;
            }
        }
        return null;
    }

    public Fragment buildFragment() {
        try {
            return firstPaneFragment.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "could not instantiate fragment", e);
            return null;
        }
    }

    /**
     * For a tab without a second pane, the null class makes the call throw inside the try, so the
     * error is logged and null is returned.
     */
    public Fragment buildSecondPaneFragment() {
        try {
            return secondPaneFragment.newInstance();
        } catch (Exception e) {
            Log.e(TAG, "could not instantiate fragment", e);
            return null;
        }
    }

    /**
     * Returns the constant's name, such as "HOME", which setStartingTab uses as the fragment tag.
     */
    public String getTag() {
        return toString();
    }

    public boolean isDualPane() {
        return secondPaneFragment != null;
    }
}
