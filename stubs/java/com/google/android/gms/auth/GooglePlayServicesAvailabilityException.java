/*
 * Stand-in for com.google.android.gms.auth.GooglePlayServicesAvailabilityException of Google Play
 * services (auth), which no registry here serves. Only what the app calls.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request failed because Google Play services is missing or unusable;
 * {@link #getConnectionStatusCode()} tells why (a ConnectionResult code).
 */
public class GooglePlayServicesAvailabilityException extends UserRecoverableAuthException {
    private final int mConnectionStatusCode;

    public GooglePlayServicesAvailabilityException(int connectionStatusCode, String message,
            Intent intent) {
        super(message, intent);
        mConnectionStatusCode = connectionStatusCode;
    }

    public int getConnectionStatusCode() {
        return mConnectionStatusCode;
    }
}
