/*
 * Draws a horizontal tab strip that stores the selected index as the level of its background
 * drawable, with no separate field. When a touch is lifted, the strip finds the child whose hit
 * rectangle contains the point and sets the level to that child's index. It notifies the listener
 * only when that index differs from the previous one, then recolors the labels. Every child is
 * cast to TextView, so only text children are supported.
 */
package com.dralanor.valritra.view;

import android.content.Context;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.valritra.vmobile.R;

import com.dralanor.valritra.VTheme;

public class TabBar extends LinearLayout {
    public static final String TAG = TabBar.class.getSimpleName();

    private static final int TAB_ITEM_COUNT = 4;
    private Context context;

    private OnTabChangedListener onTabChangedListener;

    public TabBar(Context context) {
        super(context);
        init(context, null, 0);
    }

    public TabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs, 0);
    }

    public TabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs, defStyle);
    }

    public OnTabChangedListener getOnTabChangedListener() {
        return onTabChangedListener;
    }

    public void setOnTabChangedListener(OnTabChangedListener onTabChangedListener) {
        this.onTabChangedListener = onTabChangedListener;
    }

    private void init(Context context, AttributeSet attrs, int defStyle) {
        this.context = context;

        // The themed drawable's level doubles as the selected index, so getSelectedTab and
        // setSelectedTab read and write this same drawable.
        Drawable background = getResources().getDrawable(VTheme.getThemedDrawableIdFromRootName("tabbar", context));
        setBackgroundDrawable(background);

        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning true consumes every event, including ACTION_DOWN, which is needed for
                // ACTION_UP to be delivered here at all.
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    // The old index is read before the loop, because the loop may change the
                    // level.
                    int oldTabIndex = getSelectedTab();

                    for (int i = 0; i < getChildCount(); i++) {
                        TextView child = (TextView) getChildAt(i);

                        Rect hitrect = new Rect();
                        child.getHitRect(hitrect);

                        // getHitRect returns bounds in this view's coordinates, the same space as
                        // the event's x and y.
                        if (hitrect.contains((int) event.getX(), (int) event.getY())) {
                            int newTabIndex = i;
                            // The level is set even when the tapped tab is already selected;
                            // tapping tab 2 while it is selected fires no callback.
                            getBackground().setLevel(i);

                            if (onTabChangedListener != null && newTabIndex != oldTabIndex) {
                                Log.i(TAG, "Selected tab at index#" + i);

                                onTabChangedListener.onTabChanged(newTabIndex);
                            }
                        }
                    }

                    // Recoloring runs after every lift, even when the touch hit no child.
                    updateColors();
                }

                return true;
            }
        });
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Colors are applied once the view is attached, so tabs inflated from XML start with the
        // right colors.
        updateColors();
    }

    private void updateColors() {
        int level = getSelectedTab();

        for (int i = 0; i < getChildCount(); i++) {
            TextView child = (TextView) getChildAt(i);
            int colorId = i == level ? R.color.tabbar_selected_item : R.color.tabbar_unselected_item;
            child.setTextColor(getResources().getColor(colorId));
        }
    }

    /**
     * A drawable's level starts at 0, so the first tab counts as selected until something changes
     * it.
     */
    public int getSelectedTab() {
        return getBackground().getLevel();
    }

    /**
     * Unlike a tap, changing the tab here does not notify the listener.
     */
    public void setSelectedTab(int tabIndex) {
        if (getSelectedTab() != tabIndex) {
            getBackground().setLevel(tabIndex);
            updateColors();
        }
    }
}
