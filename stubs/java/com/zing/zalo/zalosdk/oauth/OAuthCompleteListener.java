/*
 * Stand-in for com.zing.zalo.zalosdk.oauth.OAuthCompleteListener of the Zalo SDK, which no
 * registry here serves. Only what the app calls.
 */
package com.zing.zalo.zalosdk.oauth;

/**
 * The outcome of ZaloSDK.authenticate: exactly one method is called. Subclasses override what
 * they need.
 */
public class OAuthCompleteListener {
    /** The login did not complete; errorCode is as ZaloSDK documents. */
    public void onAuthenError(int errorCode) {
    }

    public void onGetOAuthComplete(OauthResponse response) {
    }
}
