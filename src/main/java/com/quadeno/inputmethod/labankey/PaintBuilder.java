/*
 * Sets up one Paint through chained setters; each setter changes the same Paint and returns the
 * builder. build hands out that Paint itself, not a copy, so later setter calls still change a
 * Paint already in use.
 */
package com.quadeno.inputmethod.labankey;

import android.graphics.Paint;

/**
 * Builds a Paint in one chained expression: PaintBuilder.newPaint().antiAlias(true).build().
 */
public class PaintBuilder {
    private final Paint mPaint = new Paint();

    private PaintBuilder() {
    }

    public static PaintBuilder newPaint() {
        return new PaintBuilder();
    }

    public PaintBuilder antiAlias(boolean antiAlias) {
        mPaint.setAntiAlias(antiAlias);
        return this;
    }

    public PaintBuilder dither(boolean dither) {
        mPaint.setDither(dither);
        return this;
    }

    public PaintBuilder bitmapFilter(boolean filter) {
        mPaint.setFilterBitmap(filter);
        return this;
    }

    public PaintBuilder color(int color) {
        mPaint.setColor(color);
        return this;
    }

    public PaintBuilder style(Paint.Style style) {
        mPaint.setStyle(style);
        return this;
    }

    /**
     * Stroke width in pixels; a width of 0 draws hairlines that stay one pixel wide whatever the
     * canvas scale.
     */
    public PaintBuilder strokeSize(float width) {
        mPaint.setStrokeWidth(width);
        return this;
    }

    public PaintBuilder textAlign(Paint.Align align) {
        mPaint.setTextAlign(align);
        return this;
    }

    public Paint build() {
        return mPaint;
    }
}
