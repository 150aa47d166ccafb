/*
 * Radio button whose only skin is a themed background drawable, applied once inflation finishes.
 * The padding from before that change is put back if backupPadding is set.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RadioButton;

public class SkinnableRadioButton extends RadioButton {
    private SkinData skinData;

    public SkinnableRadioButton(Context context) {
        super(context);

        skinData = new SkinData();
    }

    public SkinnableRadioButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableRadioButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        PaddingBackup paddingBackup = new PaddingBackup(this);

        // Only the background drawable comes from SkinData here, so a text color, background color
        // or font attribute has no effect on this view.
        if (skinData.hasBackgroundDrawableId()) {
            setBackgroundResource(skinData.getBackgroundDrawableId());
        }

        if(skinData.backupPadding()){
            paddingBackup.restore(this);
        }
    }
}
