package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.DisplayMetrics;

import com.quadeno.inputmethod.labankey.themestore.utils.BitmapUtils;

import java.io.FileNotFoundException;


/**
 * Decodes the mask images and the user's photos, photos no larger than the screen.
 */
public final class BitmapDecoder {
    private BitmapDecoder() {
    }

    /**
     * The image at its own pixel size, unscaled by screen density, so masks line up with photos.
     */
    public static Bitmap loadFromResources(Context context, int resId) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        options.inScaled = false;
        return BitmapFactory.decodeResource(context.getResources(), resId, options);
    }

    /**
     * Null when the image can't be read.
     */
    public static Bitmap loadFromUri(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        final DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
        try {
            return BitmapUtils.decodeBitmapFromUri(context, uri, dm.widthPixels, dm.heightPixels);
        } catch (FileNotFoundException e) {
            return null;
        }
    }
}
