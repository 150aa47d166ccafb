/*
 * Seek bar that takes its progress track and its thumb from themed drawables after inflation. The
 * backgroundDrawable attribute supplies the progress drawable, not a view background.
 */
package com.dralanor.valritra.view.skinnable;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class SkinnableSeekBar extends SeekBar {
    private SkinData skinData;
    /**
     * Kept so onFinishInflate can reach resources. It is the same context that was passed to
     * super.
     */
    private Context context;

    public SkinnableSeekBar(Context context) {
        super(context);
        this.context = context;
        skinData = new SkinData();
    }

    public SkinnableSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    public SkinnableSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        this.context = context;
        skinData = new SkinData(attrs, context, isInEditMode());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        PaddingBackup paddingBackup = new PaddingBackup(this);

        if (skinData.hasBackgroundDrawableId()) {
            setProgressDrawable(context.getResources().getDrawable(skinData.getBackgroundDrawableId()));
        }

        if (skinData.hasThumbDrawable()) {
            setThumb(context.getResources().getDrawable(skinData.getThumbDrawabledId()));
            // The thumb offset of 5 pixels is set only when a themed thumb is applied.
            setThumbOffset(5);
        }

        // Padding is restored here regardless of the backupPadding flag.
        paddingBackup.restore(this);
    }
}
