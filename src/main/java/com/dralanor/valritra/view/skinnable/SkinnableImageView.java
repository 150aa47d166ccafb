/*
 * Image view that applies its SkinData after inflation in this order: background color, background
 * drawable, themed image. Last, it restores the padding recorded beforehand if backupPadding is
 * set.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SkinnableImageView extends ImageView {
    private SkinData skinData;

    public SkinnableImageView(Context context) {
        super(context);
        skinData = new SkinData();
    }

    public SkinnableImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The snapshot is taken first, so any padding a background drawable imposes can be undone
        // at the end.
        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasBackgroundColor()) {
            setBackgroundColor(skinData.getBackgroundColor());
        }

        if (skinData.hasBackgroundDrawableId()) {
            setBackgroundResource(skinData.getBackgroundDrawableId());
        }

        // The image is set before the padding restore, whereas SkinnableImageButton sets its image
        // after the restore.
        if (skinData.hasImageResource()) {
            setImageResource(skinData.getImageResource());
        }

        if (skinData.backupPadding()) {
            paddingBackup.restore(this);
        }
    }
}
