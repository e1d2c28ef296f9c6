/*
 * Collects up to five days of setting, counter-summary and app-counter logs from `LogDb` into one
 * JSON payload, posts it once a day over Wi-Fi, and then prunes the local logs. The inherited
 * worker calls `shouldRun` (time since the last run plus a Wi-Fi check) before `run`. `run` walks
 * day windows back from today and stops at the last report time. For each day it calls one add
 * method per category to append a `{date, array}` object to each section. `sBaseUrl` is shared
 * static state and must be set before `run`. `assertSetup` enforces this by throwing when it is
 * null or empty.
 */
package com.quadeno.labankey.report.actionloglib.pusher;

import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.ReportLogUtils;
import com.quadeno.labankey.report.actionloglib.ConditionalWorker;
import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.RESTUtility;
import com.quadeno.labankey.report.actionloglib.app.AppCounterLog;
import com.quadeno.labankey.report.actionloglib.counter.CounterLog;
import com.quadeno.labankey.report.actionloglib.counter.CounterName;
import com.quadeno.labankey.report.actionloglib.setting.SettingLog;
import com.quadeno.labankey.report.actionloglib.stat.StatLog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBKeyLogPusher extends ConditionalWorker.TimeConditionalWorker {
    private static final String DATE = "date";
    private static final String ARRAY = "array";
    private static final String CODE_NAME = "code";
    private static final String CODE_VALUE = "value";
    private static final String DEVICE_ID = "deviceId";
    private static final String UNIQUE_ID = "unique_id";
    private static final String VERSION_CODE = "version_code";
    private static final String DEVICE_NAME = "device_name";
    private static final String INSTALLER_NAME = "installer_name";
    private static final String TIME_RANGE = "range";
    private static final String SUMMARY_DATA = "summary";
    private static final String SETTING_DATA = "setting";
    private static final String APP_DATA = "app";
    private static final String DEVICE_ZID = "zid";

    /**
     * The inherited worker uses this key to time runs. `run` also reads it to decide how far back
     * to report, and treats a missing value as 0.
     */
    public static final String PREF_LAST_RUN_TIME = "pref_keyboard_info_time";
    /**
     * Caps the day windows per report, counting today, so a long gap still sends at most five
     * days.
     */
    public static final int MAX_REPORT_DAY = 5;

    /**
     * The endpoint for the post in `run`. It is static, so it is set once for every instance.
     */
    public static String sBaseUrl;

    public static void assertSetup() {
        if (TextUtils.isEmpty(sBaseUrl)) {
            throw new IllegalStateException("Must set the endpoint url!");
        }
    }

    private static JSONObject genJson(SettingLog log) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(CODE_NAME, log.settingName);
        // Concatenating with an empty string turns any value type into a string; a null value
        // becomes "null".
        obj.put(CODE_VALUE, "" + log.settingValue);
        return obj;
    }

    private static JSONObject genJson(StatLog log) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(CODE_NAME, log.action);
        // The boolean result is encoded as "1" or "0", so the server gets the same code/value
        // string shape as the other log types.
        obj.put(CODE_VALUE, log.actionResult ? "1" : "0");
        return obj;
    }

    private static JSONObject genJson(CounterLog log) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(CODE_NAME, log.counterName);
        obj.put(CODE_VALUE, "" + log.countValue);
        return obj;
    }

    private static JSONObject genJson(AppCounterLog log) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(CODE_NAME, log.appCounterPackageName);
        // Unlike the other `genJson` overloads, the count is stored as its raw type rather than a
        // string. The entry also carries the log's range time.
        obj.put(CODE_VALUE, log.countValue);
        obj.put(TIME_RANGE, log.genRangeTime());
        return obj;
    }

    @Override
    public boolean shouldRun(Context context) {
        // Both conditions must hold, so a run that is due still waits until Wi-Fi is connected.
        return super.shouldRun(context) && NetworkUtils.isWifiConnected(context);
    }

    @Override
    protected long getFrequency() {
        // Runs are due at most once per day.
        return AlarmManager.INTERVAL_DAY;
    }

    @Override
    protected String getLastRunPrefKey() {
        return PREF_LAST_RUN_TIME;
    }

    @Override
    public boolean run(Context context) {
        final LogDb db = LogDb.getInstance(context);

        long currentTime = System.currentTimeMillis();
        // The window's date is today 00:00:01; its rows run from 00:00:00.000 to 23:59:59.999 in
        // local time. It moves back one day per loop.
        final Calendar startTime = Calendar.getInstance();
        final Calendar endTime = Calendar.getInstance();
        startTime.setTimeInMillis(currentTime);
        startTime.set(Calendar.HOUR_OF_DAY, 0);
        startTime.set(Calendar.MINUTE, 0);
        startTime.set(Calendar.SECOND, 1);
        startTime.set(Calendar.MILLISECOND, 0);

        endTime.setTimeInMillis(currentTime);
        endTime.set(Calendar.HOUR_OF_DAY, 23);
        endTime.set(Calendar.MINUTE, 59);
        endTime.set(Calendar.SECOND, 59);
        endTime.set(Calendar.MILLISECOND, 999);

        final SharedPreferences defaultPref = PreferenceManager.getDefaultSharedPreferences(context);
        // When the preference was never written, the earliest setting or counter log time is used
        // instead. `Math.min` yields 0 if either query returns 0. In that case the window starts
        // today and the run is marked as a first report.
        long lastTimeReportLog = defaultPref.getLong(getLastRunPrefKey(), 0);
        boolean firstTimeReportLog = false;
        if (lastTimeReportLog == 0) {
            long minSettingLogTime = db.queryMinTimeLogSetting();
            long minCounterLogTime = db.queryMinTimeLogCounter();
            lastTimeReportLog = Math.min(minSettingLogTime, minCounterLogTime);
            if (lastTimeReportLog == 0) {
                lastTimeReportLog = startTime.getTimeInMillis();
                // The first-report flag makes the first loop pass add the preference-derived
                // setting logs to today's settings.
                firstTimeReportLog = true;
            }
        }

        JSONObject jsonObject = new JSONObject();
        final String deviceId = LoggerUtils.getDeviceIMEI(context);
        final int appVersionCode = LoggerUtils.getVersionCode(context, context.getPackageName());
        final String deviceName = LabanKeyUtils.getDeviceName();
        final String installerName = LoggerUtils.getInstallerPackagename(context);
        final String zid = LoggerUtils.getZaloSDKID();
        try {
            jsonObject.put(DEVICE_ID, deviceId);
            jsonObject.put(UNIQUE_ID, Installation.id(context));
            jsonObject.put(VERSION_CODE, appVersionCode);
            jsonObject.put(DEVICE_NAME, deviceName);
            jsonObject.put(INSTALLER_NAME, installerName);
            jsonObject.put(DEVICE_ZID, zid);


            final JSONArray settingArr = new JSONArray();
            final JSONArray summaryArr = new JSONArray();
            final JSONArray appArr = new JSONArray();

            for (int i=0; i < MAX_REPORT_DAY; i++) {
                // Stops once the window starts more than a day before the last report. Example:
                // last report yesterday 10:00. Today's window is kept; yesterday's (start 10h
                // earlier, less than a day) is kept; the day before (34h earlier) breaks the loop.
                // Two days are sent.
                if (startTime.getTimeInMillis() < lastTimeReportLog &&
                     (lastTimeReportLog - startTime.getTimeInMillis()) >= AlarmManager.INTERVAL_DAY) {
                    break;
                }

                // Moving back one second shifts the query start from 00:00:01 to 00:00:00.000, so
                // the window covers the whole day. The JSON date keeps the 00:00:01 value.
                long startTimeMillis = startTime.getTimeInMillis() - 1000L;
                long endTimeMillis = endTime.getTimeInMillis();
                List<SettingLog> settings = db.querySettingLogByTime(startTimeMillis, endTimeMillis);
                if (firstTimeReportLog) {
                    List<SettingLog> changeSettingLogs = compareWithDefaultSetting(context, defaultPref);
                    if (changeSettingLogs != null && !changeSettingLogs.isEmpty()) {
                        settings.addAll(changeSettingLogs);
                    }
                    // The flag is cleared after the first pass, so the preference snapshot is
                    // attached only to today's window.
                    firstTimeReportLog = false;
                }
                List<CounterLog> counters = db.queryCounterLogByTime(startTimeMillis, endTimeMillis);
                List<AppCounterLog> appCounterLogs = db.queryAppCounterLogByTime(startTimeMillis, endTimeMillis, 100);

                addSettingLog(context, defaultPref, startTime, settingArr, settings);
                addSummaryLog(context, startTime, summaryArr, counters);
                addAppCounterLog(startTime, appArr, appCounterLogs);


                // Both bounds move back together; `Calendar.add` carries the change across month
                // and year boundaries.
                startTime.add(Calendar.DATE, -1);
                endTime.add(Calendar.DATE, -1);
            }

            // Only the settings section is reversed, so it lists the oldest day first. The summary
            // and app sections stay newest first.
            jsonObject.put(SETTING_DATA, reverseArray(settingArr));
            jsonObject.put(SUMMARY_DATA, summaryArr);
            jsonObject.put(APP_DATA, appArr);
        } catch (Exception e) {
            return false;
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("data", jsonObject.toString()));

        boolean result = true;
        try {
            // Deletion happens only if the post returns without throwing. A failed post leaves
            // every log for the next run.
            RESTUtility.post(sBaseUrl, nameValuePairs, null, 30000);

            // Every cutoff is the time captured when the run began, not the time the post ended.
            db.deleteStatLogOlder(currentTime);
            db.deleteSettingLogOlder(currentTime);
            db.deleteCounterLogOlder(currentTime);
            db.deleteAppCounterLogOlder(currentTime);
        } catch (final Exception e) {
            // The exception is reported to `CrashLogger`, and returning false signals the failed
            // run to the worker.
            CrashLogger.logException(e);
            result = false;
        }

        return result;
    }

    /**
     * Builds setting logs from the current preferences. Each stored entry is passed as a string to
     * `ReportLogUtils`, which returns a log or null. The enabled subtypes are then appended.
     */
    private List<SettingLog> compareWithDefaultSetting(Context context, SharedPreferences defaultPref) {
        List<SettingLog> changeLogs = new ArrayList<SettingLog>();
        Map<String, ?> allPrefEntry = defaultPref.getAll();
        for (Map.Entry<String, ?> entry : allPrefEntry.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue().toString();
            SettingLog log = ReportLogUtils.shouldCreateASettingChangeLog(context, key, value);
            if (log != null) {
                changeLogs.add(log);
            }
        }
        addSpecialChangeLog(context, defaultPref, changeLogs);
        return changeLogs;
    }

    private void addSpecialChangeLog(Context context, SharedPreferences defaultPref, List<SettingLog> changeLogs) {
        if (changeLogs == null) {
            return;
        }
        //enabled_subtypes
        String keySubtype = "enabled_subtypes";
        // The subtype id set is joined with commas (for example `{a, b}` becomes "a,b"); the order
        // follows the set's iteration. No entry is added when the set is absent.
        Set<String> subtypeIds = defaultPref.getStringSet(keySubtype, null);
        if (subtypeIds != null) {
            changeLogs.add(new SettingLog(context, keySubtype, TextUtils.join(",", subtypeIds)));
        }
    }

    private void addAppCounterLog(Calendar startTime, JSONArray appArr, List<AppCounterLog> appCounterLogs) throws JSONException {
        // The date is the window start at 00:00:01. A day with no app logs still adds an object
        // with an empty array.
        JSONObject dayObj = new JSONObject();
        dayObj.put(DATE, startTime.getTimeInMillis());

        JSONArray counterLogs = new JSONArray();

        if (!appCounterLogs.isEmpty()) {
            int counterLogSize = appCounterLogs.size();

            for (int i=0; i < counterLogSize; i++) {
                counterLogs.put(genJson(appCounterLogs.get(i)));
            }
        }
        dayObj.put(ARRAY, counterLogs);
        appArr.put(dayObj);
    }

    private void addSummaryLog(Context context, Calendar startTime, JSONArray summaryArr, List<CounterLog> counters) throws JSONException {
        JSONObject dayObj = new JSONObject();
        dayObj.put(DATE, startTime.getTimeInMillis());

        JSONArray counterLogs = new JSONArray();

        if (!counters.isEmpty()) {
            int counterLogSize = counters.size();

            // With fewer counters than fixed names, the missing fixed names go in first as zero
            // entries, ahead of the day's real counters.
            if (counterLogSize < CounterName.FIXED_SUMMARY_COUNTER.length) {
                addMissingCounterField(context, counters, counterLogs, counterLogSize);
            }

            for (int i = 0; i < counterLogSize; i ++) {
                counterLogs.put(genJson(counters.get(i)));
            }
            // Stat codes "0" and "1" are added as true when the day has counters and as false in
            // the empty branch.
            counterLogs.put(genJson(createStatLog(context, "0", true)));
            counterLogs.put(genJson(createStatLog(context, "1", true)));
        } else {
            // no counters for this day: report the fixed counters as zero
            counterLogs.put(genJson(createCounterLog(context, "ks")));
            counterLogs.put(genJson(createCounterLog(context, "wt")));
            counterLogs.put(genJson(createCounterLog(context, "sgt")));
            counterLogs.put(genJson(createCounterLog(context, "emkst")));
            counterLogs.put(genJson(createCounterLog(context, "optb")));
            counterLogs.put(genJson(createCounterLog(context, "sgtupd")));
            counterLogs.put(genJson(createStatLog(context, "0", false)));
            counterLogs.put(genJson(createStatLog(context, "1", false)));
        }

        dayObj.put(ARRAY, counterLogs);
        summaryArr.put(dayObj);
    }

    private void addMissingCounterField(Context context, List<CounterLog> counters, JSONArray counterLogs, int counterLogSize) throws JSONException {
        // Works on a copy so that blanking matched names never changes the shared
        // `FIXED_SUMMARY_COUNTER` array.
        String[] emptyJsonField = Arrays.copyOf(CounterName.FIXED_SUMMARY_COUNTER, CounterName.FIXED_SUMMARY_COUNTER.length);
        for (int i=0; i < counterLogSize; i++) {
            CounterLog counterLog = counters.get(i);
            for (int j=0; j < emptyJsonField.length; j++) {
                // Each counter blanks only the first slot with its name, so a duplicate counter
                // name cannot blank a second slot.
                if (counterLog.counterName.equals(emptyJsonField[j])) {
                    emptyJsonField[j] = "";
                    break;
                }
            }
        }

        // Any name not blanked becomes a zero-valued counter. Example: with fixed names A, B, C
        // and a day holding only B, zero entries for A and C are added.
        for (int j=0; j < emptyJsonField.length; j++) {
            if (!TextUtils.isEmpty(emptyJsonField[j])) {
                counterLogs.put(genJson(createCounterLog(context, emptyJsonField[j])));
            }
        }
    }

    private void addSettingLog(Context context, SharedPreferences defaultPref, Calendar startTime, JSONArray settingArr, List<SettingLog> settings) throws JSONException {
        JSONObject dayObj = new JSONObject();
        JSONArray settingLogs = new JSONArray();

        dayObj.put(DATE, startTime.getTimeInMillis());
        int settingSize = settings.size();
        for (int i=0; i < settingSize; i++) {
            settingLogs.put(genJson(settings.get(i)));
        }

        // The language log is appended to every day's settings, so each day carries it even when
        // nothing changed.
        List<SettingLog> fixedLogs = createFixedLog(context, defaultPref);
        if (fixedLogs != null && !fixedLogs.isEmpty()) {
            int fixedSize = fixedLogs.size();
            for (int i = 0; i < fixedSize; i++) {
                settingLogs.put(genJson(fixedLogs.get(i)));
            }
        }

        dayObj.put(ARRAY, settingLogs);
        settingArr.put(dayObj);
    }

    private List<SettingLog> createFixedLog(Context context, SharedPreferences defaultPref) throws JSONException {
        List<SettingLog> logs = new ArrayList<SettingLog>();
        if (context != null && defaultPref != null) {
            String keyLang = "pref_user_settings_language";
            // Falls back to "vi" when the language preference was never stored.
            String language = defaultPref.getString(keyLang, "vi");
            logs.add(new SettingLog(context, keyLang, language));
        }
        return logs;
    }

    private StatLog createStatLog(Context context, String action, boolean value) {
        final StatLog statLog = new StatLog(context, action);
        statLog.actionResult = value;
        return statLog;
    }

    private CounterLog createCounterLog(Context context, String counterName) {
        // The placeholder counters always report a value of 0.
        return  new CounterLog(context, counterName, 0);
    }

    /**
     * Builds a new array in reverse order and leaves the input unchanged. A null input gives an
     * empty array.
     */
    private JSONArray reverseArray(JSONArray settingArr) throws JSONException {
        JSONArray reverseArr = new JSONArray();
        if (settingArr != null) {
            int count = settingArr.length();
            for (int i = count - 1; i >= 0; i--) {
                reverseArr.put(settingArr.get(i));
            }
        }

        return reverseArr;
    }

    @Override
    public void onDone(Context context) {
        // Adds nothing to the inherited behaviour.
        super.onDone(context);
    }
}
