/*
 * The RadioButtons found under this layout at the end of inflation all share a single listener.
 * When one of them becomes checked, the listener walks the views that ViewIterables yields and
 * unchecks every other RadioButton.
 */
package com.dralanor.valritra.view.layout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RelativeLayout;

import com.dralanor.valritra.technical.helper.ViewIterables;

/**
 * RelativeLayout whose RadioButtons, direct or nested, are checked one at a time. Only the buttons
 * present when inflation finishes take part.
 */
public class RelativeRadioGroup extends RelativeLayout {

    /**
     * Each unchecked button calls this listener again with false, and that call does nothing, so
     * unchecking does not cascade.
     */
    private final CompoundButton.OnCheckedChangeListener childListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton checkedButton, boolean isChecked) {
            if (isChecked) {
                for (View view : ViewIterables.getViewIterable(RelativeRadioGroup.this)) {
                    // The button just checked is skipped, or it would uncheck itself.
                    if (view instanceof RadioButton && view != checkedButton) {
                        ((RadioButton) view).setChecked(false);
                    }
                }
            }
        }
    };

    public RelativeRadioGroup(Context context) {
        super(context);
    }

    public RelativeRadioGroup(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RelativeRadioGroup(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onFinishInflate() {
        // The superclass call comes first, so the inflated children exist before they are walked.
        super.onFinishInflate();

        for (View view : ViewIterables.getViewIterable(this)) {
            // setOnCheckedChangeListener replaces any listener a button already had.
            if (view instanceof RadioButton) {
                ((RadioButton) view).setOnCheckedChangeListener(childListener);
            }
        }
    }
}
