/*
 * Stand-in for com.facebook.CallbackManager of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.facebook;

import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Hands the activity results of Facebook screens (such as the login) to the callbacks registered
 * for their request codes. The activity passes every result to {@link #onActivityResult}.
 */
public class CallbackManager {
    private final Map<Integer, Callback> mCallbacks = new HashMap<>();

    private CallbackManager() {
    }

    public static class Factory {
        private Factory() {
        }

        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    /**
     * Handles the results of one request code.
     */
    public interface Callback {
        boolean onActivityResult(int resultCode, Intent data);
    }

    public void registerCallback(int requestCode, Callback callback) {
        mCallbacks.put(requestCode, callback);
    }

    /**
     * Returns whether a registered callback took the result.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        final Callback callback = mCallbacks.get(requestCode);
        return callback != null && callback.onActivityResult(resultCode, data);
    }
}
