/*
 * Clips everything the ImageView draws to a rounded rectangle that covers the whole view. The clip
 * path is rebuilt in onSizeChanged from the view's size and the corner radius read in the
 * constructor. onDraw applies that path around the normal image drawing.
 */
package com.quadeno.inputmethod.labankey.themestore.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * An image view with rounded corners (attribute ivrCornerRadius, 4dp by default).
 */
public class ImageViewRound extends ImageView {
    private final Path mClipPath = new Path();
    private final RectF mClipRect = new RectF();
    /**
     * Set only in the constructor; onSizeChanged builds it into the path, so it takes effect from
     * the first layout.
     */
    private float mCornerRadius;

    public ImageViewRound(Context context) {
        this(context, null);
    }

    public ImageViewRound(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ImageViewRound(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ImageViewRound, defStyle, 0);
        mCornerRadius = a.getDimension(R.styleable.ImageViewRound_ivrCornerRadius,
                4 * getResources().getDisplayMetrics().density);
        a.recycle();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The rectangle spans the full view, padding included, so the image's corners are rounded
        // only where the image reaches the view's edges.
        mClipRect.set(0, 0, w, h);
        mClipPath.reset();
        mClipPath.addRoundRect(mClipRect, mCornerRadius, mCornerRadius, Path.Direction.CW);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Saving and restoring the canvas keeps the clip to this view's own drawing.
        final int save = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(save);
    }
}
