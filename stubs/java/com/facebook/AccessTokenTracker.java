/*
 * Stand-in for com.facebook.AccessTokenTracker of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.facebook;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Told of every change of the current access token (login, logout) from its creation until
 * {@link #stopTracking()}.
 */
public abstract class AccessTokenTracker {
    private static final List<AccessTokenTracker> sTrackers = new CopyOnWriteArrayList<>();

    public AccessTokenTracker() {
        sTrackers.add(this);
    }

    /** currentAccessToken is null after a logout. */
    protected abstract void onCurrentAccessTokenChanged(AccessToken oldAccessToken,
            AccessToken currentAccessToken);

    public void stopTracking() {
        sTrackers.remove(this);
    }

    static void notifyChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
        for (AccessTokenTracker tracker : sTrackers) {
            tracker.onCurrentAccessTokenChanged(oldAccessToken, currentAccessToken);
        }
    }
}
