/*
 * An image button that, while activated, draws a solid strip along its bottom edge over the normal
 * image. setTabColor changes the strip colour and redraws.
 */
package com.quadeno.customviews;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageButton;

import com.quadeno.inputmethod.labankey.PaintBuilder;

public class TabImageButton extends ImageButton {
    /**
     * A strip 2 dp thick is converted once, when the class loads, using the system display
     * density, e.g. 6 px at density 3.
     */
    private static final float indicSize = 2 * Resources.getSystem().getDisplayMetrics().density;
    /**
     * This rectangle is reused on every draw so that onDraw allocates nothing.
     */
    private RectF mIndicRect = new RectF();
    private Paint mIndicPaint = PaintBuilder.newPaint().color(Color.WHITE).build();

    public TabImageButton(Context context) {
        super(context);
    }

    public TabImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TabImageButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (isActivated()) {
            // The strip spans the full width and the bottom indicSize pixels of the view.
            mIndicRect.set(0f, getHeight() - indicSize,getWidth(), getHeight());
            canvas.drawRect(mIndicRect, mIndicPaint);
        }
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        super.setColorFilter(cf);
    }

    public void setTabColor(int color) {
        mIndicPaint.setColor(color);
        invalidate();
    }
}
