package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Temporary image files for photos on their way from the camera to the crop screen and the server.
 */
public final class IOUtils {
    private IOUtils() {
    }

    /**
     * A new empty file in the app's cache folder.
     */
    public static File getTempCacheFile(Context context) throws IOException {
        return File.createTempFile("face", ".png", context.getCacheDir());
    }

    public static void saveImage(Bitmap bitmap, File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("Cannot encode the image into " + file);
            }
        }
    }
}
