/*
 * Stand-in for com.google.android.gms.auth.GoogleAuthException of Google Play services (auth),
 * which no registry here serves. Only what the app calls.
 */
package com.google.android.gms.auth;

/**
 * A token request failed for a reason the user cannot fix, such as an account this device does
 * not have.
 */
public class GoogleAuthException extends Exception {
    public GoogleAuthException() {
        super();
    }

    public GoogleAuthException(String message) {
        super(message);
    }
}
