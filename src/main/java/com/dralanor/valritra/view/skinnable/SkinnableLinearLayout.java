/*
 * Linear layout that takes only its background color and background drawable from SkinData. It
 * applies them once inflation finishes, then restores its own padding if backupPadding is set.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class SkinnableLinearLayout extends LinearLayout {
    private SkinData skinData;

    public SkinnableLinearLayout(Context context) {
        super(context);
        skinData = new SkinData();
    }

    public SkinnableLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableLinearLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Recorded before the background changes, because a drawable background can replace the
        // layout's padding and so shift its children.
        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasBackgroundColor()) {
            setBackgroundColor(skinData.getBackgroundColor());
        }

        if (skinData.hasBackgroundDrawableId()) {
            setBackgroundResource(skinData.getBackgroundDrawableId());
        }

        if (skinData.backupPadding()) {
            paddingBackup.restore(this);
        }
    }
}
