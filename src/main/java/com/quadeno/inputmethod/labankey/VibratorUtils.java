/*
 * Process-wide holder for the system Vibrator, fetched lazily by getInstance and used to run short
 * vibrations.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.os.Vibrator;

public final class VibratorUtils {
    public static final int DEMO_VIBRATION_DURATION_MILLISECONDS = 20;

    private static final VibratorUtils sInstance = new VibratorUtils();

    private Vibrator mVibrator;

    private VibratorUtils() {
        // This utility class is not publicly instantiable.
    }

    /**
     * The service is looked up only while no vibrator is held; later contexts are ignored.
     */
    public static VibratorUtils getInstance(Context context) {
        if (sInstance.mVibrator == null) {
            sInstance.mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        }
        return sInstance;
    }

    public boolean hasVibrator() {
        return mVibrator != null && mVibrator.hasVibrator();
    }

    /**
     * Any failure drops the vibrator, so later calls do nothing until getInstance fetches it
     * again.
     */
    public void vibrate(long milliseconds) {
        if (mVibrator != null) {
            try {
                mVibrator.vibrate(milliseconds);
            } catch (Throwable ignored) {
                mVibrator = null;
            }
        }
    }
}
