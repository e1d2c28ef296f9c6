/*
 * Stand-in for com.google.android.gms.auth.UserRecoverableAuthException of Google Play services
 * (auth), which no registry here serves. Only what the app calls.
 */
package com.google.android.gms.auth;

import android.content.Intent;

/**
 * A token request needs the user first: {@link #getIntent()} opens the screen (such as the
 * consent screen) after which the request may be retried.
 */
public class UserRecoverableAuthException extends GoogleAuthException {
    private final Intent mIntent;

    public UserRecoverableAuthException(String message, Intent intent) {
        super(message);
        mIntent = intent;
    }

    public Intent getIntent() {
        return mIntent;
    }
}
