/*
 * Drives the sign-in screen, where the user picks Facebook, Zalo or a device-only login. Each
 * successful path stores its credentials through LoginManager preferences and then runs
 * DoCheckHasLogin, which asks the server whether the login is accepted. On success the activity
 * finishes and opens MainActivity. On a server or network error, the credentials of the chosen
 * path are cleared so the user can retry. Both SDK flows report back through onActivityResult,
 * which forwards results to the Zalo SDK and to the Facebook CallbackManager. A switch toggles the
 * screen between two locales.
 */
package com.quadeno.laban.gif;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.Md5Utils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;
import com.zing.zalo.zalosdk.oauth.LoginVia;
import com.zing.zalo.zalosdk.oauth.OAuthCompleteListener;
import com.zing.zalo.zalosdk.oauth.OauthResponse;
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginActivity extends TransitionActivity implements View.OnClickListener {

    /**
     * Result codes of DoCheckHasLogin: the two negative values are set locally from the exception
     * type, while the others come from StickerAPI.hasLogin.
     */
    public static int LOGIN_ALREADY = 0;
    public static int LOGIN_NOT_YET = 1;
    public static int LOGIN_CANNOT_CONNECT_SERVER = -1;
    public static int LOGIN_CANNOT_CONNECT_NETWORK = -2;
    TextView btnLoginLater;
    TextView btnLoginFb;
    TextView btnLoginZalo;
    LoginListener loginListener;
    LoginButton loginFB;
    CallbackManager callbackManager;
    String userSettingLanguage;
    boolean isCallingZalo;
    /**
     * Elapsed-realtime stamp of the last accepted click, used by onClick to drop repeated taps
     * within one second.
     */
    private long mLastClickTime = 0;
    SharedPreferences mPrefs;
    TextView btnChangeLanguage;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        loginListener = new LoginListener();
        // Get started again, clear flag update
        setContentView(R.layout.activity_login);

        PrefUtils.clearPref(this, "LAST_UPDATED_TIME");
        PrefUtils.clearPref(this, "FIRST_LOAD_PHOTO");

        btnLoginFb = (TextView) findViewById(R.id.btn_login_facebook);
        btnLoginFb.setOnClickListener(this);

        btnLoginZalo = (TextView) findViewById(R.id.btn_login_zalo);
        btnLoginZalo.setOnClickListener(this);

        btnLoginLater = (TextView) findViewById(R.id.btn_login_later);
        btnLoginLater.setOnClickListener(this);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        btnChangeLanguage = (TextView) findViewById(R.id.btn_change_language);
        // Falls back to "vi" when the preference was never written, so a fresh install starts in
        // Vietnamese.
        userSettingLanguage = mPrefs.getString("pref_user_settings_language", "vi");

        // The switcher shows the language the user can change to, not the current one.
        if (userSettingLanguage.equals("vi")) {
            btnChangeLanguage.setText("English");
        } else {
            btnChangeLanguage.setText("Ti\u1ebfng Vi\u1ec7t");
        }

        // Must run after the three button fields are assigned above, because it sets their text;
        // calling it earlier would dereference null fields.
        updateWithNewLocale(userSettingLanguage);

        btnChangeLanguage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeLanguage();
            }
        });

        // Created before registerCallback and kept in a field, because onActivityResult must pass
        // SDK results to this same instance for the callback below to fire.
        callbackManager = CallbackManager.Factory.create();

        // The SDK LoginButton is triggered programmatically from btn_login_facebook through
        // performClick in onClick.
        loginFB = (LoginButton) findViewById(R.id.login_button);
        loginFB.setReadPermissions(Arrays.asList("email", "public_profile"));
        loginFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // Starts an asynchronous Graph request for name and avatar, so DoCheckHasLogin
                // below can run before those preferences are written.
                importFbProfile(loginResult);

                String fbMsg = loginResult.getAccessToken().getToken();
                LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_TOKEN_PREF, fbMsg);
                new DoCheckHasLogin().execute();
            }

            @Override
            public void onCancel() {
                Log.e("onCancel", "onCancel");
            }

            @Override
            public void onError(FacebookException e) {
                Toast.makeText(LoginActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Flips between the two languages: a stored "vi" becomes "en", and any other stored value,
     * such as "en" or an unexpected "fr", becomes "vi".
     */
    private void changeLanguage() {
        String newLanguage = "vi";

        if (mPrefs.getString("pref_user_settings_language", "vi").equals("vi")) {
            newLanguage = "en";
        }

        updateLanguageSwitcherText(newLanguage);

        // commit writes synchronously, so the new language is persisted before the locale is
        // applied and before any later read in onCreate.
        mPrefs.edit().putString("pref_user_settings_language", newLanguage).commit();

        updateWithNewLocale(newLanguage);
    }

    private void updateLanguageSwitcherText(String newLanguage) {
        if (newLanguage.equals("vi")) {
            btnChangeLanguage.setText("English");
        } else {
            btnChangeLanguage.setText("Ti\u1ebfng Vi\u1ec7t");
        }
    }

    /**
     * Replaces the locale in the shared Resources configuration, then re-reads only the three
     * login button labels. Other text already on screen keeps its previous language unless it is
     * reloaded.
     */
    private void updateWithNewLocale(String language) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, null);

        btnLoginZalo.setText(res.getString(R.string.login_zalo));
        btnLoginFb.setText(res.getString(R.string.login_fb));
        btnLoginLater.setText(res.getString(R.string.login_later));
    }


    @Override
    public void onClick(View v) {
        // Debounce: with a previous accepted click at 5000 ms, a tap at 5600 ms gives 600 < 1000
        // and is ignored without updating the stamp, while a tap at 6100 ms is accepted.
        if (SystemClock.elapsedRealtime() - mLastClickTime < 1000) {
            return;
        }
        mLastClickTime = SystemClock.elapsedRealtime();
        switch (v.getId()) {
            case R.id.btn_login_zalo:
                CounterLogger.log(this, "login_zl");
                callLoginZalo();
                break;

            case R.id.btn_login_facebook:
                CounterLogger.log(this, "login_fb");
                if (NetworkUtils.isNetworkConnected(this)) {
                    // Delegates to the SDK button so the Facebook flow and its registered callback
                    // handle the login.
                    loginFB.performClick();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                break;

            case R.id.btn_login_later:
                if (NetworkUtils.isNetworkConnected(this)) {
                    // Device-only login: the id is saved together with a token derived from it,
                    // and the server check uses these preferences.
                    String android_id = Settings.Secure.getString(this.getContentResolver(), Settings.Secure.ANDROID_ID);

                    // An empty id or "0" is replaced by the current time in milliseconds, so the
                    // stored id differs per attempt rather than per device.
                    if (TextUtils.isEmpty(android_id) || android_id.equals("0")) {
                        android_id = String.valueOf(System.currentTimeMillis());
                    }

                    String androidId = android_id;
                    LoginManager.saveLoginPref(this, LoginManager.LOGIN_ANDROID_ID, androidId);
                    // Token is the MD5 of a salt followed by the device id
                    String token = Md5Utils.md5Hash("ANDROID_TOKEN_SALT" + androidId);
                    LoginManager.saveLoginPref(this, LoginManager.LOGIN_ANDROID_TOKEN, token);
                    new DoCheckHasLogin().execute();
                } else {
                    Toast.makeText(LoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    /**
     * Authentication is asynchronous; the result arrives in loginListener.onGetOAuthComplete or
     * onAuthenError.
     */
    private void callLoginZalo() {
        if (NetworkUtils.isNetworkConnected(LoginActivity.this)) {
            isCallingZalo = true;
            ZaloSDK.Instance.authenticate(this, LoginVia.APP_OR_WEB, loginListener);
        } else {
            Toast.makeText(LoginActivity.this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores only the "result" sub-object of the profile response. If that key is missing, the
     * JSONException is caught and nothing is saved.
     */
    private void importZaloProfile() {
        ZaloSDK.Instance.getProfile(LoginActivity.this, new ZaloOpenAPICallback() {

            @Override
            public void onResult(JSONObject jsonProfile) {
                try {
                    jsonProfile = jsonProfile.getJSONObject("result");
                    LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF, jsonProfile.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * A null result is skipped entirely. Otherwise the user id is saved immediately, and the
     * avatar URL and display name are saved later from the Graph callback.
     */
    private void importFbProfile(LoginResult loginResult) {
        if (loginResult != null) {
            String fbId = loginResult.getAccessToken().getUserId();
            if (!TextUtils.isEmpty(fbId)) {
                LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_PREF, fbId);
            }

            final GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    // Discards the response if the Facebook session ended while the request was in
                    // flight, so stale profile data is not saved.
                    if (AccessToken.getCurrentAccessToken() == null) {
                        return; // already logged out
                    }
                    if (object == null) {
                        return;
                    }

                    // optString yields "" when "id" is absent, and the 100x100 picture URI is
                    // still built from it.
                    String avatarUrl = ImageRequest.getProfilePictureUri(object.optString("id"), 100, 100).toString();
                    if (!TextUtils.isEmpty(avatarUrl)) {
                        LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_URL_PREF, avatarUrl);
                    }
                    try {
                        // getString throws when "name" is missing; the catch leaves the name
                        // preference unset.
                        String displayName = object.getString("name");
                        if (!TextUtils.isEmpty(displayName)) {
                            LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_NAME_PREF, displayName);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
            GraphRequest.executeBatchAsync(request);
        }
    }

    /**
     * Both SDKs see every result; each handles only its own request codes.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        ZaloSDK.Instance.onActivityResult(LoginActivity.this, requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Zalo OAuth callbacks. An authentication error is only logged and gives the user no message.
     */
    class LoginListener extends OAuthCompleteListener {
        @Override
        public void onAuthenError(int errorCode) {
            Log.e("onAuthenError", "errorCode: " + errorCode);
        }

        @Override
        public void onGetOAuthComplete(OauthResponse oauthResponse) {
            super.onGetOAuthComplete(oauthResponse);

            // The user id is saved before the token exchange, so DoGetTokenZalo clears it again if
            // no token is obtained.
            LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_PREF, String.valueOf(oauthResponse.getuId()));
            importZaloProfile();
            new DoGetTokenZalo(oauthResponse.getOauthCode()).execute();
        }
    }

    /**
     * Exchanges the OAuth code for a token off the main thread, then either continues to the
     * server check or rolls back the Zalo preferences.
     */
    private class DoGetTokenZalo extends AsyncTask<Void, List <? extends String>, Void> {
        private String token;
        private String oathCode;

        public DoGetTokenZalo(String oathCode) {
            this.oathCode = oathCode;
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // Any API, I/O or JSON failure leaves token null, which onPostExecute treats as a
                // server error.
                token = StickerAPI.getZaloToken(LoginActivity.this, oathCode);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a non-empty token is saved and leads on to DoCheckHasLogin.
            if (!TextUtils.isEmpty(token)) {
                Toast.makeText(LoginActivity.this, getString(R.string.login_success_zalo), Toast.LENGTH_LONG).show();
                LoginManager.saveLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_TOKEN_PREF, token);
                new DoCheckHasLogin().execute();
            } else {
                // Removes the user id and profile saved by LoginListener, so LoginManager no
                // longer reports a Zalo login.
                LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_PREF);
                LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
                Toast.makeText(LoginActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
            }

        }
    }


    /**
     * Final step of every login path: queries the server in the background and decides on the main
     * thread whether to enter MainActivity or undo the login.
     */
    private class DoCheckHasLogin extends AsyncTask<Void, Boolean, Void> {
        int hasLogin;

        public DoCheckHasLogin() {
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // APIException maps to a server error, while IOException and JSONException map to
                // a network error.
                hasLogin = StickerAPI.hasLogin(LoginActivity.this);
            } catch (APIException e) {
                hasLogin = LOGIN_CANNOT_CONNECT_SERVER;
            } catch (IOException | JSONException e) {
                hasLogin = LOGIN_CANNOT_CONNECT_NETWORK;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (hasLogin == LOGIN_CANNOT_CONNECT_SERVER || hasLogin == LOGIN_CANNOT_CONNECT_NETWORK) {
                if (hasLogin == LOGIN_CANNOT_CONNECT_SERVER)
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
                else
                    Toast.makeText(LoginActivity.this, getResources().getString(R.string.no_internet_connection), Toast.LENGTH_SHORT).show();

                // Rollback checks Zalo first, then Facebook, and otherwise clears the device-only
                // id and token. Only one set of credentials is cleared, chosen by this order.
                if (LoginManager.hasLoginZalo(LoginActivity.this)) {
                    ZaloSDK.Instance.unauthenticate();
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_PREF);
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
                } else if (LoginManager.hasLoginFacebook(LoginActivity.this)) {
                    com.facebook.login.LoginManager.getInstance().logOut();
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_PREF);
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_NAME_PREF);
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_FACEBOOK_URL_PREF);
                } else {
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_ANDROID_ID);
                    LoginManager.clearLoginPref(LoginActivity.this, LoginManager.LOGIN_ANDROID_TOKEN);
                }
            } else {
                // Any non-error code opens MainActivity. Only LOGIN_ALREADY also marks sticker
                // setup; for example, LOGIN_NOT_YET (1) skips that step.
                if (hasLogin == LOGIN_ALREADY) {
                    MainActivity.markStickerSetup(LoginActivity.this);
                }
                // finish is called before startActivity; the activity can still launch
                // MainActivity because it is not yet destroyed.
                LoginActivity.this.finish();
                startActivity(new Intent(LoginActivity.this, MainActivity.class));
            }
        }
    }
}
