/*
 * Stand-in for com.facebook.GraphRequest of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls. The stand-in asks no server: the "me" request is answered from
 * what the login supplied with the access token.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A request to the Facebook Graph API.
 */
public class GraphRequest {
    /**
     * Receives the answer as a JSON object, or null when the request failed.
     */
    public interface GraphJSONObjectCallback {
        void onCompleted(JSONObject object, GraphResponse response);
    }

    private final AccessToken mAccessToken;
    private final GraphJSONObjectCallback mCallback;

    private GraphRequest(AccessToken accessToken, GraphJSONObjectCallback callback) {
        mAccessToken = accessToken;
        mCallback = callback;
    }

    /**
     * Asks for the profile of the token's user: {"id", "name"}.
     */
    public static GraphRequest newMeRequest(AccessToken accessToken,
            GraphJSONObjectCallback callback) {
        return new GraphRequest(accessToken, callback);
    }

    /**
     * Runs the requests and calls their callbacks later on the main thread.
     */
    public static void executeBatchAsync(final GraphRequest... requests) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (GraphRequest request : requests) {
                    request.mCallback.onCompleted(request.answerMe(), new GraphResponse());
                }
            }
        });
    }

    /**
     * Null, as a server would refuse it, when the token is not the current one (logged out).
     */
    private JSONObject answerMe() {
        if (mAccessToken == null || mAccessToken != AccessToken.getCurrentAccessToken()) {
            return null;
        }
        try {
            final JSONObject me = new JSONObject();
            me.put("id", mAccessToken.getUserId());
            if (mAccessToken.getName() != null) {
                me.put("name", mAccessToken.getName());
            }
            return me;
        } catch (JSONException e) {
            return null;
        }
    }
}
