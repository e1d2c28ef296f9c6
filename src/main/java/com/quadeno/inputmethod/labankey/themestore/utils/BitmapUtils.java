/*
 * Each decoder makes two passes over the same source. The first pass only reads bounds, filling
 * outWidth and outHeight without allocating pixels. sized then turns those bounds into an
 * inSampleSize for the real decode. For a URI the stream is opened twice, because the first pass
 * uses it up; open turns a null stream from the content resolver into a FileNotFoundException.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes images no bigger than needed: each is read at the largest power-of-two reduction that
 * still covers the requested size.
 */
public final class BitmapUtils {
    private BitmapUtils() {
    }

    /**
     * Halves the size while both sides stay at least as large as requested.
     */
    static int calculateInSampleSize(int width, int height, int reqWidth, int reqHeight) {
        // Example: a 1000×800 image asked for at 200×200. At 2 the sides are 500 and 400, and at 4
        // they are 250 and 200, so both pass; at 8 the width of 125 fails. The result is 4, giving
        // a 250×200 decode. A requested size larger than the image leaves 1.
        int inSampleSize = 1;
        // Both sides must stay at or above the request, so the decoded image is never smaller than
        // asked in either direction.
        while (width / (inSampleSize * 2) >= reqWidth && height / (inSampleSize * 2) >= reqHeight) {
            inSampleSize *= 2;
        }
        return inSampleSize;
    }

    private static BitmapFactory.Options sized(BitmapFactory.Options bounds, int reqWidth, int reqHeight) {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the sample size is carried over; inJustDecodeBounds stays false in the new options,
        // so this decode produces pixels.
        options.inSampleSize = calculateInSampleSize(bounds.outWidth, bounds.outHeight, reqWidth, reqHeight);
        return options;
    }

    private static BitmapFactory.Options bounds() {
        final BitmapFactory.Options options = new BitmapFactory.Options();
        // With this flag the decode returns null and only fills outWidth and outHeight.
        options.inJustDecodeBounds = true;
        return options;
    }

    public static Bitmap decodeBitmapFromByteArray(byte[] data, int reqWidth, int reqHeight) {
        final BitmapFactory.Options bounds = bounds();
        BitmapFactory.decodeByteArray(data, 0, data.length, bounds);
        return BitmapFactory.decodeByteArray(data, 0, data.length, sized(bounds, reqWidth, reqHeight));
    }

    public static Bitmap decodeBitmapFromResource(Resources res, int resId, int reqWidth, int reqHeight) {
        final BitmapFactory.Options bounds = bounds();
        BitmapFactory.decodeResource(res, resId, bounds);
        return BitmapFactory.decodeResource(res, resId, sized(bounds, reqWidth, reqHeight));
    }

    /**
     * @throws FileNotFoundException when nothing is at the URI
     */
    public static Bitmap decodeBitmapFromUri(Context context, Uri uri, int reqWidth, int reqHeight) throws FileNotFoundException {
        final BitmapFactory.Options bounds = bounds();
        InputStream in = open(context, uri);
        // This pass reads the stream only for the size. The stream cannot be rewound afterwards,
        // so it is closed and the URI is opened again.
        BitmapFactory.decodeStream(in, null, bounds);
        close(in);
        in = open(context, uri);
        final Bitmap bitmap = BitmapFactory.decodeStream(in, null, sized(bounds, reqWidth, reqHeight));
        close(in);
        return bitmap;
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (IOException e) {
            // Everything needed was read.
        }
    }

    private static InputStream open(Context context, Uri uri) throws FileNotFoundException {
        // The content resolver may return null instead of throwing, so the null check below is
        // needed.
        final InputStream in = context.getContentResolver().openInputStream(uri);
        if (in == null) {
            throw new FileNotFoundException(uri.toString());
        }
        return in;
    }
}
