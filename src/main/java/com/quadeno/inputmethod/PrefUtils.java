/*
 * Reads and writes typed values in the app's default SharedPreferences. The getters and setters
 * here return the default when the context is null, and the setters then do nothing. Writes use
 * commit, so they are saved synchronously before the call returns, and the success result is
 * discarded.
 */
package com.quadeno.inputmethod;

import android.content.Context;
import android.preference.PreferenceManager;

public class PrefUtils {
    /**
     * The key must have been written with the same type, since SharedPreferences throws
     * ClassCastException on a type mismatch; an absent key yields the default.
     */
    public static boolean getBooleanPreference(Context context, String pref, boolean defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getBoolean(pref, defaultValue) : defaultValue;
    }

    public static void setBooleanPreference(Context context,
                                            String pref, boolean newValue) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean(pref, newValue).commit();
        }
    }

    public static int getIntPreference(Context context, String key, int defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getInt(key, defaultValue) : defaultValue;
    }

    public static void setIntPreference(Context context, String key, int value) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt(key, value).commit();
        }
    }

    public static long getLongPreference(Context context, String key, long defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defaultValue) : defaultValue;
    }

    public static void setLongPreference(Context context, String key, long value) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
        }
    }

    public static String getStringPreference(Context context, String key, String defaultValue) {
        return context != null ? PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue) : defaultValue;
    }

    public static void setStringPreference(Context context, String key, String value) {
        if (context != null) {
            PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).commit();
        }
    }

    /**
     * Unlike the getters and setters, this and isExistsPref do not check the context, so callers
     * must pass a non-null one.
     */
    public static void clearPref(Context context, String pref) {
        PreferenceManager.getDefaultSharedPreferences(context).edit().remove(pref).commit();
    }

    /**
     * True when the key holds a value of any type, even one equal to a getter's default.
     */
    public static boolean isExistsPref(Context context, String pref) {
        return PreferenceManager.getDefaultSharedPreferences(context).contains(pref);
    }
}
