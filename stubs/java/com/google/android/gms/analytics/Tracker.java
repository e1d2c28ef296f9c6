/*
 * Stand-in for com.google.android.gms.analytics.Tracker of Google Analytics (Google Play
 * services), which no registry here serves. Only what the app calls. Nothing is sent anywhere:
 * every call is accepted and dropped.
 */
package com.google.android.gms.analytics;

import java.util.Map;

/**
 * Sends hits (maps built by {@link HitBuilders}) for one tracking configuration.
 */
public class Tracker {
    Tracker() {
    }

    public void enableAutoActivityTracking(boolean enabled) {
    }

    public void enableExceptionReporting(boolean enabled) {
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
    }

    /** The screen name later hits carry, or null for none. */
    public void setScreenName(String screenName) {
    }

    public void send(Map<String, String> params) {
    }
}
