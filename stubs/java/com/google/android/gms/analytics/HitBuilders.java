/*
 * Stand-in for com.google.android.gms.analytics.HitBuilders of Google Analytics (Google Play
 * services), which no registry here serves. Only what the app calls.
 */
package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Builders of the parameter maps a {@link Tracker} sends, keyed by Measurement Protocol names
 * ("&t" hit type, "&ec" category, "&ea" action, "&el" label).
 */
public class HitBuilders {
    /**
     * A screen view hit.
     */
    public static class AppViewBuilder {
        public Map<String, String> build() {
            final Map<String, String> params = new HashMap<>();
            params.put("&t", "screenview");
            return params;
        }
    }

    /**
     * An event hit.
     */
    public static class EventBuilder {
        private final Map<String, String> mParams = new HashMap<>();

        public EventBuilder() {
            mParams.put("&t", "event");
        }

        public EventBuilder setCategory(String category) {
            mParams.put("&ec", category);
            return this;
        }

        public EventBuilder setAction(String action) {
            mParams.put("&ea", action);
            return this;
        }

        public EventBuilder setLabel(String label) {
            mParams.put("&el", label);
            return this;
        }

        public Map<String, String> build() {
            return new HashMap<>(mParams);
        }
    }
}
