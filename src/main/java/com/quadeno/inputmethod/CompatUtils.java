package com.quadeno.inputmethod;

import android.content.Context;

import com.facebook.device.yearclass.YearClass;

/**
 * Device capabilities used to pick cheaper drawing on older phones.
 */
public final class CompatUtils {
    private CompatUtils() {
    }

    /**
     * The year in which this device's hardware would have been high end.
     */
    public static int getYearClass(Context context) {
        return YearClass.get(context);
    }
}
