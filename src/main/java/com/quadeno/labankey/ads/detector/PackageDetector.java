package com.quadeno.labankey.ads.detector;

import android.view.inputmethod.EditorInfo;

/**
 * Process-wide single instance, created lazily by getInstance.
 */
public class PackageDetector {
    private static PackageDetector mInstance = null;

    private PackageDetector() {
    }

    public static PackageDetector getInstance() {
        if (null == mInstance) {
            synchronized (PackageDetector.class) {
                // The second null check inside the lock keeps two racing threads from each
                // creating an instance.
                if (null == mInstance) {
                    mInstance = new PackageDetector();
                }
            }
        }
        return mInstance;
    }

    public String getOwnerPackageOfEditor(EditorInfo editorInfo) {
        // Gives an empty string, never null, when there is no editor info.
        return null != editorInfo ? editorInfo.packageName : "";
    }
}
