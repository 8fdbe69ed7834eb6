package com.redbooth;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

/**
 * Stand-in for the WelcomeCoordinator library, which no registry here serves, written from
 * WelcomeActivity's calls: a horizontal pager. Each page (addPage) is sized to this view and laid
 * out side by side; the view's own scrollX shows one of them. A horizontal drag moves the pages
 * and on release goes to the next or previous page if dragged past a quarter of the width, else
 * back; setCurrentPage goes there with or without animation.
 * The listener hears onPageSelected(page view, index) when a page becomes the selected one (page
 * 0 just after the first layout), and onScrollPage(this, scrollX, maxScrollX) on every scroll and at
 * each layout: both in pixels, so position / pixelsOffset runs from 0 on the first page to 1 on
 * the last.
 */
public class WelcomeCoordinatorLayout extends FrameLayout {
    private final int touchSlop;
    private OnPageScrollListener listener;
    private boolean scrollingEnabled = true;
    private int currentPage;
    private int reportedPage = -1;
    private ObjectAnimator scrollAnimator;
    private float downX;
    private float lastX;

    public interface OnPageScrollListener {
        void onPageSelected(View view, int position);

        void onScrollPage(View view, float position, float pixelsOffset);
    }

    public WelcomeCoordinatorLayout(Context context) {
        this(context, null);
    }

    public WelcomeCoordinatorLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void addPage(int... layoutResIds) {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        for (int layoutResId : layoutResIds) {
            inflater.inflate(layoutResId, this, true);
        }
    }

    public int getNumOfPages() {
        return getChildCount();
    }

    public int getPageSelected() {
        return currentPage;
    }

    public void setOnPageScrollListener(OnPageScrollListener listener) {
        this.listener = listener;
    }

    public void setScrollingEnabled(boolean enabled) {
        this.scrollingEnabled = enabled;
    }

    public void setCurrentPage(int page, boolean animated) {
        page = Math.max(0, Math.min(page, getChildCount() - 1));
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        int x = page * getWidth();
        if (animated && x != getScrollX()) {
            scrollAnimator = ObjectAnimator.ofInt(this, "scrollX", x);
            scrollAnimator.start();
        } else {
            scrollTo(x, 0);
        }
        currentPage = page;
        reportPage();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec);
        int height = getDefaultSize(getSuggestedMinimumHeight(), heightMeasureSpec);
        setMeasuredDimension(width, height);
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
        }
        scrollTo(currentPage * w, 0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        for (int i = 0; i < getChildCount(); i++) {
            getChildAt(i).layout(i * width, 0, (i + 1) * width, bottom - top);
        }
        reportScroll();
        // Reported after the layout pass, so views the listener adds are laid out too.
        post(this::reportPage);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        reportScroll();
    }

    private void reportScroll() {
        if (listener != null && getWidth() > 0 && getChildCount() > 0) {
            listener.onScrollPage(this, getScrollX(), (getChildCount() - 1) * getWidth());
        }
    }

    private void reportPage() {
        if (listener != null && getWidth() > 0 && currentPage < getChildCount() && currentPage != reportedPage) {
            reportedPage = currentPage;
            listener.onPageSelected(getChildAt(currentPage), currentPage);
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (!scrollingEnabled) {
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = lastX = event.getX();
        }
        return event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!scrollingEnabled || getWidth() == 0) {
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = lastX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (scrollAnimator != null) {
                    scrollAnimator.cancel();
                }
                int max = (getChildCount() - 1) * getWidth();
                scrollTo(Math.max(0, Math.min(max, getScrollX() + (int) (lastX - event.getX()))), 0);
                lastX = event.getX();
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                float dragged = downX - event.getX();
                int page = currentPage;
                if (dragged > getWidth() / 4f) {
                    page++;
                } else if (dragged < -getWidth() / 4f) {
                    page--;
                }
                setCurrentPage(page, true);
                break;
        }
        return true;
    }
}
