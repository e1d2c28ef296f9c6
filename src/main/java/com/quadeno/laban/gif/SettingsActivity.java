/*
 * Runs the settings screen of the sticker app: Zalo or Facebook login and logout, a keyboard setup
 * button, a guide link, a feedback screen and a Vietnamese/English switch. A Facebook login stores
 * the token and profile; a Zalo login stores the user id and profile, and then DoGetTokenZalo
 * trades the OAuth code for a server token. Both paths end in DoCheckHasLogin, which asks
 * StickerAPI about the account and then either restarts MainActivity or undoes the local login.
 * Login state is kept in LoginManager preferences, and onResume reads them to choose which account
 * panel to show. The static startKeyboardSettings overloads decide, from the default input method
 * and the state of the welcome screen, which keyboard screen to open.
 */
package com.quadeno.laban.gif;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.internal.ImageRequest;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.squareup.picasso.Picasso;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.event.EventDB;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.utils.DeviceUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.LbKeySettingsActivity;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;
import com.quadeno.labankey.settings.ui.activity.UserFeedbackActivity;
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

public class SettingsActivity extends TransitionActivity implements
        View.OnClickListener {
    /**
     * Input method ids compared with DeviceUtils.getDefaultKeyboard to tell which keyboard is the
     * current default.
     */
    public static final String LABAN_KEY_KEYBOARD_ID = "com.quadeno.inputmethod.labankey/.LatinIME";
    /**
     * Lowest versionCode of the LABAN_KEY_PKG app that is launched directly; an older install gets
     * the update dialog instead, e.g. versionCode 190 is below 197, so the dialog is shown.
     */
    public static final int LABAN_KEY_SUPPORTED_VERSION = 197;
    public static final String STICKER_KEYBOARD_ID = "com.quadeno.laban.gif/.keyboard.StickerLatinIME";
    public static final String LABAN_KEY_PKG="com.quadeno.inputmethod.labankey";

    /**
     * Result codes of StickerAPI.hasLogin, read in DoCheckHasLogin; LOGIN_CANNOT_CONNECT is also
     * set locally when that call throws.
     */
    public static int LOGIN_ALREADY = 0;
    public static int LOGIN_NOT_YET = 1;
    public static int LOGIN_CANNOT_CONNECT = -1;

    /**
     * Account panels: onCreate hides all three, and onResume makes exactly one of viewZalo, viewFb
     * or viewLogin visible.
     */
    LinearLayout viewZalo;
    LinearLayout viewFb;
    LinearLayout viewLogin;
    TextView btnZalo;
    TextView btnFb;
    ImageView imgZalo;
    ImageView imgFb;
    TextView tvNameZalo;
    TextView tvNameFb;

    /**
     * Facebook SDK button; btnFb and the logout notify dialog both trigger it through
     * performClick, so the callback registered in onCreate drives the Facebook login.
     */
    LoginButton loginFB;
    TextView btnKeyboard;
    TextView btnInfo;
    TextView btnGuide;
    TextView tvSetting;
    TextView btnChangeLanguage;
    TextView txtCopyright;
    /**
     * Language code from the preference pref_user_settings_language, default "vi"; changeLanguage
     * only ever writes "vi" or "en".
     */
    String userSettingLanguage;

    /**
     * Passes checked as false, so the welcome screen state decides which path is taken.
     */
    static void startKeyboardSettings(Context context) {
        startKeyboardSettings(context, false);
    }

    /**
     * Cancel does nothing, the neutral button opens LbKeySettingsActivity and the positive button
     * opens the store page of LABAN_KEY_PKG; onStarted runs before either activity starts and
     * never on cancel.
     */
    static void showUpdateLabankeyDialog(final Context context, final Runnable onStarted) {
        new AlertDialog.Builder(context)
                .setMessage(R.string.update_laban_key_msg)
                .setNegativeButton(R.string.cancel, null)
                .setNeutralButton(R.string.use_zamoji_keyboard, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (onStarted != null)
                            onStarted.run();

                        context.startActivity(new Intent(context, LbKeySettingsActivity.class));
                    }
                })
                .setPositiveButton(R.string.update_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int i) {
                        if (onStarted != null)
                            onStarted.run();

                        try {
                            // The market: scheme needs an app that handles it; without one
                            // startActivity throws ActivityNotFoundException and the web store
                            // page is opened instead.
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + LABAN_KEY_PKG)));
                        } catch (ActivityNotFoundException anfe) {
                            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + LABAN_KEY_PKG)));
                        }
                    }
                })
                .show();
    }

    /**
     * Same as the three-argument form, with no callback.
     */
    static void startKeyboardSettings(Context context, boolean checked) {
        startKeyboardSettings(context, checked, null);
    }

    // Runs onStarted once a keyboard settings or related activity has been started
    static void startKeyboardSettings(Context context, boolean checked, final Runnable onStarted) {
        // Order of checks: if the sticker keyboard is default, open its settings; otherwise,
        // unless checked or the welcome screen was shown, show the welcome screen; if
        // LABAN_KEY_KEYBOARD_ID is default, launch that app or show the update dialog; otherwise,
        // unless checked or the welcome screen is hidden, show it; then launch the other app if
        // installed, else open LbKeySettingsActivity.
        String defaultKeyboard = DeviceUtils.getDefaultKeyboard(context);
        boolean isLabanKeyInstall = isLabanKeyInstalled(context);
        PackageManager pm = context.getPackageManager();
        // Stays false on the update dialog path, because that dialog runs onStarted from its own
        // buttons; this keeps onStarted from running twice.
        boolean isStarted = false;

        // default keyboard is zamoji
        if (STICKER_KEYBOARD_ID.equals(defaultKeyboard)) { // move to zamoji keyboard setting
            context.startActivity(new Intent(context, LbKeySettingsActivity.class));
            isStarted = true;
        } else {
            if (checked || KeyboardWelcomeActivity.isShown(context)) {
                if (LABAN_KEY_KEYBOARD_ID.equals(defaultKeyboard)) { // move to labankey keyboard setting
                    try {
                        // If the package is missing even though its keyboard is the default,
                        // NameNotFoundException is swallowed below and nothing opens.
                        PackageInfo pi = pm.getPackageInfo(LABAN_KEY_PKG, 0);
                        if (pi.versionCode < LABAN_KEY_SUPPORTED_VERSION) {
                            // suggest to upgrade to latest labankey, or use zamoji
                            showUpdateLabankeyDialog(context, onStarted);
                        } else {
                            Intent launchKeyIntent = pm.getLaunchIntentForPackage(LABAN_KEY_PKG);
                            // getLaunchIntentForPackage returns null when the package has no
                            // launcher entry; then nothing starts and onStarted is not run.
                            if (launchKeyIntent != null) {
                                context.startActivity(launchKeyIntent);
                                isStarted = true;
                            }
                        }
                    } catch (PackageManager.NameNotFoundException e) {
                        // ignore
                    }
                } else {
                    if (checked || KeyboardWelcomeActivity.isHide(context)) {
                        // Unlike the branch above, the other keyboard is not the default here, so
                        // whether it is installed is checked before it is launched.
                        if (isLabanKeyInstall) {
                            // move to labankey keyboard setting
                            try {
                                PackageInfo pi = pm.getPackageInfo(LABAN_KEY_PKG, 0);
                                if (pi.versionCode < LABAN_KEY_SUPPORTED_VERSION) {
                                    // suggest to upgrade to latest labankey, or use zamoji
                                    showUpdateLabankeyDialog(context, onStarted);
                                } else {
                                    Intent launchKeyIntent = pm.getLaunchIntentForPackage(LABAN_KEY_PKG);
                                    if (launchKeyIntent != null) {
                                        context.startActivity(launchKeyIntent);
                                        isStarted = true;
                                    }
                                }
                            } catch (PackageManager.NameNotFoundException e) {
                                // ignore
                            }
                        } else {
                            // labankey is not installed, go to zamoji
                            context.startActivity(new Intent(context, LbKeySettingsActivity.class));
                            isStarted = true;
                        }
                    } else {
                        // welcome screen is not hidden yet, show it
                        context.startActivity(new Intent(context, KeyboardWelcomeActivity.class));
                        isStarted = true;
                    }
                }
            } else {
                // welcome screen has not been shown yet, show it
                context.startActivity(new Intent(context, KeyboardWelcomeActivity.class));
                isStarted = true;
            }
        }

        // Runs the callback only when this method itself started an activity.
        if (isStarted && onStarted != null) {
            onStarted.run();
        }
    }

    LoginListener loginListener;
    TextView btnLogout;
    CallbackManager callbackManager;
    AccessTokenTracker fbTracker;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // setContentView has to come before every findViewById below, and updateWithNewLocale at
        // the end needs every text view bound, so it stays last.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sticker_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle("");

        loginListener = new LoginListener();

        // The CallbackManager gets activity results from onActivityResult and routes them to the
        // Facebook callback registered below.
        callbackManager = CallbackManager.Factory.create();

        loginFB = (LoginButton) findViewById(R.id.login_button);
        loginFB.setReadPermissions(Arrays.asList(new String[]{"email", "public_profile"}));
        loginFB.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                // importFbProfile only queues a Graph request, so the name and picture prefs may
                // be written after DoCheckHasLogin has already started.
                importFbProfile(loginResult);
                String fb_token = loginResult.getAccessToken().getToken();
                LoginManager.saveLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_TOKEN_PREF, fb_token);
                new DoCheckHasLogin().execute();
            }

            @Override
            public void onCancel() {
                Log.e("onCancel", "onCancel");
            }

            @Override
            public void onError(FacebookException error) {
                Toast.makeText(SettingsActivity.this, getString(R.string.login_error), Toast.LENGTH_LONG).show();
            }
        });
        viewFb = (LinearLayout)findViewById(R.id.view_fb);
        viewZalo = (LinearLayout)findViewById(R.id.view_zalo);
        viewLogin = (LinearLayout)findViewById(R.id.view_login);
        tvNameZalo = (TextView)findViewById(R.id.tv_zalo_name);
        tvNameFb = (TextView)findViewById(R.id.tv_fb_name);
        btnZalo = (TextView)findViewById(R.id.btn_login_zalo);
        btnFb = (TextView)findViewById(R.id.btn_login_facebook);
        imgZalo = (ImageView)findViewById(R.id.img_zalo);
        imgFb = (ImageView)findViewById(R.id.img_fb);
        // All panels start hidden; onResume shows the one that matches the stored login.
        viewZalo.setVisibility(View.GONE);
        viewFb.setVisibility(View.GONE);
        viewLogin.setVisibility(View.GONE);
        btnLogout = (TextView)findViewById(R.id.btn_logout);
        btnLogout.setOnClickListener(this);

        // Acts only when the token becomes null, as after a Facebook logout: it clears the stored
        // Facebook prefs, resets app data through backToLoginActivity and stops tracking as the
        // activity finishes.
        fbTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldAccessToken, AccessToken currentAccessToken) {
                if (currentAccessToken == null){
                    Toast.makeText(SettingsActivity.this, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_PREF);
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_NAME_PREF);
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_URL_PREF);
                    backToLoginActivity();
                    fbTracker.stopTracking();
                }
            }
        };
        btnKeyboard = (TextView) findViewById(R.id.btn_keyboard);
        btnKeyboard.setOnClickListener(this);
        btnInfo = (TextView)findViewById(R.id.btn_info);
        btnInfo.setOnClickListener(this);
        btnGuide = (TextView)findViewById(R.id.btn_guide);
        btnGuide.setOnClickListener(this);
        txtCopyright = (TextView)findViewById(R.id.copyright);
        tvSetting = (TextView)findViewById(R.id.tv_setting);

        //Change language
        btnChangeLanguage = (TextView) findViewById(R.id.btn_change_language);
        btnChangeLanguage.setOnClickListener(this);

        //Get preferences
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);

        btnChangeLanguage = (TextView) findViewById(R.id.btn_change_language);
        // The switch label names the language it will change to, so the default "vi" shows
        // "English".
        userSettingLanguage = mPrefs.getString("pref_user_settings_language", "vi");

        //Update title view
        if(userSettingLanguage.equals("vi"))
            btnChangeLanguage.setText("English");
        else
            btnChangeLanguage.setText("Tiếng Việt");

        findViewById(R.id.btn_login_zalo).setOnClickListener(this);
        findViewById(R.id.btn_login_facebook).setOnClickListener(this);
        // Applies the stored language to this screen's texts each time it is created.
        updateWithNewLocale(userSettingLanguage);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Zalo is checked first, so if both logins are stored only the Zalo panel shows; btnLogout
        // is hidden only when no account is stored.
        if (LoginManager.hasLoginZalo(this)) {
            viewZalo.setVisibility(View.VISIBLE);
            String profile = LoginManager.getString(this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
            // The profile is the JSON saved by importZaloProfile and may be missing right after
            // login, because that fetch is asynchronous; without displayName, getString throws,
            // and both the name and the avatar are skipped.
            if (profile!= null){
                try {
                    JSONObject jsonData = new JSONObject(profile);
                    tvNameZalo.setText(jsonData.getString("displayName"));
                    if (jsonData.has("avatar")){
                        String url = jsonData.getString("avatar");
                        doLoadAvatar(url, imgZalo);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (LoginManager.hasLoginFacebook(this)){
            viewFb.setVisibility(View.VISIBLE);
            String name = LoginManager.getString(this, LoginManager.LOGIN_FACEBOOK_NAME_PREF);
            if (!TextUtils.isEmpty(name)){
                tvNameFb.setText(name);
            }
            String url = LoginManager.getString(this, LoginManager.LOGIN_FACEBOOK_URL_PREF);
            if (!TextUtils.isEmpty(url)){
                doLoadAvatar(url, imgFb);
            }
        } else {
            btnLogout.setVisibility(View.GONE);
            viewLogin.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Loads the image with Picasso; on failure it retries once with a plain load that has no
     * callback, so a second failure is left to Picasso.
     */
    private void doLoadAvatar(final String url, final ImageView iv) {
        Picasso.with(this).load(url).into(iv, new com.squareup.picasso.Callback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError() {
                Picasso.with(SettingsActivity.this).load(url).into(iv);
            }
        });
    }

    /**
     * Toggles between "vi" and "en": any stored value other than "vi" becomes "vi". The switch
     * text, the saved preference and the screen texts are then updated in that order, and commit
     * writes synchronously.
     */
    private void changeLanguage(){
        String language = "";
        String old_language = mPrefs.getString("pref_user_settings_language","vi");
        if(old_language.equals("vi")){
            language = "en";
        }
        else{
            language = "vi";
        }
        //Update language switcher view
        updateLanguageSwitcherText(language);

        //Commit change
        mPrefs.edit().putString("pref_user_settings_language", language).commit();

        //Apply new locale to the screen texts
        updateWithNewLocale(language);
    }

    private void updateLanguageSwitcherText(String language){
        if (language.equals("vi"))
            btnChangeLanguage.setText("English");
        else
            btnChangeLanguage.setText("Tiếng Việt");
    }

    /**
     * Changes the locale of the app Resources in place, then reads each string again so views
     * already inflated show the new language; any view not set here keeps its old text.
     */
    private void updateWithNewLocale(String language) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        conf.locale = new Locale(language);
        res.updateConfiguration(conf, null);
        btnGuide.setText(res.getString(R.string.guide));
        btnInfo.setText(res.getString(R.string.info));
        btnLogout.setText(res.getString(R.string.logout));
        tvSetting.setText(res.getString(R.string.settings));
        txtCopyright.setText(res.getString(R.string.app_copyright));
        btnZalo.setText(res.getString(R.string.login_zalo));
        btnFb.setText(res.getString(R.string.login_fb));

        setupBtnKeyboard(res);
    }

    /**
     * Picks the keyboard button label from the default input method, in step with
     * startKeyboardSettings: an old versionCode gets the send-sticker label and a supported one
     * gets the settings label; if the package lookup fails, the label keeps its previous text.
     */
    private void setupBtnKeyboard(Resources res) {
        String currentKeyboard = DeviceUtils.getDefaultKeyboard(this);
        PackageManager pm = getPackageManager();

        if (LABAN_KEY_KEYBOARD_ID.equals(currentKeyboard)) {
            try {
                PackageInfo pi = pm.getPackageInfo(LABAN_KEY_PKG, 0);
                if (pi.versionCode < LABAN_KEY_SUPPORTED_VERSION) {
                    btnKeyboard.setText(res.getString(R.string.send_sticker_laban_keyboard));
                } else {
                    btnKeyboard.setText(res.getString(R.string.laban_keyboard_setting));
                }
            } catch (PackageManager.NameNotFoundException e) {
                // ignore
            }
        } else if (STICKER_KEYBOARD_ID.equals(currentKeyboard)) {
            btnKeyboard.setText(res.getString(R.string.keyboard_setting));
        } else {
            btnKeyboard.setText(res.getString(R.string.send_sticker_keyboard));
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        // The toolbar Up arrow, enabled in onCreate, arrives as android.R.id.home and only
        // finishes this screen.
        if (item.getItemId() == android.R.id.home) {
            this.finish();
        } else {
            result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    SharedPreferences mPrefs;
    @Override
    public void onClick(View v) {

        switch (v.getId()) {
            case R.id.btn_change_language:
                changeLanguage();
                break;
            case R.id.btn_keyboard:
                startKeyboardSettings(this);
                break;
            case R.id.btn_guide:
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://guide.example/stickers"));
                startActivity(browserIntent);
                break;
            case R.id.btn_info:
                Intent i = new Intent(SettingsActivity.this, UserFeedbackActivity.class);
                startActivity(i);
                break;

            case R.id.btn_logout:
                // A Zalo login gets a confirm dialog that signs out directly; any other case gets
                // the notify dialog, which goes through the Facebook button and fbTracker.
                if (LoginManager.hasLoginZalo(this)) {
                    showDialogConfirm();
                } else {
                    showDialogNotify();
                }
                break;

            case R.id.btn_login_zalo:
                CounterLogger.log(this, "login_zl");
                callLoginZalo();
                break;

            case R.id.btn_login_facebook:
                CounterLogger.log(this, "login_fb");
                // Connectivity is checked before the click is passed to the Facebook button;
                // offline, only a toast is shown.
                if (NetworkUtils.isNetworkConnected(this)){
                    loginFB.performClick();
                } else {
                    Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
                }

                break;

            default:
                break;
        }
    }

    /**
     * Has only a yes button, so dismissing it does nothing; clicking the LoginButton while a
     * Facebook session exists starts its logout flow, after which fbTracker sees a null token and
     * clears state.
     */
    private void showDialogNotify() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.logout_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        loginFB.performClick();
                    }
                })
                .show();
    }

    /**
     * Signs out of the Zalo SDK and clears the Zalo prefs before backToLoginActivity wipes the
     * shared app data.
     */
    private void showDialogConfirm() {
        new AlertDialog.Builder(this)
                .setTitle(R.string.logout)
                .setMessage(R.string.logout_msg)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        ZaloSDK.Instance.unauthenticate();
                        Toast.makeText(SettingsActivity.this, getString(R.string.logout_success), Toast.LENGTH_SHORT).show();
                        LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PREF);
                        LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
                        backToLoginActivity();
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Resets sticker setup state, the current pack, timing prefs, cached stickers, the stored
     * android id and events, then starts LoginActivity in a new, cleared task and finishes this
     * screen, so Back cannot return to the logged-in screens.
     */
    private void backToLoginActivity() {
        MainActivity.markStickerNotSetup(this);
        MainActivity.mCurrentPack = 0;
        PrefUtils.clearPref(this, "LAST_UPDATED_TIME");
        PrefUtils.clearPref(this, "FIRST_LOAD_PHOTO");
        Stickers.getInstance(this).cleanCache();
        LoginManager.clearLoginPref(this, LoginManager.LOGIN_ANDROID_ID);
        EventDB.getInstance(SettingsActivity.this).deleteEvent();

        Intent i = new Intent();
        i.setClass(getApplicationContext(), LoginActivity.class);
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        SettingsActivity.this.startActivity(i);
        SettingsActivity.this.finish();
    }

    boolean isCallingZalo;

    private void callLoginZalo() {
        if (NetworkUtils.isNetworkConnected(this)){
            isCallingZalo = true;
            // The result comes back to loginListener; the SDK gets its activity result through
            // onActivityResult below.
            ZaloSDK.Instance.authenticate(this, LoginVia.APP_OR_WEB, loginListener);
        } else {
            Toast.makeText(this, getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Fetches the profile asynchronously and stores only its "result" object as a JSON string,
     * which onResume reads back; a response without "result" is logged and nothing is stored.
     */
    private void importZaloProfile() {
        ZaloSDK.Instance.getProfile(this, new ZaloOpenAPICallback() {
            @Override
            public void onResult(JSONObject result) {
                try {
                    JSONObject jsonData = result.getJSONObject("result");
                    LoginManager.saveLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF, jsonData.toString());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });
    }
    /**
     * Saves the user id at once, then queues a Graph "me" request whose callback stores a 100x100
     * picture URL built from the returned id and the name when it is non-empty; it stores nothing
     * if the current token was cleared meanwhile or the user is null.
     */
    private void importFbProfile(LoginResult loginResult) {
        if (loginResult != null){
            String userId = loginResult.getAccessToken().getUserId();
            if(!TextUtils.isEmpty(userId)){
                LoginManager.saveLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_PREF, userId);
            }
            GraphRequest request = GraphRequest.newMeRequest(
                    loginResult.getAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject user, GraphResponse response) {
                            if (AccessToken.getCurrentAccessToken() != null && user != null) {
                                String url = ImageRequest.getProfilePictureUri(user.optString("id"),100,100).toString();
                                if (!TextUtils.isEmpty(url)) {
                                    LoginManager.saveLoginPref(
                                            SettingsActivity.this,
                                            LoginManager.LOGIN_FACEBOOK_URL_PREF,
                                            url
                                    );
                                }

                                try {
                                    String name = user.getString("name");
                                    if (!TextUtils.isEmpty(name)){
                                        LoginManager.saveLoginPref(
                                                SettingsActivity.this,
                                                LoginManager.LOGIN_FACEBOOK_NAME_PREF,
                                                name
                                        );
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    });
            GraphRequest.executeBatchAsync(request);
        }
    }

    /**
     * Shows the loading layout, calls StickerAPI.hasLogin on a worker thread, and on the main
     * thread either rolls back the local login when the call failed, or for any other code resets
     * cached data and restarts MainActivity.
     */
    private class DoCheckHasLogin extends AsyncTask<Void, Boolean, Void>{

        int hasLogin;
        public DoCheckHasLogin() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                hasLogin = StickerAPI.hasLogin(SettingsActivity.this);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
                // Any API, network or parse failure maps to LOGIN_CANNOT_CONNECT, so onPostExecute
                // rolls the login back.
                hasLogin = LOGIN_CANNOT_CONNECT;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            findViewById(R.id.layout_loading).setVisibility(View.GONE);
            if (hasLogin == LOGIN_CANNOT_CONNECT) { // server could not be reached, undo the local login
                Toast.makeText(SettingsActivity.this, getResources().getString(R.string.login_server_error), Toast.LENGTH_SHORT).show();
                // The rollback undoes Zalo if its id pref is set; otherwise it logs out of
                // Facebook.
                if (LoginManager.hasLoginZalo(SettingsActivity.this)) {
                    ZaloSDK.Instance.unauthenticate();
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PREF);
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
                } else {
                    com.facebook.login.LoginManager.getInstance().logOut();
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_PREF);
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_NAME_PREF);
                    LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_FACEBOOK_URL_PREF);
                }
            } else {
                // These prefs are cleared for both LOGIN_ALREADY and LOGIN_NOT_YET before
                // MainActivity is restarted.
                LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ANDROID_ID);
                PrefUtils.clearPref(SettingsActivity.this, "LAST_UPDATED_TIME");
                PrefUtils.clearPref(SettingsActivity.this, "FIRST_LOAD_PHOTO");

                // Only LOGIN_ALREADY marks the stickers as set up; LOGIN_NOT_YET still restarts
                // MainActivity, but without that mark.
                if(hasLogin == LOGIN_ALREADY)
                    MainActivity.markStickerSetup(SettingsActivity.this);

                MainActivity.mShouldReload = true;
                MainActivity.mShouldClearData = true;
                // finish only marks this activity as finishing, so the startActivity call after it
                // still runs, with the static MainActivity flags already set.
                SettingsActivity.this.finish();
                Intent intent = new Intent();
                intent.setClass(SettingsActivity.this.getApplicationContext(), MainActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                SettingsActivity.this.startActivity(intent);
            }
        }
    }
    /**
     * Trades the Zalo OAuth code for a server token through StickerAPI; on any failure the token
     * stays null.
     */
    private class DoGetTokenZalo extends AsyncTask<Void, List<? extends String>, Void>{

        private String token;
        private String oauthCode;
        public DoGetTokenZalo(String oauthCode) {
            super();
            this.oauthCode = oauthCode;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                token = StickerAPI.getZaloToken(SettingsActivity.this, oauthCode);
            } catch (APIException | IOException | JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // An empty or null token clears the Zalo prefs saved by LoginListener and shows a
            // server error; a valid one is saved and the flow goes on with DoCheckHasLogin.
            if (!TextUtils.isEmpty(token)){
                Toast.makeText(SettingsActivity.this, getString(R.string.login_success_zalo), Toast.LENGTH_LONG).show();
                LoginManager.saveLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_TOKEN_PREF, token);
                new DoCheckHasLogin().execute();
            } else {
                LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PREF);
                LoginManager.clearLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
                Toast.makeText(SettingsActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Zalo SDK callback: errors are only logged and no prefs change; on completion it saves the
     * user id and starts the profile fetch and the token exchange, which run independently.
     */
    class LoginListener extends OAuthCompleteListener {

        @Override
        public void onAuthenError(int errorCode) {
            Log.e("onAuthenError", "errorCode: " + errorCode);
        }

        @Override
        public void onGetOAuthComplete(OauthResponse response) {
            super.onGetOAuthComplete(response);
            LoginManager.saveLoginPref(SettingsActivity.this, LoginManager.LOGIN_ZALO_PREF, String.valueOf(response.getuId()));
            importZaloProfile();
            new DoGetTokenZalo(response.getOauthCode()).execute();
        }
    }
    /**
     * Checks presence only: NameNotFoundException means not installed, and the activity data
     * fetched with GET_ACTIVITIES is not used.
     */
    public static boolean isLabanKeyInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(LABAN_KEY_PKG, PackageManager.GET_ACTIVITIES);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Every result goes to both SDKs, whatever its request code; the Zalo login listener and
        // the Facebook LoginButton callback depend on this forwarding.
        ZaloSDK.Instance.onActivityResult(SettingsActivity.this, requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);
    }
}
