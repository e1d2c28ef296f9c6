/*
 * Stand-in for com.zing.zalo.zalosdk.oauth.LoginVia of the Zalo SDK, which no registry here
 * serves. Only what the app calls.
 */
package com.zing.zalo.zalosdk.oauth;

/**
 * Where a Zalo login happens.
 */
public enum LoginVia {
    /** The Zalo app when installed, else the web. */
    APP_OR_WEB
}
