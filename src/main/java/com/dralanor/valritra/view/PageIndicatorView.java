package com.dralanor.valritra.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

/**
 * One dot per page, the current page's dot in the "on" colour. Pager positions are taken modulo
 * the page count, so a pager that wraps around its pages is followed too.
 */
public class PageIndicatorView extends View implements ViewPager.OnPageChangeListener {
    private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Both colours stay 0, fully transparent, until set.
     */
    private int colorOn;
    private int colorOff;
    private int pageCount;
    private int currentPage;
    private float radius;

    public PageIndicatorView(Context context) {
        super(context);
    }

    public PageIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PageIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setColorOn(int colorOn) {
        this.colorOn = colorOn;
        invalidate();
    }

    public void setColorOff(int colorOff) {
        this.colorOff = colorOff;
        invalidate();
    }

    /**
     * Takes over the pager's page change listener. Dots are dotRadius dip in radius and one dot
     * apart.
     */
    public void setupWith(ViewPager pager, int pageCount, int dotRadius) {
        this.pageCount = pageCount;
        radius = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dotRadius, getResources().getDisplayMetrics());
        pager.setOnPageChangeListener(this);
        // This shows the pager's current page at once, since no selection event comes until the
        // page changes.
        onPageSelected(pager.getCurrentItem());
        // The page count and radius decide the size, so a new measure is needed.
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Each dot and each gap is one diameter wide.
        int width = (int) Math.ceil(Math.max(0, pageCount * 2 - 1) * radius * 2) + getPaddingLeft() + getPaddingRight();
        int height = (int) Math.ceil(radius * 2) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The row of dots is centred in the view.
        float rowWidth = Math.max(0, pageCount * 2 - 1) * radius * 2;
        // x starts at the first dot's centre, one radius in from the row's left edge.
        float x = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2 + radius;
        float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;

        for (int i = 0; i < pageCount; i++) {
            paint.setColor(i == currentPage ? colorOn : colorOff);
            canvas.drawCircle(x, y, radius, paint);
            // The next centre is one diameter for the dot plus one for the gap further on.
            x += radius * 4;
        }
    }

    @Override
    public void onPageSelected(int position) {
        // The modulo maps a wrapped pager position to its page: with 3 pages, position 15001 is
        // page 1. With zero pages this stays at 0 and never divides by zero.
        currentPage = pageCount > 0 ? position % pageCount : 0;
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
