/*
 * Collects the OAuth scope strings, preference keys and Drive v2 endpoints. Its helpers read and
 * write one private SharedPreferences file named by BackupActivity.CLOUD_PREFERENCE_FILE_NAME.
 * Every setter, clearPref and deletePref saves with commit, so the write reaches disk before the
 * call returns and can block the calling thread.
 */
package com.quadeno.inputmethod.labankeycloud;

import android.content.Context;
import android.content.SharedPreferences;

import com.quadeno.labankey.settings.ui.activity.BackupActivity;

public final class Config {
    /**
     * Full Drive scope; UserInfo stores it as the permission once an account exists and none is
     * stored yet.
     */
    public static final String AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/drive";
    public static final String PREF_PERMISSION = "preferrence_permission";
    /**
     * Narrower drive.file scope: the fallback whenever no permission is stored, and the value
     * written on sign-out.
     */
    public static final String APP_AUTH_SCOPE = "oauth2:https://www.googleapis.com/auth/drive.file";
    public static final String PREF_DRIVE_SCOPE_ERROR = "preferrence_drive_error";
    public static final String AUTH_SCOPE_PROFILE = "oauth2:https://www.googleapis.com/auth/userinfo.profile";

    static final String ENDPOINT_FILE_HANDLE = "https://www.googleapis.com/drive/v2/files/";
    static final String ENDPOINT_UPLOAD = "https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart";
    static final String ENDPOINT_FILE_UPLOAD = "https://www.googleapis.com/upload/drive/v2/files";

    /**
     * For parentId "abc" this yields the file-handle endpoint with "abc" appended. No separator is
     * added because the base already ends in "/".
     */
    static String endPointFile(String parentId) {
        return Config.ENDPOINT_FILE_HANDLE + parentId;
    }

    /**
     * For fileId "abc" this yields the upload endpoint followed by "/abc?uploadType=multipart".
     */
    static String endPointUpdateContent(String fileId) {
        return ENDPOINT_FILE_UPLOAD + "/" + fileId + "?uploadType=" + "multipart";
    }

    public static String getStringPref(Context ctx, String key, String defValue)
    {
        SharedPreferences pref = ctx.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getString(key, defValue);
    }

    public static void setStringPref(Context ctx, String key, String value)
    {
        SharedPreferences pref = ctx.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor resultEditor = pref.edit().putString(key, value);
        resultEditor.commit();
    }

    public static boolean getBooleanPref(Context ctx, String key, boolean defValue)
    {
        SharedPreferences pref = ctx.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return pref.getBoolean(key, defValue);
    }

    public static void setBooleanPref(Context ctx, String key, boolean value)
    {
        SharedPreferences pref = ctx.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor resultEditor = pref.edit().putBoolean(key, value);
        resultEditor.commit();
    }

    public static void clearPref(Context ctx, String key) {
        SharedPreferences pref = ctx.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        pref.edit().remove(key).commit();
    }
    /**
     * Removes every key in the cloud file, including the stored account and the connected flag;
     * signOut relies on this.
     */
    public static void deletePref(Context ctx) {
        SharedPreferences pref = ctx.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        pref.edit().clear().commit();
    }

    /**
     * Returns the same file the helpers use, for callers that need the SharedPreferences object
     * itself, such as the settings log written after sign-in.
     */
    public static SharedPreferences getSharePrefs(Context context) {
        return context.getSharedPreferences(BackupActivity.CLOUD_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }
}
