package com.dralanor.valritra.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SlidingDrawer;

/**
 * Vertical SlidingDrawer that is as tall as its handle plus its content and as wide as the wider
 * of the two, instead of filling its parent. The drawer's top offset is not taken into account.
 */
public class WrappingSlidingDrawer extends SlidingDrawer {

    public WrappingSlidingDrawer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WrappingSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The handle is measured against the parent's full specs. The content is then measured
        // against whatever height the handle leaves.
        View handle = getHandle();
        View content = getContent();
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);

        int heightSpecSize = MeasureSpec.getSize(heightMeasureSpec);
        int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);
        // The content gets what the handle leaves; an unspecified height stays unspecified.
        int contentHeightSpec = heightSpecMode == MeasureSpec.UNSPECIFIED ? heightMeasureSpec
                : MeasureSpec.makeMeasureSpec(heightSpecSize - handle.getMeasuredHeight(), MeasureSpec.AT_MOST);
        // The content gets the parent's width spec as it is, so the drawer is as wide as the wider
        // child. For example, with AT_MOST 800 and a 50-tall handle, the content spec is AT_MOST
        // 750.
        content.measure(widthMeasureSpec, contentHeightSpec);

        int width = Math.max(handle.getMeasuredWidth(), content.getMeasuredWidth());
        int height = handle.getMeasuredHeight() + content.getMeasuredHeight();
        // resolveSize still applies an EXACTLY spec or an AT_MOST cap. For example, a 50 handle
        // plus 200 of content gives 250 under AT_MOST 800.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }
}
