/*
 * Stand-in for com.facebook.login.LoginManager of the Facebook Android SDK, which no registry here
 * serves. Only what the app calls. No Facebook login screen comes with it: a login reports a user
 * only when some activity (a test's, or one installed for a run) answers its intent with one.
 */
package com.facebook.login;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.text.TextUtils;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Logs the user in and out of Facebook.
 * <p>
 * A login starts, for result, an activity with the action "com.facebook.login.LOGIN" (extra
 * "permissions": the requested read permissions). The callback hears onSuccess when that activity
 * answers RESULT_OK with the extras "access_token" (not empty), "user_id" and optionally "name";
 * onCancel when it answers RESULT_CANCELED; onError for any other answer or when no activity
 * takes the intent.
 */
public class LoginManager {
    private static final String ACTION_LOGIN = "com.facebook.login.LOGIN";
    private static final int REQUEST_CODE = 0xface;

    private static LoginManager sInstance;

    private FacebookCallback<LoginResult> mCallback;

    private LoginManager() {
    }

    public static synchronized LoginManager getInstance() {
        if (sInstance == null) {
            sInstance = new LoginManager();
        }
        return sInstance;
    }

    /**
     * Logins started from now on report to the callback, through the callback manager that gets
     * the activity's results.
     */
    public void registerCallback(CallbackManager callbackManager,
            final FacebookCallback<LoginResult> callback) {
        mCallback = callback;
        callbackManager.registerCallback(REQUEST_CODE, new CallbackManager.Callback() {
            @Override
            public boolean onActivityResult(int resultCode, Intent data) {
                onLoginResult(resultCode, data, callback);
                return true;
            }
        });
    }

    public void logInWithReadPermissions(Activity activity, Collection<String> permissions) {
        final Intent intent = new Intent(ACTION_LOGIN);
        intent.putStringArrayListExtra("permissions", new ArrayList<>(permissions));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            if (mCallback != null) {
                mCallback.onError(new FacebookException("No Facebook login screen: " + e.getMessage()));
            }
        }
    }

    /**
     * Clears the current access token.
     */
    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private static void onLoginResult(int resultCode, Intent data,
            FacebookCallback<LoginResult> callback) {
        final String token = data == null ? null : data.getStringExtra("access_token");
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(token)) {
            final AccessToken accessToken = new AccessToken(token,
                    data.getStringExtra("user_id"), data.getStringExtra("name"));
            AccessToken.setCurrentAccessToken(accessToken);
            callback.onSuccess(new LoginResult(accessToken));
        } else if (resultCode == Activity.RESULT_CANCELED) {
            callback.onCancel();
        } else {
            callback.onError(new FacebookException("Facebook login gave no access token"));
        }
    }
}
