/*
 * Keeps three fixed layer slots: 0 for the face, 1 for the hair, 2 for the line. maskBitmap builds
 * an alpha mask from the non-overlay layers it visits and paints src through that mask. It then
 * draws the overlay layers it visits on top in full colour. clear asks every non-null layer to
 * draw itself onto a view canvas.
 */
package com.quadeno.laban.gif.mask;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;

import com.quadeno.inputmethod.labankey.PaintBuilder;

import java.util.ArrayList;
import java.util.List;

public class FaceMask {
    protected List<MaskLayer> mLayers;

    public FaceMask() {
        // The list is pre-filled with three nulls so that set(0..2) works; set on an empty list
        // would throw IndexOutOfBoundsException.
        mLayers = new ArrayList<>(3);
        mLayers.add(null);
        mLayers.add(null);
        mLayers.add(null);
    }

    public void setFace(MaskLayer face) {
        mLayers.set(0, face);
    }

    public void setHair(MaskLayer hair) {
        mLayers.set(1, hair);
    }

    public void setLine(OverlayMaskLayer line) {
        mLayers.set(2, line);
    }

    public Bitmap maskBitmap(Context context, Bitmap src) {
        Paint softMaskPaint = new Paint();
        softMaskPaint.setFilterBitmap(true);
        softMaskPaint.setDither(true);
        Shader shader = new BitmapShader(src, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        softMaskPaint.setShader(shader);

        Bitmap masked = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ARGB_8888);
        Bitmap mask = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Bitmap.Config.ALPHA_8);

        Canvas maskedCanvas = new Canvas(masked);
        Canvas maskCanvas = new Canvas(mask);

        // The bound is size()-1 = 2, so this loop and the one below visit only slots 0 and 1.
        for (int i = 0, l = mLayers.size() - 1; i < l; ++i) {
            MaskLayer layer = mLayers.get(i);
            if (layer == null || layer instanceof OverlayMaskLayer)
                continue;
            Bitmap maskBitmap = layer.getMask(context);
            // Each mask is stretched to src's size. Default blending adds them together, so the
            // mask covers face plus hair.
            maskCanvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), new Rect(0, 0, mask.getWidth(), mask.getHeight()), sBitmapPaint);
        }
        // An ALPHA_8 bitmap drawn with a shader paint takes its colour from the shader. src pixels
        // appear only where the mask has alpha.
        maskedCanvas.drawBitmap(mask, 0, 0, softMaskPaint);

        for (int i = 0, l = mLayers.size() - 1; i < l; ++i) {
            MaskLayer layer = mLayers.get(i);
            // Overlay layers, such as the neck hairs, skip the alpha mask and are painted over the
            // result.
            if (!(layer instanceof OverlayMaskLayer))
                continue;
            Bitmap maskBitmap = layer.getMask(context);
            maskedCanvas.drawBitmap(maskBitmap, new Rect(0, 0, maskBitmap.getWidth(), maskBitmap.getHeight()), new Rect(0, 0, mask.getWidth(), mask.getHeight()), sBitmapPaint);
        }

        // The temporary mask is freed here. The returned bitmap belongs to the caller.
        mask.recycle();

        return masked;
    }

    private static final Paint sBitmapPaint = PaintBuilder.newPaint().bitmapFilter(true).dither(true).antiAlias(true).build();

    public void clear(Context context, Canvas canvas) {

        for (MaskLayer layer : mLayers) {
            if (layer == null)
                continue;
            layer.clear(context, canvas);
        }
    }

}
