/*
 * Applies the button's SkinData once inflation finishes, in this order: theme text color,
 * background color, background drawable and font. It then restores the padding captured before
 * these changes if backupPadding is set.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SkinnableButton extends Button {
    private SkinData skinData;

    public SkinnableButton(Context context) {
        super(context);

        skinData = new SkinData();
    }

    public SkinnableButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Captured before any background change, because a background drawable can replace the
        // padding with its own.
        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasTextColor()) {
            setTextColor(skinData.getTextColor());
        }

        if (skinData.hasBackgroundColor()) {
            setBackgroundColor(skinData.getBackgroundColor());
        }

        // Applied after the background color, so when both are set the drawable replaces the
        // color.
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
