/*
 * Reports which app owns the text field being edited, through one shared instance created on its
 * first request.
 */
package com.quadeno.labankey.ads.detector;

import android.view.inputmethod.EditorInfo;

public class PackageDetector {
    private static PackageDetector sInstance = null;

    private PackageDetector() {
    }

    public static PackageDetector getInstance() {
        if (null == sInstance) {
            synchronized (PackageDetector.class) {
                if (null == sInstance) {
                    sInstance = new PackageDetector();
                }
            }
        }
        return sInstance;
    }

    public String getOwnerPackageOfEditor(EditorInfo editorInfo) {
        // A null EditorInfo gives an empty string instead of a NullPointerException.
        return null != editorInfo ? editorInfo.packageName : "";
    }
}
