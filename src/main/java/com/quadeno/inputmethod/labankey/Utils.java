package com.quadeno.inputmethod.labankey;

import android.content.Context;

import java.io.File;

/**
 * The keyboard's own folder on shared storage.
 */
public final class Utils {
    private Utils() {
    }

    /**
     * The app's external files folder, or null while shared storage is unavailable.
     */
    public static String getLBkeyPath(Context context) {
        final File dir = context.getExternalFilesDir(null);
        return dir == null ? null : dir.getAbsolutePath();
    }
}
