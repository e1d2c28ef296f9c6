package com.quadeno.labankey.billing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.Signature;

import com.quadeno.inputmethod.labankey.Md5;

/**
 * Purchases are synced only for a build signed with the release certificate.
 */
public final class AppUtils {
    /**
     * MD5 of the release signing certificate. This source tree does not hold it, so no build
     * made from it passes.
     */
    private static final String RELEASE_CERTIFICATE_MD5 = "";

    private AppUtils() {
    }

    public static boolean isCorrectSignature(Context context) {
        try {
            final Signature[] signatures = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES).signatures;
            if (signatures == null || RELEASE_CERTIFICATE_MD5.isEmpty()) {
                return false;
            }
            for (Signature signature : signatures) {
                if (!RELEASE_CERTIFICATE_MD5.equals(Md5.md5(signature.toCharsString()))) {
                    return false;
                }
            }
            return signatures.length > 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
