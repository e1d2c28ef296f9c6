/*
 * Reads and writes string and boolean values in one private preference file, which LoginManager
 * also opens by this name. Setters and clearPref use commit, so each write is finished when the
 * call returns. getSharePrefs exposes the same file for other access.
 */
package com.quadeno.laban.gif.api;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * App preference methods.
 *
 */
public class StickerConfig {
    /**
     * Renaming this points every reader here and in LoginManager at a different, empty file.
     */
    public static final String STICKER_PREFERENCE_FILE_NAME = "sticker_preferences";

    /**
     * A missing key gives defaultValue. A key stored with another type makes SharedPreferences
     * throw ClassCastException.
     */
    public static String getStringPref(Context context, String key, String defaultValue) {
        SharedPreferences cloudPref = context.getSharedPreferences(STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return cloudPref.getString(key, defaultValue);
    }

    public static void setStringPref(Context context, String key, String value) {
        SharedPreferences cloudPref = context.getSharedPreferences(STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        cloudPref.edit().putString(key, value).commit();
    }

    public static boolean getBooleanPref(Context context, String key, boolean defaultValue) {
        SharedPreferences cloudPref = context.getSharedPreferences(STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return cloudPref.getBoolean(key, defaultValue);
    }

    public static void setBooleanPref(Context context, String key, boolean value) {
        SharedPreferences cloudPref = context.getSharedPreferences(STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        cloudPref.edit().putBoolean(key, value).commit();
    }

    /**
     * Removes the key whatever type it holds. Later getters then return their default.
     */
    public static void clearPref(Context context, String key) {
        SharedPreferences cloudPref = context.getSharedPreferences(STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        cloudPref.edit().remove(key).commit();
    }

    public static SharedPreferences getSharePrefs(Context context) {
        return context.getSharedPreferences(STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
    }
}
