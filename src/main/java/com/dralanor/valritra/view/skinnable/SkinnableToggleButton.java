/*
 * A ToggleButton that takes skin settings from its layout attributes but applies only the
 * background drawable once inflation finishes. The padding captured beforehand is restored
 * afterwards only when the skin requests it.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ToggleButton;

public class SkinnableToggleButton extends ToggleButton
{
    private SkinData skinData;

    public SkinnableToggleButton(Context context)
    {
        super(context);
        // Built without attributes, so SkinData gets no attribute set to read.
        skinData = new SkinData();
    }

    public SkinnableToggleButton(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableToggleButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        // Setting a background may replace the padding, so keep the original to restore it
        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasBackgroundDrawableId())
            setBackgroundResource(skinData.getBackgroundDrawableId());

        // Without this restore, the padding set by the background resource would stay in place.
        if (skinData.backupPadding())
            paddingBackup.restore(this);
    }
}
