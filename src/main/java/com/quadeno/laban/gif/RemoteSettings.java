/*
 * Keeps a process-wide cache of server-provided flags. The last successful config response is
 * stored in default shared preferences, and its "data" object is parsed into mPref, which the
 * getters read. checkRemoteSettings refreshes that response on a background thread about once a
 * day, behind an extra hourly in-memory throttle, and notifies the caller after new settings are
 * loaded.
 */
package com.quadeno.laban.gif;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.quadeno.inputmethod.labankey.LabanKeyApp;
import com.quadeno.inputmethod.labankey.themestore.utils.HttpConnectionUtils;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteSettings {
    public interface OnRemoteSettingChanged {
        void onChanged(RemoteSettings remoteSettings);
    }

    public static final String API_URL = "https://api.example/sticker/config?platform=1";
    private static final String API_URL_STAGING = "http://staging.example/sticker/config?platform=1";
    private static final String API_URL_LIVE = "https://api.example/sticker/config?platform=1";
    public static final String KEY_REMOTE_SETTINGS = "remote_settings";
    public static final String LAST_TIME_CHECK_UPDATE = "key_time_check_remote_settings_2";
    /**
     * Holds the application context's instance, so the cache lives for the whole process.
     */
    private static RemoteSettings sInstance;
    /**
     * Starts at 0, so the first call in a process always passes the hourly gate.
     */
    private long mLastCheckingCallTime;
    private static final long CHECK_VERSION_CALL_INTERVAL = DateUtils.HOUR_IN_MILLIS;
    /**
     * volatile so that readers on other threads see the object replaced by the refresh thread.
     */
    private volatile JSONObject mPref;
    private static final String KEY_SHOW_NEW_VIET_STYLE_TAB = "show_tieq_viet";

    public static RemoteSettings getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new RemoteSettings(context.getApplicationContext());
        }
        return sInstance;
    }

    private RemoteSettings(Context context) {
        readSettings(context);
    }

    /**
     * With no stored response the default "{}" has no "data", so the exception leaves mPref
     * unchanged; on the first load that means null, and all getters return their defaults.
     */
    public void readSettings(Context context) {
        String pref = PreferenceManager.getDefaultSharedPreferences(context).getString(KEY_REMOTE_SETTINGS, "{}");
        try {
            mPref = new JSONObject(pref).getJSONObject("data");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void checkRemoteSettings(final Context context, final OnRemoteSettingChanged onChanged) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        final long currentTime = System.currentTimeMillis();
        if (currentTime - mLastCheckingCallTime > CHECK_VERSION_CALL_INTERVAL) {
            mLastCheckingCallTime = currentTime;
            // A missing timestamp defaults to now, giving deltaTime 0, which forces a first fetch.
            // If the last check was 10 hours ago, 36,000,000 < 86,400,000 skips the fetch, and the
            // in-memory stamp still delays the next attempt by an hour.
            long deltaTime = currentTime - prefs.getLong(LAST_TIME_CHECK_UPDATE, currentTime);
            if (deltaTime == 0 || deltaTime >= CHECK_VERSION_CALL_INTERVAL * 24) {
                new Thread() {
                    @Override
                    public void run() {
                        String result = HttpConnectionUtils.getInstance(context).get(API_URL, buildAPIParams(context));
                        if (!TextUtils.isEmpty(result)) {
                            try {
                                // Store the time of any non-empty response, before checking whether it succeeded
                                prefs.edit().putLong(LAST_TIME_CHECK_UPDATE, currentTime).apply();

                                JSONObject jsonObject = new JSONObject(result);
                                if (HttpConnectionUtils.isRequestSuccess(jsonObject)) {
                                    prefs.edit().putString(KEY_REMOTE_SETTINGS, result).apply();
                                    // read new setting
                                    readSettings(context);
                                    // Runs on the background thread, so callers must switch
                                    // threads before touching views.
                                    onChanged.onChanged(RemoteSettings.this);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }.start();
            }
        }
    }

    /**
     * Returns defaultValue when nothing is loaded, the key is absent, or the value is not a
     * boolean.
     */
    public boolean getBoolean(String key, boolean defaultValue) {
        try {
            return mPref != null && mPref.has(key) ? mPref.getBoolean(key) : defaultValue;
        } catch (JSONException e) {
            return defaultValue;
        }
    }

    public String getString(String key) {
        try {
            return mPref != null && mPref.has(key) ? mPref.getString(key) : null;
        } catch (JSONException ignored) {
        }
        return null;
    }

    /**
     * Defaults to true, so the tab shows until the server turns it off.
     */
    public boolean shouldShowTieqViet() {
        return getBoolean(KEY_SHOW_NEW_VIET_STYLE_TAB, true);
    }

    /**
     * Identifies the device and build to the config endpoint: device id, model, version code,
     * package name and SDK level.
     */
    public static HashMap<String, String> buildAPIParams(Context context) {
        HashMap<String, String> params = new HashMap<>();
        params.put("platform", "1");
        params.put("device_id", LabanKeyApp.sDeviceId);
        params.put("device_model", Build.MODEL);
        params.put("version", String.valueOf(LabanKeyApp.sVersionCode));
        params.put("package", context.getPackageName());
        params.put("android_version", String.valueOf(Build.VERSION.SDK_INT));
        return params;
    }
}
