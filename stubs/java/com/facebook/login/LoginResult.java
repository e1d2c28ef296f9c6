/*
 * Stand-in for com.facebook.login.LoginResult of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.facebook.login;

import com.facebook.AccessToken;

/**
 * A successful login.
 */
public class LoginResult {
    private final AccessToken mAccessToken;

    LoginResult(AccessToken accessToken) {
        mAccessToken = accessToken;
    }

    public AccessToken getAccessToken() {
        return mAccessToken;
    }
}
