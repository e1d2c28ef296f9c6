package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.os.Build;

import java.io.File;
import java.io.IOException;

/**
 * To assist loading native libraries from zip applications.
 *
 */
public final class JniUtils {
    private static final String ANDROID_PACKAGE_NAME = "com.quadeno.inputmethod.labankey";
    private static final String TAG = JniUtils.class.getSimpleName();

    private JniUtils() {
        // This utility class is not publicly instantiable.
    }

    /**
     * Load a native library.
     *
     * @param context the caller application context.
     * @param libName the native library base name.
     */
    public static void loadNativeLib(final Context context, final String libName) {
        // The system library path is tried first. On failure the .so is extracted from the APK
        // into the files directory, then into the cache directory.
        final UnsatisfiedLinkError ex;
        try {
            System.loadLibrary(libName);
            return; // successfully loaded
        } catch (UnsatisfiedLinkError e) {
            ex = e;
        }

        final ApplicationInfo appInfo = context.getApplicationInfo();
        String libFileName = "lib" + libName + ".so";

        // extract to private app data folder
        String outputDir = context.getFilesDir().toString();
        try {
            final String libFilePath = outputDir + File.separator + libFileName;
            // Any earlier copy is deleted so that copy is never the one loaded.
            new File(libFilePath).delete();
            // Only Build.CPU_ABI is tried, so the library must exist under that single ABI folder.
            UnzipUtil.extractFile(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libFileName, outputDir);
            // An UnsatisfiedLinkError from System.load here is not caught and propagates.
            System.load(libFilePath);
        } catch (IOException first) {
            // extraction failed, trying cache folder
            outputDir = context.getCacheDir().toString();
            try {
                final String libFilePath = outputDir + File.separator + libFileName;
                new File(libFilePath).delete();
                UnzipUtil.extractFile(appInfo.sourceDir, "lib/" + Build.CPU_ABI + "/" + libFileName, outputDir);
                System.load(libFilePath);
            } catch (IOException second) {
                // The message keeps the first link error's reason, and the second extraction
                // failure is the cause.
                throw new RuntimeException("Tried everything. Unable to load " + libName
                        + ". Original reason: " + ex.getMessage(), second);
            }
        }
    }
}
