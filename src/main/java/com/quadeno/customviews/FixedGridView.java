/*
 * Places children in reading order across mNumColumns columns, and GONE children take no cell.
 * onMeasure and onLayout each work out the cell size again: the width minus padding is divided by
 * the column count, and the height minus padding by the row count. The row count is always at
 * least 1, so an empty grid never divides by zero. Integer division leaves any remaining pixels
 * unused at the right and bottom edges.
 */
package com.quadeno.customviews;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * Lays its visible children out row by row in a grid of equal cells, a fixed number of columns
 * wide (attribute fgvNumColumns, 4 by default). The cells share the view's whole size; with no
 * height given, the cells are square.
 */
public class FixedGridView extends ViewGroup {
    private final int mNumColumns;

    public FixedGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FixedGridView);
        // A configured column count of 0 or less becomes 1, so the divisions below never divide by
        // zero.
        mNumColumns = Math.max(1, a.getInt(R.styleable.FixedGridView_fgvNumColumns, 4));
        a.recycle();
    }

    private int getVisibleChildCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getVisibility() != GONE) {
                count++;
            }
        }
        return count;
    }

    private int getNumRows() {
        // Rounds up: 9 visible children in 4 columns give (9 + 3) / 4 = 3 rows; with none visible
        // the result is still 1.
        return Math.max(1, (getVisibleChildCount() + mNumColumns - 1) / mNumColumns);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int width = MeasureSpec.getSize(widthMeasureSpec);
        final int cellWidth = Math.max(0, (width - getPaddingLeft() - getPaddingRight()) / mNumColumns);
        final int rows = getNumRows();
        final int height;
        // Only an UNSPECIFIED height lets the grid choose its own height, with rows as tall as the
        // cells are wide; AT_MOST and EXACTLY both take the given size.
        if (MeasureSpec.getMode(heightMeasureSpec) == MeasureSpec.UNSPECIFIED) {
            height = cellWidth * rows + getPaddingTop() + getPaddingBottom();
        } else {
            height = MeasureSpec.getSize(heightMeasureSpec);
        }
        // For example, 3 rows in 300 pixels of height after padding give 100-pixel cells; negative
        // space after padding becomes 0.
        final int cellHeight = Math.max(0, (height - getPaddingTop() - getPaddingBottom()) / rows);
        final int childWidthSpec = MeasureSpec.makeMeasureSpec(cellWidth, MeasureSpec.EXACTLY);
        final int childHeightSpec = MeasureSpec.makeMeasureSpec(cellHeight, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.measure(childWidthSpec, childHeightSpec);
            }
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int cellWidth = Math.max(0, (r - l - getPaddingLeft() - getPaddingRight()) / mNumColumns);
        final int cellHeight = Math.max(0, (b - t - getPaddingTop() - getPaddingBottom()) / getNumRows());
        int cell = 0;
        for (int i = 0; i < getChildCount(); i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            // cell counts only visible children, so the sixth visible child (cell 5) in 4 columns
            // goes to column 1 of row 1.
            final int left = getPaddingLeft() + (cell % mNumColumns) * cellWidth;
            final int top = getPaddingTop() + (cell / mNumColumns) * cellHeight;
            child.layout(left, top, left + cellWidth, top + cellHeight);
            cell++;
        }
    }
}
