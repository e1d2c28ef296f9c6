/*
 * Decides whether a preference change should be reported and passes allowed keys to
 * SettingsLogger, using the LbkDefaultSettingsValue table, and computes a start-of-day timestamp.
 */
package com.quadeno.labankey.report;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.quadeno.labankey.report.actionloglib.setting.SettingLog;
import com.quadeno.labankey.report.actionloglib.setting.SettingsLogger;

import java.util.Calendar;

public class ReportLogUtils {

    public final static String STAT_DOMAIN = "https://stats-server.example/log/key";

    // if setting is a changed setting (different than default value). A Setting Log will be return to log a setting.
    public static SettingLog shouldCreateASettingChangeLog(Context context, String key, String newValue) {
        // Size keys are not in the defaults map, so isAChangedSetting is false for them; the
        // second branch makes them always produce a log. Other keys get null unless they differ
        // from their default.
        if (LbkDefaultSettingsValue.getInstance().isAChangedSetting(key, newValue))
                return new SettingLog(context, key, newValue);
        else if (isKeyboardSizeSetting(key)) {
           return new SettingLog(context, key, newValue);
        }
        return null;
    }

    public static boolean isKeyboardSizeSetting(String key) {
        return !TextUtils.isEmpty(key) && (key.contains("pref_increase_key_width") || key.contains("pref_increase_key_height") || key.contains("pref_adjust_key_text_size"));
    }

    /**
     * The class-level lock serializes writes; keys rejected by canBeLogged are skipped without
     * logging.
     */
    public static synchronized void writeSettingsLog(Context context, SharedPreferences prefs, String key) throws Exception {
        if (LbkDefaultSettingsValue.getInstance().canBeLogged(key)) {
            SettingsLogger.log(context, prefs, LbkDefaultSettingsValue.getInstance().getSettingType(key), key);
        }
    }

    /**
     * Called at 15:42:10.500 local time, this returns 00:00:01.000 of that same day, not exact
     * midnight.
     */
    public static long getStartTimeOfThisDay() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(System.currentTimeMillis());
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 1);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }
}
