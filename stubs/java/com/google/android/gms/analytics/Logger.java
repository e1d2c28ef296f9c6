/*
 * Stand-in for com.google.android.gms.analytics.Logger of Google Analytics (Google Play services),
 * which no registry here serves. Only what the app calls.
 */
package com.google.android.gms.analytics;

/**
 * The analytics library's own log.
 */
public interface Logger {
    void setLogLevel(int level);

    /**
     * Levels for {@link Logger#setLogLevel(int)}.
     */
    class LogLevel {
        public static final int VERBOSE = 0;
    }
}
