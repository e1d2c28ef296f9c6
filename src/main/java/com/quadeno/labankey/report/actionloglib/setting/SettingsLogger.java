package com.quadeno.labankey.report.actionloglib.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.pusher.LBKeyLogPusher;

import java.util.Collections;

/**
 * Writes the current value of a changed setting to the settings log. LBKeyLogPusher sends these
 * logs, so they share its endpoint.
 */
public class SettingsLogger {

    /**
     * How the preference is stored, and so how its value is read. A SET is sent as its items
     * joined with ",".
     */
    public enum SETTING_TYPE {
        STRING, INT, BOOLEAN, SET, UNDEFINE
    }

    /**
     * Writes the same static field as CounterLogger.setEndPoint and AppCounterLogger.setEndPoint.
     */
    public static void setEndPoint(String endPoint) {
        LBKeyLogPusher.sBaseUrl = endPoint;
    }

    /**
     * Reads the key from prefs as the given type and stores it with the current time. A key that
     * is not in prefs (removed or reset) writes nothing. A stored value of another type throws
     * ClassCastException.
     */
    public static void log(Context context, SharedPreferences prefs, SETTING_TYPE type, String key) {
        LBKeyLogPusher.assertSetup();
        if (!prefs.contains(key)) {
            return;
        }
        final String value;
        switch (type) {
            case STRING:
                value = prefs.getString(key, "");
                break;
            case INT:
                value = String.valueOf(prefs.getInt(key, 0));
                break;
            case BOOLEAN:
                value = String.valueOf(prefs.getBoolean(key, false));
                break;
            case SET:
                value = TextUtils.join(",", prefs.getStringSet(key, Collections.<String>emptySet()));
                break;
            default:
                value = String.valueOf(prefs.getAll().get(key));
                break;
        }
        LogDb.getInstance(context).insert(new SettingLog(context, key, value));
    }
}
