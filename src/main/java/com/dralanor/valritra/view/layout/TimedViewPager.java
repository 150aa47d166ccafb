/*
 * Advances the pager one page at a time on a repeating timer until a touch, detachment or
 * stopFlipping ends it. startFlipping posts a FlipTask to the view's handler, and each run moves
 * right and posts itself again while the shared running flag stays true.
 */
package com.dralanor.valritra.view.layout;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class TimedViewPager extends ViewPager {
    private int delayMillis;
    private FlipTask task;
    private boolean running = false;

    public TimedViewPager(Context context) {
        super(context);
    }

    public TimedViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startFlipping(int delay) {
        // The argument is in seconds, so 5 gives 5000 ms between flips.
        delayMillis = delay * 1000;
        task = new FlipTask();
        running = true;
        postDelayed(task, delayMillis);
    }

    public void stopFlipping() {
        // Clears the flag and drops the task already posted, so a later start runs one chain.
        running = false;
        removeCallbacks(task);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        // Any touch stops flipping, and only another startFlipping call resumes it.
        stopFlipping();
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        stopFlipping();
        super.onDetachedFromWindow();
    }

    /**
     * Moves one page right with animation. Returns false without moving when there is no adapter
     * or the last page is showing, but FlipTask still posts itself again in that case.
     */
    private boolean pageRight() {
        boolean paged = true;
        if (getAdapter() != null && (getCurrentItem() < getAdapter().getCount() - 1)) {
            setCurrentItem(getCurrentItem() + 1, true);
        } else {
            paged = false;
        }

        return paged;
    }

    private class FlipTask implements Runnable {
        @Override
        public void run() {
            if (running) {
                pageRight();
                postDelayed(task, delayMillis);
            }
        }
    }
}
