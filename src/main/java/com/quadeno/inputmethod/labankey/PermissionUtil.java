package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

/**
 * Tells a caller which of four states a runtime permission is in, so it can ask, explain, send
 * the user to the app settings or go on.
 */
public class PermissionUtil {
    private static final String PREFS = "permission_util";

    public interface PermissionAskListener {
        /** Never asked before: the caller should request it. */
        void onPermissionAsk();

        /** Asked and denied once: the caller may explain, then ask again. */
        void onPermissionPreviouslyDenied();

        /** Denied with "don't ask again": only the app settings can grant it now. */
        void onPermissionDisabled();

        void onPermissionGranted();
    }

    public static void checkPermission(Context context, String permission, PermissionAskListener listener) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                || ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED) {
            listener.onPermissionGranted();
            return;
        }
        if (context instanceof Activity
                && ActivityCompat.shouldShowRequestPermissionRationale((Activity) context, permission)) {
            listener.onPermissionPreviouslyDenied();
            return;
        }
        final SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean(permission, false)) {
            prefs.edit().putBoolean(permission, true).apply();
            listener.onPermissionAsk();
        } else {
            listener.onPermissionDisabled();
        }
    }
}
