/*
 * Advances the pager one page per interval while auto scroll is on, and wraps to page 0 when cycle
 * is set. ScrollTask runs on a main-looper handler and posts itself again after each run for as
 * long as autoScroll stays true. Touch handling ends that loop on finger down and starts it again
 * on up or cancel. The stoppedByTouch flag limits that restart to scrolling that a touch had
 * stopped. Detaching from the window drops the pending post but leaves autoScroll set.
 */
package com.apps.applockIND;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

/**
 * A ViewPager that moves to the next page every interval while auto scroll is on.
 */
public class AutoScrollViewPager extends ViewPager {
    /**
     * Bound to the main looper, so page changes run on the UI thread whichever thread starts
     * scrolling.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable scrollTask = new ScrollTask();
    /**
     * Delay in milliseconds. A new value applies from the next post, and an already pending post
     * keeps its old delay.
     */
    private int interval = 1500;
    private boolean cycle = true;
    private boolean stopScrollWhenTouch = true;
    private boolean autoScroll = false;
    private boolean stoppedByTouch = false;

    public AutoScrollViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void startAutoScroll() {
        autoScroll = true;
        // Removing first keeps at most one post pending, so repeated starts do not speed up the
        // paging.
        handler.removeCallbacks(scrollTask);
        handler.postDelayed(scrollTask, interval);
    }

    private void stopAutoScroll() {
        autoScroll = false;
        handler.removeCallbacks(scrollTask);
    }

    public void setInterval(int interval) {
        this.interval = interval;
    }

    public void setCycle(boolean cycle) {
        this.cycle = cycle;
    }

    public void setStopScrollWhenTouch(boolean stopScrollWhenTouch) {
        this.stopScrollWhenTouch = stopScrollWhenTouch;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Scrolling pauses while a finger is down and resumes when it is lifted.
        if (stopScrollWhenTouch && autoScroll && ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // The pause is flagged so that only a touch that stopped scrolling restarts it on
            // lift. With auto scroll off, a tap does nothing here.
            stoppedByTouch = true;
            stopAutoScroll();
        } else if (stoppedByTouch && (ev.getActionMasked() == MotionEvent.ACTION_UP || ev.getActionMasked() == MotionEvent.ACTION_CANCEL)) {
            stoppedByTouch = false;
            startAutoScroll();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(scrollTask);
        super.onDetachedFromWindow();
    }

    class ScrollTask implements Runnable {
        @Override
        public void run() {
            PagerAdapter adapter = getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // With 3 pages on page 2, next is 3, which is not below 3. The pager goes to 0 if
                // cycle is set, and otherwise stays on the last page while the task keeps posting.
                int next = getCurrentItem() + 1;
                if (next < adapter.getCount()) {
                    setCurrentItem(next, true);
                } else if (cycle) {
                    setCurrentItem(0, true);
                }
            }
            // Checked after the move, so a stop made meanwhile ends the loop.
            if (autoScroll) {
                handler.postDelayed(this, interval);
            }
        }
    }
}
