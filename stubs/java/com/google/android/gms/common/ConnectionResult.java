/*
 * Stand-in for com.google.android.gms.common.ConnectionResult of Google Play services, which no
 * registry here serves. Only what the app calls.
 */
package com.google.android.gms.common;

/**
 * Status codes of Google Play services.
 */
public final class ConnectionResult {
    /** Google Play services is usable. */
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
