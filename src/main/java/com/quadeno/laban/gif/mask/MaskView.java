/*
 * A view that fills itself with a nearly opaque white veil, then lets the FaceMask cut or paint
 * its layers into it. When the saveClip attribute is true, drawing happens in an offscreen layer,
 * so CLEAR erases only within that layer before it is composited.
 */
package com.quadeno.laban.gif.mask;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.View;

public class MaskView extends View {
    private FaceMask mMask;
    private RectF saveLayerRect = new RectF();
    private boolean mSaveClip = false;

    public MaskView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        // Read with a null namespace and false as the default.
        mSaveClip = attrs != null && attrs.getAttributeBooleanValue(null, "saveClip", false);
    }

    public void setMask(FaceMask mask) {
        mMask = mask;
        // postInvalidate lets this be called from a thread other than the UI thread.
        postInvalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The offscreen layer bounds follow the view's size.
        saveLayerRect.set(0, 0, w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (mMask == null)
            return;

        int save = 0;
        if (mSaveClip)
            save = canvas.saveLayer(saveLayerRect, null, Canvas.ALL_SAVE_FLAG);
        // ARGB white with alpha 0xEC, i.e. 236 of 255.
        canvas.drawColor(0xECFFFFFF);
        mMask.clear(getContext(), canvas);
        if (mSaveClip)
            canvas.restoreToCount(save);
    }
}
