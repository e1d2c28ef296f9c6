/*
 * Stand-in for com.zing.zalo.zalosdk.oauth.OauthResponse of the Zalo SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.zing.zalo.zalosdk.oauth;

/**
 * A completed Zalo login: the user's id and the OAuth code the app's server trades for a token.
 */
public class OauthResponse {
    private final long mUId;
    private final String mOauthCode;

    OauthResponse(long uId, String oauthCode) {
        mUId = uId;
        mOauthCode = oauthCode;
    }

    public long getuId() {
        return mUId;
    }

    public String getOauthCode() {
        return mOauthCode;
    }
}
