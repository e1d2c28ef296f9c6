/*
 * A mask layer that lazily turns a colour bitmap into an ALPHA_8 mask and caches it. clear uses
 * that mask with CLEAR mode to make the matching area of a canvas transparent. ResourcesMaskLayer
 * loads its bitmap from a drawable resource instead of taking one directly.
 */
package com.quadeno.laban.gif.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quadeno.laban.gif.utils.BitmapDecoder;
import com.quadeno.inputmethod.labankey.PaintBuilder;

public class MaskLayer {
    protected Bitmap mask;
    protected Paint mClearPaint;
    /**
     * Set only by the Bitmap constructor. The no-arg constructor leaves it null, so subclasses
     * built that way override getMask and getThumbnail.
     */
    private Bitmap bitmap;

    protected MaskLayer() {
    }

    public MaskLayer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap getMask(Context context)
    {
        // Converted on the first call and cached; later calls return the same mask.
        if (mask == null) {
            mask = convertToAlphaMask(bitmap);
        }

        return mask;
    }

    public Drawable getThumbnail(Context context) {
        return new BitmapDrawable(bitmap);
    }

    public void clear(Context context, Canvas canvas) {
        if (mClearPaint == null) {
            mClearPaint = new Paint();
            mClearPaint.setColor(0);
            mClearPaint.setAntiAlias(true);
            // Under CLEAR, destination pixels covered by the mask's alpha become transparent; the
            // paint colour plays no part.
            mClearPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        }

        Bitmap mask = getMask(context);
        // Width is scaled to the canvas and height keeps the aspect ratio. For example, a 200x300
        // mask on a 400-wide canvas gives 400x600, which may run past the canvas bottom.
        canvas.drawBitmap(mask, new Rect(0, 0, mask.getWidth(), mask.getHeight()), new Rect(0, 0, canvas.getWidth(), canvas.getWidth() * mask.getHeight() / mask.getWidth()), mClearPaint);
    }

    protected static final Paint sBitmapPaint = PaintBuilder.newPaint().bitmapFilter(true).dither(true).antiAlias(true).build();

    protected static Bitmap convertToAlphaMask(Bitmap mask) {
        Bitmap alphaMask = Bitmap.createBitmap(mask.getWidth(), mask.getHeight(), Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(alphaMask);

        // An ALPHA_8 target stores only the alpha channel, so only the source's transparency
        // survives.
        canvas.drawBitmap(mask, 0, 0, sBitmapPaint);
        return alphaMask;
    }

    public static class ResourcesMaskLayer extends MaskLayer {
        protected int resId;
        protected int thumbId;
        /**
         * This field hides the parent's mask, and the getMask override below caches into it.
         */
        protected Bitmap mask;

        public ResourcesMaskLayer(int resId) {
            this.resId = resId;
        }

        public ResourcesMaskLayer thumb(int thumbId) {
            this.thumbId = thumbId;
            return this;
        }

        @Override
        public Bitmap getMask(Context context)
        {
            if (mask == null) {
                mask = convertToAlphaMask(BitmapDecoder.loadFromResources(context, resId));
            }

            return mask;
        }

        @Override
        public Drawable getThumbnail(Context context) {
            // thumbId keeps its default of 0 unless thumb() was called, in which case the full
            // resource is used.
            return context.getResources().getDrawable(thumbId != 0 ? thumbId : resId);
        }
    }
}
