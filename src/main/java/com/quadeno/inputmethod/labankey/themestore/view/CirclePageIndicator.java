/*
 * Draws one dot per page of the attached ViewPager and fills the dot of mCurrentPage. setViewPager
 * registers this view as the pager's page-change listener. onPageSelected keeps mCurrentPage in
 * step and redraws, and every callback is passed on to the optional listener from
 * setOnPageChangeListener. Measuring, drawing and touch handling all use the same dot layout:
 * radius 3dp with 6dp gaps, centred in the padded area. With no pager or adapter the page count is
 * zero, so nothing is drawn and touches are not consumed.
 */
package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A row of dots, one per page of a ViewPager, with the current page's dot filled. A tap left or
 * right of the current dot turns the pager one page that way, unless untouchable() was called.
 */
public class CirclePageIndicator extends View implements PageIndicator {
    /**
     * Outline for the pages that are not current; its style, stroke and colour are set in the
     * constructor.
     */
    private final Paint mPagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float mRadius;
    private final float mSpacing;
    /**
     * Null until setViewPager is called; getPageCount treats that as zero pages.
     */
    private ViewPager mViewPager;
    private ViewPager.OnPageChangeListener mListener;
    /**
     * Kept in step with the pager by onPageSelected and setCurrentItem; onDraw and onTouchEvent
     * read it to find the current dot.
     */
    private int mCurrentPage;
    private boolean mTouchable = true;

    public CirclePageIndicator(Context context) {
        this(context, null);
    }

    public CirclePageIndicator(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Sizes are given in dp and scaled to pixels: on a density-2 screen the radius is 6px and
        // the gap 12px.
        final float density = getResources().getDisplayMetrics().density;
        mRadius = 3 * density;
        mSpacing = 6 * density;
        mPagePaint.setStyle(Paint.Style.STROKE);
        mPagePaint.setStrokeWidth(density);
        mPagePaint.setColor(0xFFBDBDBD);
        mFillPaint.setColor(0xFF59A4FF);
    }

    /**
     * Taps on the indicator no longer change the page.
     */
    public void untouchable() {
        mTouchable = false;
    }

    private int getPageCount() {
        return mViewPager == null || mViewPager.getAdapter() == null ? 0 : mViewPager.getAdapter().getCount();
    }

    /**
     * Centre x of the first dot, the row being centred in the view.
     */
    private float getFirstDotX(int count) {
        // Example with 3 pages at density 1: the row is 3·6 + 2·6 = 30px wide. In a 100px view
        // without padding the first centre is (100 − 30) / 2 + 3 = 38, followed by 50 and 62.
        final float rowWidth = count * 2 * mRadius + (count - 1) * mSpacing;
        return getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight() - rowWidth) / 2f + mRadius;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int count = getPageCount();
        // Same row width as getFirstDotX, with max(0, …) so zero pages measure no negative gap;
        // the extra pixel makes up for the int cast truncating the float sum.
        final int width = (int) (getPaddingLeft() + getPaddingRight()
                + count * 2 * mRadius + Math.max(0, count - 1) * mSpacing + 1);
        final int height = (int) (getPaddingTop() + getPaddingBottom() + 2 * mRadius + 1);
        // resolveSize lets an exact or smaller parent size take precedence over the wanted one.
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        final int count = getPageCount();
        if (count == 0) {
            return;
        }
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float firstX = getFirstDotX(count);
        for (int i = 0; i < count; i++) {
            final float cx = firstX + i * (2 * mRadius + mSpacing);
            canvas.drawCircle(cx, cy, mRadius, i == mCurrentPage ? mFillPaint : mPagePaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false lets the touch pass on to the views below.
        if (!mTouchable || getPageCount() == 0) {
            return false;
        }
        // Only the lift is acted on, so one tap turns one page. Earlier events are still consumed
        // by the return below, which is what lets the ACTION_UP reach this view.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            final float currentX = getFirstDotX(getPageCount()) + mCurrentPage * (2 * mRadius + mSpacing);
            // A tap within the current dot's radius, or past the first or last page, changes
            // nothing. A page change comes back through onPageSelected, which updates
            // mCurrentPage.
            if (event.getX() < currentX - mRadius && mCurrentPage > 0) {
                mViewPager.setCurrentItem(mCurrentPage - 1);
            } else if (event.getX() > currentX + mRadius && mCurrentPage < getPageCount() - 1) {
                mViewPager.setCurrentItem(mCurrentPage + 1);
            }
        }
        return true;
    }

    @Override
    public void setViewPager(ViewPager view) {
        // Attaching the same pager again returns early, so the listener is not added twice.
        if (mViewPager == view) {
            return;
        }
        if (mViewPager != null) {
            // Unhooks from the old pager so it stops driving this indicator.
            mViewPager.removeOnPageChangeListener(this);
        }
        mViewPager = view;
        mViewPager.addOnPageChangeListener(this);
        mCurrentPage = mViewPager.getCurrentItem();
        // A new pager may have a different page count, which changes the measured width.
        requestLayout();
        invalidate();
    }

    @Override
    public void setViewPager(ViewPager view, int initialPosition) {
        setViewPager(view);
        setCurrentItem(initialPosition);
    }

    @Override
    public void setCurrentItem(int item) {
        // mCurrentPage is also set here because the pager sends no selection callback when item is
        // already its current page.
        mViewPager.setCurrentItem(item);
        mCurrentPage = item;
        invalidate();
    }

    @Override
    public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void notifyDataSetChanged() {
        // For use after the adapter's page count changes, since the measured width depends on it.
        requestLayout();
        invalidate();
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // Only forwarded; scroll offsets do not move the dots.
        if (mListener != null) {
            mListener.onPageScrolled(position, positionOffset, positionOffsetPixels);
        }
    }

    @Override
    public void onPageSelected(int position) {
        mCurrentPage = position;
        invalidate();
        if (mListener != null) {
            mListener.onPageSelected(position);
        }
    }

    @Override
    public void onPageScrollStateChanged(int state) {
        if (mListener != null) {
            mListener.onPageScrollStateChanged(state);
        }
    }
}
