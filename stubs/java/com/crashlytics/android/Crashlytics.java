/*
 * Stand-in for com.crashlytics.android.Crashlytics (Fabric Crashlytics crash reporting), which no
 * registry here serves. Only what the app calls. Nothing is reported: calls are accepted and
 * dropped.
 */
package com.crashlytics.android;

/**
 * Crash and error reports.
 */
public class Crashlytics {
    private Crashlytics() {
    }

    /** Reports a caught, non-fatal exception. */
    public static void logException(Throwable throwable) {
    }
}
