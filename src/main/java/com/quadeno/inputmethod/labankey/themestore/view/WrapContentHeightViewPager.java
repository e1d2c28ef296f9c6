package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.Scroller;

import java.lang.reflect.Field;

/**
 * A pager as tall as its tallest page that, once startAutoScroll is called, turns to the next page
 * every interval. After the last page it goes back to the first, sliding there when border
 * animation is on and jumping otherwise. The user's touch holds the auto scroll until the finger is
 * lifted, and it stops while the pager is out of the window.
 */
public class WrapContentHeightViewPager extends ViewPager {
    private static final long DEFAULT_INTERVAL = 1500;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final Runnable mScrollRunnable = new Runnable() {
        @Override
        public void run() {
            scrollOnce();
            scheduleNextScroll();
        }
    };
    private long mInterval = DEFAULT_INTERVAL;
    private boolean mBorderAnimation = true;
    private boolean mAutoScroll;
    private DurationScroller mScroller;

    public WrapContentHeightViewPager(Context context) {
        super(context);
        setUpScroller();
    }

    public WrapContentHeightViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        setUpScroller();
    }

    /**
     * Replaces the pager's scroller, a private field of ViewPager, with one whose page turns can be
     * slowed down. If that field cannot be reached, page turns keep their usual speed.
     */
    private void setUpScroller() {
        try {
            final Field scrollerField = ViewPager.class.getDeclaredField("mScroller");
            scrollerField.setAccessible(true);
            final Field interpolatorField = ViewPager.class.getDeclaredField("sInterpolator");
            interpolatorField.setAccessible(true);
            mScroller = new DurationScroller(getContext(), (Interpolator) interpolatorField.get(null));
            scrollerField.set(this, mScroller);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setInterval(long interval) {
        mInterval = interval;
    }

    public void setBorderAnimation(boolean borderAnimation) {
        mBorderAnimation = borderAnimation;
    }

    /**
     * Automatic page turns take factor times as long as usual; page turns by the user keep their
     * speed.
     */
    public void setAutoScrollDurationFactor(double factor) {
        if (mScroller != null) {
            mScroller.mAutoScrollFactor = factor;
        }
    }

    public void startAutoScroll() {
        mAutoScroll = true;
        scheduleNextScroll();
    }

    private void scheduleNextScroll() {
        mHandler.removeCallbacks(mScrollRunnable);
        if (mAutoScroll) {
            mHandler.postDelayed(mScrollRunnable, mInterval);
        }
    }

    /**
     * Turns to the next page, or back to the first after the last.
     */
    void scrollOnce() {
        final PagerAdapter adapter = getAdapter();
        if (adapter == null || adapter.getCount() <= 1) {
            return;
        }
        final int next = getCurrentItem() + 1;
        if (mScroller != null) {
            mScroller.mUseFactor = true;
        }
        if (next < adapter.getCount()) {
            setCurrentItem(next, true);
        } else {
            setCurrentItem(0, mBorderAnimation);
        }
        if (mScroller != null) {
            mScroller.mUseFactor = false;
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (mAutoScroll) {
            final int action = ev.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN) {
                mHandler.removeCallbacks(mScrollRunnable);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                scheduleNextScroll();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        scheduleNextScroll();
    }

    @Override
    protected void onDetachedFromWindow() {
        mHandler.removeCallbacks(mScrollRunnable);
        super.onDetachedFromWindow();
    }

    /**
     * The height is that of the tallest page, unless the parent fixes it.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            int height = 0;
            for (int i = 0; i < getChildCount(); i++) {
                final View child = getChildAt(i);
                child.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                height = Math.max(height, child.getMeasuredHeight());
            }
            height += getPaddingTop() + getPaddingBottom();
            if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.AT_MOST) {
                height = Math.min(height, MeasureSpec.getSize(heightMeasureSpec));
            }
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    /**
     * Stretches the duration of automatic page turns.
     */
    private static class DurationScroller extends Scroller {
        double mAutoScrollFactor = 1.0;
        boolean mUseFactor;

        DurationScroller(Context context, Interpolator interpolator) {
            super(context, interpolator);
        }

        @Override
        public void startScroll(int startX, int startY, int dx, int dy, int duration) {
            super.startScroll(startX, startY, dx, dy,
                    mUseFactor ? (int) (duration * mAutoScrollFactor) : duration);
        }
    }
}
