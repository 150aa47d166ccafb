/*
 * A checked flag drives a clickable LinearLayout. A tap reaches performClick, which flips the flag
 * through toggle and setChecked unless the touch lock is on. setChecked pushes the new value down
 * to each Checkable view that ViewIterables yields, asks for a new drawable state, and then calls
 * the listeners. onCreateDrawableState adds state_checked whenever the flag is set.
 */
package com.dralanor.valritra.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Checkable;
import android.widget.LinearLayout;

import com.dralanor.valritra.technical.helper.ViewIterables;

import java.util.ArrayList;
import java.util.List;

/**
 * LinearLayout that a tap checks or unchecks, unless its touch lock is on. Its Checkable
 * descendants and its drawable state follow its checked state. Listeners hear only real changes.
 */
public class CheckableLinearLayout extends LinearLayout implements Checkable {
    /**
     * Merged into the drawable state only while checked.
     */
    private static final int[] CHECKED_STATE_SET = {android.R.attr.state_checked};

    private boolean checked;
    private boolean touchLock;
    /**
     * Called in the order added. A listener added twice is called twice, and there is no way to
     * remove one.
     */
    private List<OnCheckedChangeListener> onCheckedChangeListeners = new ArrayList<OnCheckedChangeListener>();

    public CheckableLinearLayout(Context context) {
        super(context);
        init();
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public CheckableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    }

    private void init() {
        // Without this, a tap would not reach performClick, so the layout would never toggle.
        setClickable(true);
    }

    @Override
    public boolean performClick() {
        // The toggle runs before super.performClick, so an OnClickListener already sees the new
        // checked state.
        if (!touchLock) {
            toggle();
        }
        return super.performClick();
    }

    /**
     * While locked, a tap leaves the checked state as it is; setChecked still changes it.
     */
    public void setTouchLock(boolean touchLock) {
        this.touchLock = touchLock;
    }

    public void addOnCheckedChangeListener(OnCheckedChangeListener listener) {
        onCheckedChangeListeners.add(listener);
    }

    @Override
    public void setChecked(boolean checked) {
        // Setting the same value does nothing: no child is touched, the drawable state is not
        // refreshed and no listener is called.
        if (this.checked != checked) {
            // Stored before the refresh below, because onCreateDrawableState reads this field.
            this.checked = checked;

            // The iterable starts with this layout itself, which is skipped.
            for (View view : ViewIterables.getViewIterable(this)) {
                if (view != this && view instanceof Checkable) {
                    ((Checkable) view).setChecked(checked);
                }
            }
            // This makes the framework call onCreateDrawableState, which now sees the new flag.
            refreshDrawableState();

            // Listeners run last, once the children and the drawable state already match the new
            // value.
            for (OnCheckedChangeListener listener : onCheckedChangeListeners) {
                listener.onCheckedChanged(this, checked);
            }
        }
    }

    @Override
    public boolean isChecked() {
        return checked;
    }

    @Override
    public void toggle() {
        setChecked(!checked);
    }

    @Override
    protected int[] onCreateDrawableState(int extraSpace) {
        // One extra slot is reserved so that mergeDrawableStates has room to write state_checked
        // into the array.
        int[] drawableState = super.onCreateDrawableState(extraSpace + 1);
        if (checked) {
            mergeDrawableStates(drawableState, CHECKED_STATE_SET);
        }
        return drawableState;
    }

    public interface OnCheckedChangeListener {
        void onCheckedChanged(CheckableLinearLayout checkableLinearLayout, boolean isChecked);
    }
}
