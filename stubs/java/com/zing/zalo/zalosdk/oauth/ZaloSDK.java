/*
 * Stand-in for com.zing.zalo.zalosdk.oauth.ZaloSDK of the Zalo SDK, which no registry here serves.
 * Only what the app calls. No Zalo login screen comes with it: a login reports a user only when
 * some activity (a test's, or one installed for a run) answers its intent with one, and the login
 * lasts for the process's lifetime.
 */
package com.zing.zalo.zalosdk.oauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Zalo login and profile.
 * <p>
 * authenticate starts, for result, an activity with the action
 * "com.zing.zalo.zalosdk.oauth.LOGIN" (extra "login_via": the LoginVia name). The listener hears
 * onGetOAuthComplete when that activity answers RESULT_OK with the extras "oauth_code" (not
 * empty), "uid" (a long) and optionally "display_name" and "avatar" (the profile); otherwise
 * onAuthenError with -2 (RESULT_CANCELED), -3 (another answer) or -1 (no activity takes the
 * intent).
 */
public enum ZaloSDK {
    Instance;

    private static final int ERROR_UNAVAILABLE = -1;
    private static final int ERROR_CANCELLED = -2;
    private static final int ERROR_FAILED = -3;
    private static final int ERROR_NOT_AUTHENTICATED = -4;

    private static final String ACTION_LOGIN = "com.zing.zalo.zalosdk.oauth.LOGIN";
    private static final int REQUEST_CODE = 0x2a10;

    private OAuthCompleteListener mPendingListener;
    private long mUId;
    private String mOAuthCode;
    private String mDisplayName;
    private String mAvatar;

    public synchronized void authenticate(Activity activity, LoginVia loginVia,
            OAuthCompleteListener listener) {
        mPendingListener = listener;
        try {
            activity.startActivityForResult(
                    new Intent(ACTION_LOGIN).putExtra("login_via", loginVia.name()), REQUEST_CODE);
        } catch (ActivityNotFoundException e) {
            mPendingListener = null;
            listener.onAuthenError(ERROR_UNAVAILABLE);
        }
    }

    /**
     * Takes the result of the login started by authenticate; returns false for other results.
     */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode,
            Intent data) {
        final OAuthCompleteListener listener;
        synchronized (this) {
            if (requestCode != REQUEST_CODE || mPendingListener == null) {
                return false;
            }
            listener = mPendingListener;
            mPendingListener = null;
        }
        final String oauthCode = data == null ? null : data.getStringExtra("oauth_code");
        if (resultCode == Activity.RESULT_OK && !TextUtils.isEmpty(oauthCode)) {
            final long uId = data.getLongExtra("uid", 0);
            synchronized (this) {
                mUId = uId;
                mOAuthCode = oauthCode;
                mDisplayName = data.getStringExtra("display_name");
                mAvatar = data.getStringExtra("avatar");
            }
            listener.onGetOAuthComplete(new OauthResponse(uId, oauthCode));
        } else {
            listener.onAuthenError(resultCode == Activity.RESULT_CANCELED ? ERROR_CANCELLED
                    : ERROR_FAILED);
        }
        return true;
    }

    /**
     * Whether a user is logged in; the callback hears the same, with the user's id and code.
     */
    public boolean isAuthenticate(ValidateOAuthCodeCallback callback) {
        final boolean authenticated;
        final long uId;
        final String oauthCode;
        synchronized (this) {
            authenticated = mOAuthCode != null;
            uId = mUId;
            oauthCode = mOAuthCode;
        }
        callback.onValidateComplete(authenticated, authenticated ? 0 : ERROR_NOT_AUTHENTICATED,
                uId, oauthCode);
        return authenticated;
    }

    /** The OAuth code of the logged-in user, or null. */
    public synchronized String getOAuthCode() {
        return mOAuthCode;
    }

    /**
     * Answers later on the main thread with {"error":0, "result":{"id", "displayName",
     * "avatar"}} for the logged-in user (the fields the login gave), or with {"error":-4,
     * "message"} when nobody is logged in.
     */
    public void getProfile(Context context, final ZaloOpenAPICallback callback) {
        final JSONObject data = new JSONObject();
        try {
            synchronized (this) {
                if (mOAuthCode == null) {
                    data.put("error", ERROR_NOT_AUTHENTICATED);
                    data.put("message", "Not logged in to Zalo");
                } else {
                    final JSONObject result = new JSONObject();
                    result.put("id", String.valueOf(mUId));
                    result.put("displayName", mDisplayName);
                    result.put("avatar", mAvatar);
                    data.put("error", 0);
                    data.put("result", result);
                }
            }
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onResult(data);
            }
        });
    }

    /**
     * Zalo's id for this device, which only the Zalo SDK's servers assign: the stand-in has none
     * and throws.
     */
    public String getDeviceId() {
        throw new IllegalStateException("No Zalo device id without the Zalo SDK");
    }

    /** Logs the user out. */
    public synchronized void unauthenticate() {
        mUId = 0;
        mOAuthCode = null;
        mDisplayName = null;
        mAvatar = null;
    }
}
