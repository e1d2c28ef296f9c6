package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.graphics.Bitmap;

import com.quadeno.inputmethod.labankeycloud.FileUtils;

import java.io.File;
import java.io.IOException;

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
        FileUtils.saveFile(file, bitmap, Bitmap.CompressFormat.PNG);
    }
}
