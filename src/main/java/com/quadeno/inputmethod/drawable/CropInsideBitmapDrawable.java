/*
 * Draws a bitmap scaled to cover its bounds while keeping its aspect ratio, centred so the
 * overflow on one axis is cropped evenly, with an optional solid overlay on top. onBoundsChange
 * builds the matrix that draw uses. When the suggestion strip is hidden, onSuggestionViewChanged
 * adds the strip height to the covered area and rebuilds the matrix, so the picture keeps its
 * scale and bottom edge as the keyboard's top moves.
 */
package com.quadeno.inputmethod.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.base.R;

/**
 * Draws a bitmap scaled to fill the bounds, cropping the parts that overflow.
 */
public class CropInsideBitmapDrawable extends Drawable implements LatinIME.OnSuggestionVisibilityChangedListener {
    private final Bitmap mBitmap;
    private final Matrix mMatrix = new Matrix();
    private final Paint mPaint;
    /**
     * Extra height in pixels: 0 while the suggestion strip is shown, the strip height while it is
     * hidden.
     */
    private int mSuggestionBarOffset;
    private Paint mOverlayPaint;

    /**
     * Wraps a bitmap drawable that does not repeat so that it is cropped to fill its bounds.
     *
     * @param drawable to check
     * @return drawable
     */
    public static Drawable cropInside(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            BitmapDrawable bitmapDrawable = (BitmapDrawable) drawable;
            // Tiled bitmaps are returned unchanged, as are drawables that are not BitmapDrawable.
            if (bitmapDrawable.getTileModeX() != Shader.TileMode.REPEAT && bitmapDrawable.getTileModeY() != Shader.TileMode.REPEAT) {
                drawable = new CropInsideBitmapDrawable(bitmapDrawable.getBitmap());
            }
        }
        return drawable;
    }

    /**
     * @param orig Bitmap to draw.
     */
    public CropInsideBitmapDrawable(Bitmap orig) {
        super();
        mBitmap = orig;
        mPaint = new Paint();
        mPaint.setDither(true);
    }

    @Override
    public void setAlpha(int alpha) {

    }

    @Override
    public void setColorFilter(ColorFilter cf) {

    }

    @Override
    public int getOpacity() {
        return PixelFormat.OPAQUE;
    }

    /**
     * Creates the paint that draw fills over the whole canvas after the bitmap; returns this for
     * chaining.
     */
    public CropInsideBitmapDrawable overlay(int overlayColor) {
        mOverlayPaint = new Paint();
        mOverlayPaint.setColor(overlayColor);
        return this;
    }

    /**
     * @see com.quadeno.inputmethod.labankey.LatinIME.OnSuggestionVisibilityChangedListener#onSuggestionViewChanged(android.content.Context, boolean)
     */
    @Override
    public void onSuggestionViewChanged(Context context, boolean isSuggestionViewShown) {
        mSuggestionBarOffset = isSuggestionViewShown ? 0
                : (int) context.getResources().getDimension(R.dimen.suggestions_strip_height);
        onBoundsChange(getBounds());
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);

        float dx = 0, dy = 0;
        final int bitmapWidth = mBitmap.getWidth();
        final int bitmapHeight = mBitmap.getHeight();
        // The strip height is added so the image is scaled as if the strip still took up space.
        final int viewHeight = bounds.height() + mSuggestionBarOffset;
        final int viewWidth = bounds.width();

        final float scale;
        // Cross-multiplied aspect-ratio test; e.g. a 1000x500 bitmap in a 400x400 view gives
        // 400000 > 200000, so height decides: scale 0.8, drawn width 800, dx -200, cropping 200 on
        // each side.
        if (bitmapWidth * viewHeight > viewWidth * bitmapHeight) {  // bitmap.w/bitmap.h > vw/vh
            scale = (float) viewHeight / (float) bitmapHeight;
            dx = (viewWidth - bitmapWidth * scale) * 0.5f;
        } else {
            scale = (float) viewWidth / (float) bitmapWidth;
            dy = (viewHeight - bitmapHeight * scale) * 0.5f;
        }

        // Lifting the image by the offset puts the extra height above the bounds, so the lower
        // part stays aligned with the bounds' bottom.
        dy -= mSuggestionBarOffset;
        mMatrix.reset();
        mMatrix.setScale(scale, scale);
        // Adds 0.5 before the int cast so the offsets land on whole pixels.
        mMatrix.postTranslate((int) (dx + .5f), (int) (dy + .5f));
    }

    @Override
    public void draw(Canvas canvas) {
        canvas.drawBitmap(mBitmap, mMatrix, mPaint);
        if (mOverlayPaint != null) {
            canvas.drawRect(0, 0, canvas.getWidth(),canvas.getHeight(), mOverlayPaint);
        }
    }
}
