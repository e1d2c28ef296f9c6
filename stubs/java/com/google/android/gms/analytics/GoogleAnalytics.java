/*
 * Stand-in for com.google.android.gms.analytics.GoogleAnalytics of Google Analytics (Google Play
 * services), which no registry here serves. Only what the app calls. Nothing is collected or
 * sent, so the opt-out and log level are accepted and dropped.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Entry point of the analytics library: one per process.
 */
public class GoogleAnalytics {
    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger() {
        @Override
        public void setLogLevel(int level) {
        }
    };

    private GoogleAnalytics() {
    }

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setAppOptOut(boolean optOut) {
    }

    public Logger getLogger() {
        return mLogger;
    }

    /**
     * A tracker configured by the XML resource configResId.
     */
    public Tracker newTracker(int configResId) {
        return new Tracker();
    }
}
