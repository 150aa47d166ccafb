/*
 * Records a view's four padding values so they can be reapplied later, for example after a
 * background drawable has replaced the view's padding with its own.
 */
package com.dralanor.valritra.view.skinnable;

import android.view.View;

public class PaddingBackup {
    private int paddingBottom;
    private int paddingLeft;
    private int paddingTop;
    private int paddingRight;

    public PaddingBackup(View view) {
        this.paddingBottom = view.getPaddingBottom();
        this.paddingLeft = view.getPaddingLeft();
        this.paddingTop = view.getPaddingTop();
        this.paddingRight = view.getPaddingRight();
    }

    public void restore(View view) {
        view.setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
    }
}
