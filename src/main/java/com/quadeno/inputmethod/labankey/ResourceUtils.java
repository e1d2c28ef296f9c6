package com.quadeno.inputmethod.labankey;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Build;
import android.util.TypedValue;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * Keyboard sizes from the device's resources, and values read from typed arrays.
 */
public class ResourceUtils {
    private ResourceUtils() {
    }

    /**
     * The keyboard spans the whole screen width.
     */
    public static int getDefaultKeyboardWidth(Resources res) {
        return res.getDisplayMetrics().widthPixels;
    }

    /**
     * The default height scaled by heightAdjust percent (100 keeps it), never more than half of
     * the screen height.
     */
    public static int getDefaultKeyboardHeight(Resources res, int heightAdjust) {
        final int base = res.getDimensionPixelSize(R.dimen.config_default_keyboard_height);
        final int height = base * heightAdjust / 100;
        return Math.min(height, res.getDisplayMetrics().heightPixels / 2);
    }

    /**
     * Entries of the array are "HARDWARE,value"; gives the value for this device's hardware name,
     * or defaultValue when no entry names it.
     */
    public static String getDeviceOverrideValue(Resources res, int overrideResId, String defaultValue) {
        for (String entry : res.getStringArray(overrideResId)) {
            final int comma = entry.indexOf(',');
            if (comma > 0 && entry.substring(0, comma).equals(Build.HARDWARE)) {
                return entry.substring(comma + 1);
            }
        }
        return defaultValue;
    }

    /**
     * The fraction at index, or defValue when the attribute is absent or not a fraction.
     */
    public static float getFraction(TypedArray a, int index, float defValue) {
        final TypedValue value = a.peekValue(index);
        if (value == null || value.type != TypedValue.TYPE_FRACTION) {
            return defValue;
        }
        return a.getFraction(index, 1, 1, defValue);
    }
}
