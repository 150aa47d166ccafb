/*
 * Selects one of three colour themes and resolves drawables and colours for it. applyTheme
 * advances a counter saved in the activity's preferences and keeps it in a static field that the
 * lookup methods read until applyTheme runs again. Lookups before any applyTheme use theme 0.
 */
package com.dralanor.valritra;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;

import ca.valritra.vmobile.R;

public class VTheme {

    private static final String CURRENT_THEME_KEY = "currentTheme";
    /**
     * Holds 0, 1 or 2 after applyTheme; any other value takes the default branches, which match
     * theme 0.
     */
    private static int theme;

    private static final String DRAWABLE = "drawable";

    /**
     * Builds a resource name from a theme prefix plus the root name, e.g. root icon under theme 1
     * looks up f_icon; getIdentifier yields 0 if no such resource exists.
     */
    public static int getThemedDrawableIdFromRootName(String rootName, Context context) {
        int drawableResourceId = 0;
        switch (theme) {
            case 0:
                drawableResourceId = context.getResources().getIdentifier("j_" + rootName, DRAWABLE, context.getApplicationContext().getPackageName());
                break;
            case 1:
                drawableResourceId = context.getResources().getIdentifier("f_" + rootName, DRAWABLE, context.getApplicationContext().getPackageName());
                break;
            case 2:
                drawableResourceId = context.getResources().getIdentifier("a_" + rootName, DRAWABLE, context.getApplicationContext().getPackageName());
                break;
            default:
                drawableResourceId = context.getResources().getIdentifier("j_" + rootName, DRAWABLE, context.getApplicationContext().getPackageName());
                break;
        }
        return drawableResourceId;
    }

    public static ColorStateList getThemedColorStateListFromRootName(String rootName, Context context) {
        return context.getResources().getColorStateList(getThemedDrawableIdFromRootName(rootName, context));
    }

    public static int getThemeColor(Context context) {
        int color = 0;
        switch (theme) {
            case 0:
                color = context.getResources().getColor(R.color.jaune);
                break;
            case 1:
                color = context.getResources().getColor(R.color.framboise);
                break;
            case 2:
                color = context.getResources().getColor(R.color.aqua);
                break;
            default:
                color = context.getResources().getColor(R.color.jaune);
                break;
        }
        return color;
    }

    public static void applyTheme(Activity activity) {
        // getPreferences is scoped to the activity, so each activity class keeps its own counter.
        SharedPreferences settings = activity.getPreferences(Activity.MODE_PRIVATE);
        // A missing entry reads as -1 so the first call lands on 0; from 2 it becomes 3 and wraps
        // to 0, giving the cycle 0, 1, 2, 0.
        theme = settings.getInt(CURRENT_THEME_KEY, -1);

        theme++;

        if (theme > 2) theme = 0;

        SharedPreferences.Editor editor = settings.edit();
        editor.putInt(CURRENT_THEME_KEY, theme);
        editor.commit();
    }
}
