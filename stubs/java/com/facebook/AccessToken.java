/*
 * Stand-in for com.facebook.AccessToken of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls. The current token exists only after a login that a test or a
 * run supplied (see com.facebook.login.LoginManager), and only for the process's lifetime.
 */
package com.facebook;

/**
 * The token of a logged-in Facebook user, with the user's id and, as the stand-in's login
 * supplied it, name.
 */
public final class AccessToken {
    private static AccessToken sCurrentAccessToken;

    private final String mToken;
    private final String mUserId;
    private final String mName;

    public AccessToken(String token, String userId, String name) {
        mToken = token;
        mUserId = userId;
        mName = name;
    }

    public String getToken() {
        return mToken;
    }

    public String getUserId() {
        return mUserId;
    }

    /** The user's name for the Graph "me" answer; null when the login gave none. */
    String getName() {
        return mName;
    }

    /** The token of the logged-in user, or null when nobody is logged in. */
    public static synchronized AccessToken getCurrentAccessToken() {
        return sCurrentAccessToken;
    }

    /**
     * Sets (or, with null, clears) the logged-in user's token and tells every tracking
     * AccessTokenTracker when it changed.
     */
    public static void setCurrentAccessToken(AccessToken accessToken) {
        final AccessToken oldAccessToken;
        synchronized (AccessToken.class) {
            oldAccessToken = sCurrentAccessToken;
            sCurrentAccessToken = accessToken;
        }
        if (oldAccessToken != accessToken) {
            AccessTokenTracker.notifyChanged(oldAccessToken, accessToken);
        }
    }
}
