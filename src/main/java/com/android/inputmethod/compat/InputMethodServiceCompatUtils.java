package com.android.inputmethod.compat;

import android.inputmethodservice.InputMethodService;
import android.os.Build;

/**
 * Calls on InputMethodService that not every platform version has.
 */
public final class InputMethodServiceCompatUtils {
    private InputMethodServiceCompatUtils() {
        // This utility class is not publicly instantiable.
    }

    /**
     * Asks for hardware accelerated drawing of the IME window; must be called before the window
     * is created. Returns whether it was granted (never before Android 4.2).
     */
    @SuppressWarnings("deprecation")
    public static boolean enableHardwareAcceleration(final InputMethodService ims) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1) {
            return false;
        }
        return ims.enableHardwareAcceleration();
    }
}
