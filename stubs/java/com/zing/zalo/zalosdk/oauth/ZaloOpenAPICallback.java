/*
 * Stand-in for com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback of the Zalo SDK, which no registry
 * here serves. Only what the app calls.
 */
package com.zing.zalo.zalosdk.oauth;

import org.json.JSONObject;

/**
 * Receives the JSON answer of a Zalo Open API call.
 */
public interface ZaloOpenAPICallback {
    void onResult(JSONObject data);
}
