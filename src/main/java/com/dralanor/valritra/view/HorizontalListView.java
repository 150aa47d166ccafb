package com.dralanor.valritra.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * Row of all the adapter's views, left to right, scrolled sideways by dragging. Views are not
 * recycled: every item view is built whenever the adapter or its data changes. A tap that no child
 * takes goes to the item click listener with the adapter's item id.
 */
public class HorizontalListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Set by setAdapter and the observer. While it is true, the next onMeasure rebuilds every
     * child.
     */
    private boolean dataChanged;
    /**
     * This is true once the current gesture has become a drag, and onDown resets it. It decides
     * both interception and whether ACTION_UP counts as a tap.
     */
    private boolean scrolling;
    /**
     * This is the children's total width plus horizontal padding from the last layout;
     * clampScrollX depends on it.
     */
    private int contentWidth;
    private GestureDetector gestureDetector;

    private DataSetObserver dataSetObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Both a change and an invalidation lead to a full rebuild on the next measure.
            dataChanged = true;
            requestLayout();
        }

        @Override
        public void onInvalidated() {
            dataChanged = true;
            requestLayout();
        }
    };

    public HorizontalListView(Context context) {
        super(context);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HorizontalListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                scrolling = false;
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                scrolling = true;
                // distanceX is the finger's travel since the last event, positive when dragging
                // left. Adding it moves the content with the finger.
                scrollTo(clampScrollX(getScrollX() + (int) distanceX), 0);
                return true;
            }
        });
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(dataSetObserver);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(dataSetObserver);
        }
        // A new adapter starts at the left edge.
        scrollTo(0, 0);
        dataChanged = true;
        requestLayout();
    }

    /**
     * There is no selection in this list.
     */
    @Override
    public View getSelectedView() {
        return null;
    }

    /**
     * There is no selection in this list, so this does nothing.
     */
    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (dataChanged) {
            // The rebuild waits for the measure pass, so several data changes before it cost a
            // single rebuild.
            addItemViews();
        }

        int maxChildHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            LayoutParams params = child.getLayoutParams();
            // A fixed width is used exactly. MATCH_PARENT and WRAP_CONTENT are negative, so they
            // are measured unbounded, as the row may be wider than the view.
            int childWidthSpec = params.width >= 0 ? MeasureSpec.makeMeasureSpec(params.width, MeasureSpec.EXACTLY)
                    : MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
            int childHeightSpec = getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom(), params.height);
            child.measure(childWidthSpec, childHeightSpec);
            maxChildHeight = Math.max(maxChildHeight, child.getMeasuredHeight());
        }

        // The width follows the parent's spec, not the content. The height fits the tallest child
        // plus padding.
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(maxChildHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    /**
     * Child i is the adapter's view at position i.
     */
    private void addItemViews() {
        // The InLayout variants avoid asking for another layout while this measure runs.
        removeAllViewsInLayout();
        if (adapter != null) {
            for (int i = 0; i < adapter.getCount(); i++) {
                View child = adapter.getView(i, null, this);
                LayoutParams params = child.getLayoutParams();
                if (params == null) {
                    params = generateDefaultLayoutParams();
                }
                // The true flag also stops the add from requesting another layout.
                addViewInLayout(child, -1, params, true);
            }
        }
        dataChanged = false;
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int childLeft = getPaddingLeft();
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(childLeft, getPaddingTop(), childLeft + child.getMeasuredWidth(), getPaddingTop() + child.getMeasuredHeight());
            childLeft += child.getMeasuredWidth();
        }
        // For example, padding of 8 on each side and three 100 px children give 316.
        contentWidth = childLeft + getPaddingRight();

        // Fewer or narrower items may leave the old scroll past the end.
        scrollTo(clampScrollX(getScrollX()), 0);
    }

    private int clampScrollX(int scrollX) {
        // For example, contentWidth 316 in a 200 px view allows 0 to 116. Content narrower than
        // the view gives a negative upper bound, which the outer max turns into 0.
        return Math.max(0, Math.min(scrollX, contentWidth - getWidth()));
    }

    /**
     * The detector sees every event before the children do, so a sideways drag is noticed even
     * when it starts on a clickable child.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        gestureDetector.onTouchEvent(ev);
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Once a drag has started, the gesture is taken from the child that had it.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        return scrolling;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Only a release that ended no drag counts as a tap.
        if (event.getAction() == MotionEvent.ACTION_UP && !scrolling && adapter != null) {
            // Children are laid out in content coordinates, hence the scroll offset.
            int x = (int) event.getX() + getScrollX();
            int y = (int) event.getY() + getScrollY();
            Rect hitRect = new Rect();
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                child.getHitRect(hitRect);
                // A disabled position gets no click.
                if (hitRect.contains(x, y) && adapter.isEnabled(i)) {
                    performItemClick(child, i, adapter.getItemId(i));
                }
            }
        }
        // Returning true consumes ACTION_DOWN, so the later move and up events reach this view.
        return true;
    }
}
