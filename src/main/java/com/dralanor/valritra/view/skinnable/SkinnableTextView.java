/*
 * Skin settings from a TextView's layout attributes are applied once inflation finishes. Each
 * constructor builds a SkinData, and the attribute-taking ones pass the attribute set and the
 * edit-mode flag. onFinishInflate first captures the padding, then applies colors, background and
 * font, and finally may restore that padding.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class SkinnableTextView extends TextView
{
    private SkinData skinData;

    public SkinnableTextView(Context context)
    {
        super(context);
        // No attribute set is available here, so SkinData is built without one.
        skinData = new SkinData();
    }

    public SkinnableTextView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableTextView(Context context, AttributeSet attrs, int defStyle)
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

        if (skinData.hasTextColor())
            setTextColor(skinData.getTextColor());

        if (skinData.hasBackgroundColor())
            setBackgroundColor(skinData.getBackgroundColor());

        // This runs after the background color, so a drawable, when also given, is the background
        // that stays.
        if (skinData.hasBackgroundDrawableId())
            setBackgroundResource(skinData.getBackgroundDrawableId());

        if (skinData.hasFont())
            setTypeface(skinData.getFont());

        // This comes after the plain text color, so a color state list replaces it when both are
        // set.
        if (skinData.hasDrawableTextResource())
            setTextColor(getResources().getColorStateList(skinData.getDrawableTextResource()));

        // The padding captured before the background calls is put back only when the skin asks for
        // it.
        if (skinData.backupPadding())
            paddingBackup.restore(this);
    }
}
