/*
 * Image button that takes its background color, background drawable and image from SkinData after
 * inflation, and may restore the earlier padding. Text color and font are not applied to this
 * view.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageButton;

public class SkinnableImageButton extends ImageButton {
    private SkinData skinData;

    public SkinnableImageButton(Context context) {
        super(context);
        skinData = new SkinData();
    }

    public SkinnableImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasBackgroundColor()) {
            setBackgroundColor(skinData.getBackgroundColor());
        }

        // Set after the color, so the drawable wins when both are given.
        if (skinData.hasBackgroundDrawableId()) {
            setBackgroundResource(skinData.getBackgroundDrawableId());
        }

        // The padding is restored before the image is set, so the image is applied last, after the
        // padding snapshot has been put back.
        if(skinData.backupPadding()){
            paddingBackup.restore(this);
        }

        if (skinData.hasImageResource()) {
            setImageResource(skinData.getImageResource());
        }
    }
}
