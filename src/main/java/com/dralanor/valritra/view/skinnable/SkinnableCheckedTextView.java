/*
 * Checked text view, used for the schedule tab labels, that applies its SkinData after inflation
 * in this order: text color, background color, background drawable, font. Last, it restores the
 * earlier padding if backupPadding is set.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.CheckedTextView;

public class SkinnableCheckedTextView extends CheckedTextView {
    private SkinData skinData;

    public SkinnableCheckedTextView(Context context) {
        super(context);
        // A view built in code gets an empty SkinData, which has nothing to apply.
        skinData = new SkinData();
    }

    public SkinnableCheckedTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableCheckedTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Padding is recorded before the backgrounds are set, so restore can undo any padding a
        // background drawable brings.
        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasTextColor()) {
            setTextColor(skinData.getTextColor());
        }

        if (skinData.hasBackgroundColor()) {
            setBackgroundColor(skinData.getBackgroundColor());
        }

        if (skinData.hasBackgroundDrawableId()) {
            setBackgroundResource(skinData.getBackgroundDrawableId());
        }

        if (skinData.hasFont()) {
            setTypeface(skinData.getFont());
        }

        if(skinData.backupPadding()){
            paddingBackup.restore(this);
        }
    }
}
