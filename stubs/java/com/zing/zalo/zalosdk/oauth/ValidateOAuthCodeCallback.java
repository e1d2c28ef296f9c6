/*
 * Stand-in for com.zing.zalo.zalosdk.oauth.ValidateOAuthCodeCallback of the Zalo SDK, which no
 * registry here serves. Only what the app calls.
 */
package com.zing.zalo.zalosdk.oauth;

/**
 * Told whether the stored Zalo login (user id, OAuth code) is still valid.
 */
public interface ValidateOAuthCodeCallback {
    void onValidateComplete(boolean isValidated, int errorCode, long userId, String oauthCode);
}
