/*
 * A mask layer whose bitmap is used in full colour, not converted to alpha. Its clear draws the
 * bitmap with normal blending instead of erasing, and FaceMask draws these layers on top of the
 * masked image. The resources variant loads its bitmap lazily from a drawable.
 */
package com.quadeno.laban.gif.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quadeno.laban.gif.utils.BitmapDecoder;

public class OverlayMaskLayer extends MaskLayer {
    private Bitmap bitmap;

    protected OverlayMaskLayer() {
    }

    public OverlayMaskLayer(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    @Override
    public Bitmap getMask(Context context) {
        // The bitmap is returned unchanged, with no alpha conversion.
        return bitmap;
    }

    @Override
    public Drawable getThumbnail(Context context) {
        return new BitmapDrawable(bitmap);
    }

    @Override
    public void clear(Context context, Canvas canvas) {
        Bitmap mask = getMask(context);
        // Uses the same aspect-preserving scaling as MaskLayer.clear, but with sBitmapPaint, so it
        // draws over the canvas rather than clearing it.
        canvas.drawBitmap(mask
                , new Rect(0, 0, mask.getWidth(), mask.getHeight())
                , new Rect(0, 0, canvas.getWidth(), canvas.getWidth() * mask.getHeight() / mask.getWidth())
                , sBitmapPaint);
    }

    public static class ResourcesOverlayMaskLayer extends OverlayMaskLayer {
        protected int resId;
        protected int thumbId;
        protected Bitmap mask;

        public ResourcesOverlayMaskLayer(int resId) {
            this.resId = resId;
        }

        public ResourcesOverlayMaskLayer thumb(int thumbId) {
            this.thumbId = thumbId;
            return this;
        }

        @Override
        public Bitmap getMask(Context context)
        {
            if (mask == null) {
                // Decoded once on first use and cached in this subclass's own field.
                mask = BitmapDecoder.loadFromResources(context, resId);
            }

            return mask;
        }

        @Override
        public Drawable getThumbnail(Context context) {
            return context.getResources().getDrawable(thumbId != 0 ? thumbId : resId);
        }
    }
}
