/*
 * A daily worker that runs on Wi-Fi and builds one JSON payload of device identifiers plus per-day
 * data. Starting from today and going back at most MAX_REPORT_DAY days, it adds a "summary" entry
 * of counter values and an "app" entry of per-package counts for each day. It posts the payload as
 * form field "data" to sBaseUrl. On success it deletes stat, setting, counter and app-counter rows
 * older than the run's start time. Scheduling comes from TimeConditionalWorker through
 * getFrequency and getLastRunPrefKey. Returning false on a build or post failure leaves the rows
 * for a later run.
 */
package com.quadeno.laban.gif.actionloglib.pusher;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.laban.gif.actionloglib.ConditionalWorker;
import com.quadeno.laban.gif.actionloglib.LogDb;
import com.quadeno.laban.gif.actionloglib.LoggerUtils;
import com.quadeno.laban.gif.actionloglib.NetworkUtils;
import com.quadeno.laban.gif.actionloglib.RESTUtility;
import com.quadeno.laban.gif.actionloglib.app.AppCounterLog;
import com.quadeno.laban.gif.actionloglib.app.AppCounterLogger;
import com.quadeno.laban.gif.actionloglib.counter.CounterLog;
import com.quadeno.laban.gif.actionloglib.counter.CounterName;
import com.quadeno.laban.gif.actionloglib.stat.StatLog;
import com.quadeno.labankey.CrashLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LBKeyLogPusher extends ConditionalWorker.TimeConditionalWorker {
    private static final String CODE_NAME = "code";
    private static final String CODE_VALUE = "value";
    private static final String TIME_RANGE = "range";
    private static final String DEVICE_ID = "deviceId";
    private static final String UNIQUE_ID = "unique_id";
    private static final String VERSION_CODE = "version_code";
    private static final String DEVICE_NAME = "device_name";
    private static final String INSTALLER_NAME = "installer_name";
    private static final String DEVICE_ZID = "zid";
    private static final String SUMMARY_DATA = "summary";
    private static final String DATE = "date";
    private static final String ARRAY = "array";
    private static final String APP_DATA = "app";

    /**
     * Caps the report at today plus the four days before it.
     */
    public static final int MAX_REPORT_DAY = 5;

    public static final String PREF_LAST_RUN_TIME = "pref_keyboard_info_time";

    /**
     * Written by CounterLogger and AppCounterLogger.setEndPoint; assertSetup is the guard that
     * every logging call runs first.
     */
    public static String sBaseUrl;

    public static void assertSetup() {
        if (TextUtils.isEmpty(sBaseUrl)) {
            throw new IllegalStateException("Must set the endpoint url!");
        }
    }

    @Override
    public boolean shouldRun(Context context){
        return super.shouldRun(context)
                && NetworkUtils.isWifiConnected(context);
    }

    /**
     * Sends actionResult as the string "1" or "0". Here it only encodes the two synthetic "0" and
     * "1" entries that addSummaryLog appends.
     */
    private static JSONObject genJson(StatLog log) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(CODE_NAME, log.action);
        o.put(CODE_VALUE, log.actionResult ? "1" : "0");
        return o;
    }

    /**
     * The count is sent as a string, for example 12 becomes "12".
     */
    private static JSONObject genJson(CounterLog log) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(CODE_NAME, log.counterName);
        o.put(CODE_VALUE, "" + log.countValue);
        return o;
    }

    /**
     * Unlike the counter form, the value is a JSON number, and the five hour buckets go in
     * "range".
     */
    private static JSONObject genJson(AppCounterLog log) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(CODE_NAME, log.appCounterPackageName);
        o.put(CODE_VALUE, log.countValue);
        o.put(TIME_RANGE, log.genRangeTime());
        return o;
    }

    @Override
    protected long getFrequency(){
        // 24 h in milliseconds, that is 86,400,000.
        return 24 * 3600 * 1000L;
    }

    @Override
    protected String getLastRunPrefKey() {
        return PREF_LAST_RUN_TIME;
    }

    @Override
    public boolean run(Context context) {
        LogDb db = LogDb.getInstance(context);
        long now = System.currentTimeMillis();
        Calendar fromCal = Calendar.getInstance();
        Calendar toCal = Calendar.getInstance();
        fromCal.setTimeInMillis(now);
        // The window is today from 00:00:00.000 to 23:59:59.999 local time. Both calendars step
        // back one day per loop pass.
        fromCal.set(Calendar.HOUR_OF_DAY, 0);
        fromCal.set(Calendar.MINUTE, 0);
        fromCal.set(Calendar.SECOND, 1);
        fromCal.set(Calendar.MILLISECOND, 0);
        toCal.setTimeInMillis(now);
        toCal.set(Calendar.HOUR_OF_DAY, 23);
        toCal.set(Calendar.MINUTE, 59);
        toCal.set(Calendar.SECOND, 59);
        toCal.set(Calendar.MILLISECOND, 999);

        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        // A value of 0 means no report has been stored yet. In that case the earliest setting or
        // counter row time is used. If that minimum is 0, today's start is used, which limits the
        // loop to today.
        long lastTimeReport = pref.getLong(getLastRunPrefKey(), 0);
        if(lastTimeReport == 0) {
            long first = Math.min(db.queryMinTimeLogSetting(), db.queryMinTimeLogCounter());
            if(first == 0){
                first = fromCal.getTimeInMillis();
            }
            lastTimeReport = first;
        }

        JSONObject rootDataObj = new JSONObject();
        final String uid = LoggerUtils.getDeviceIMEI(context);
        final String uiid = LoggerUtils.getZaloSDKID();
        final int versionCode = LoggerUtils.getVersionCode(context, "com.quadeno.laban.gif");
        final String deviceName = LabanKeyUtils.getDeviceName();
        final String installerName = LoggerUtils.getInstallerPackagename(context);

        try {
            rootDataObj.put(DEVICE_ID, uid);
            rootDataObj.put(UNIQUE_ID, Installation.id(context));
            rootDataObj.put(VERSION_CODE, versionCode);
            rootDataObj.put(DEVICE_NAME, deviceName);
            rootDataObj.put(INSTALLER_NAME, installerName);
            rootDataObj.put(DEVICE_ZID, uiid);

            JSONArray summary = new JSONArray();
            JSONArray appDataArray = new JSONArray();
            // Walk back day by day, at most MAX_REPORT_DAY days, stopping once past the last report
            for (int day = 0; day < MAX_REPORT_DAY; day++) {
                // Stops once a day's start lies at least a full day before the last report.
                // Example: with the last report at 10:00 yesterday, yesterday's start is about 10
                // h earlier and is still sent. Two days ago is about 34 h earlier, so the loop
                // breaks there.
                if(fromCal.getTimeInMillis() < lastTimeReport && lastTimeReport - fromCal.getTimeInMillis() >= 3600 * 24 * 1000L){
                    break;
                }
                // fromCal sits at second 1, so subtracting 1000 ms starts the query at
                // 00:00:00.000 of that day.
                final long from = fromCal.getTimeInMillis() - 1000L;
                final long to = toCal.getTimeInMillis();
                final List<CounterLog> counterLogList = db.queryCounterLogByTime(from, to);
                // Each day gets one summary object and one app object, even when both queries
                // return nothing.
                final List<AppCounterLog> appCounterLogList = db.queryAppCounterLogByTime(from, to, AppCounterLogger.MAX_APP_REPORT_EACH_DAY);
                addSummaryLog(context, fromCal, summary, counterLogList);
                addAppCounterLog(fromCal, appDataArray, appCounterLogList);

                // DAY_OF_MONTH arithmetic rolls across month and year boundaries, and both
                // calendars move together.
                fromCal.add(Calendar.DAY_OF_MONTH, -1);
                toCal.add(Calendar.DAY_OF_MONTH, -1);
            }

            rootDataObj.put(SUMMARY_DATA, summary);
            rootDataObj.put(APP_DATA, appDataArray);
        } catch (Exception e) {
            return false;
        }

        final List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
        pairs.add(new BasicNameValuePair("data", rootDataObj.toString()));

        try {
            // Any exception from the post skips the deletions, so the same rows are sent again on
            // the next run.
            RESTUtility.post(sBaseUrl, pairs, null, 30000);
            // On success, delete the reported logs
            db.deleteStatLogOlder(now);
            db.deleteSettingLogOlder(now);
            db.deleteCounterLogOlder(now);
            db.deleteAppCounterLogOlder(now);

            return true;
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return false;
    }

    /**
     * Appends {date: day start millis, array: [...]}; the array is empty when the day has no app
     * rows.
     */
    private void addAppCounterLog(Calendar fromCal, JSONArray appDataArray, List<AppCounterLog> appCounterLogList) throws JSONException {
        JSONObject appCounterToday = new JSONObject();

        appCounterToday.put(DATE, fromCal.getTimeInMillis());
        JSONArray arrayCounterToday = new JSONArray();

        if (!appCounterLogList.isEmpty()) {
            int counterLogSize = appCounterLogList.size();

            for (int j = 0; j < counterLogSize; j++) {
                arrayCounterToday.put(genJson(appCounterLogList.get(j)));
            }

        }
        appCounterToday.put(ARRAY, arrayCounterToday);
        appDataArray.put(appCounterToday);
    }

    /**
     * For a day with rows, this writes zero-valued padding for missing fixed names first, then the
     * real rows, then stat entries "0" and "1" with value "1". For an empty day it writes four
     * zero counters and the two stat entries with value "0".
     */
    private void addSummaryLog(Context context, Calendar fromCal, JSONArray summary, List<CounterLog> counterLogList) throws JSONException {
        JSONObject summaryToday = new JSONObject();

        summaryToday.put(DATE, fromCal.getTimeInMillis());
        JSONArray arrayToday = new JSONArray();

        if (!counterLogList.isEmpty()) {
            int counterLogSize = counterLogList.size();
            if (counterLogSize < CounterName.FIXED_SUMMARY_COUNTER.length) {
                addMissingCounterField(context, counterLogList, arrayToday, counterLogSize);
            }

            for (int j = 0; j < counterLogSize; j++) {
                arrayToday.put(genJson(counterLogList.get(j)));
            }
            arrayToday.put(genJson(createStatLog(context, "0", true)));
            arrayToday.put(genJson(createStatLog(context, "1", true)));

        } else {
            arrayToday.put(genJson(createCounterLog(context, CounterName.KEY_STROKE_COUNTER_NAME)));
            arrayToday.put(genJson(createCounterLog(context, CounterName.WORD_TYPED_COUNTER_NAME)));
            arrayToday.put(genJson(createCounterLog(context, CounterName.SUGGESTION_TOUCH_COUNTER_NAME)));
            arrayToday.put(genJson(createCounterLog(context, CounterName.SUGGESTION_UPDATE)));
            arrayToday.put(genJson(createStatLog(context, "0", false)));
            arrayToday.put(genJson(createStatLog(context, "1", false)));
        }

        summaryToday.put(ARRAY, arrayToday);

        summary.put(summaryToday);

    }

    /**
     * Works on a copy of the fixed names and blanks each one a row matches, then emits a zero
     * counter for each name left. For example, rows for "ks" and "wt" only yield 27 zero entries.
     * Duplicate rows and names outside the list blank nothing extra.
     */
    private void addMissingCounterField(Context context, List<CounterLog> counterLogList, JSONArray arrayToday, int counterLogSize) throws JSONException {
        String[] emptyJsonField = Arrays.copyOf(CounterName.FIXED_SUMMARY_COUNTER, CounterName.FIXED_SUMMARY_COUNTER.length);
        for (int i = 0; i < counterLogSize; i++) {
            CounterLog counterLog = counterLogList.get(i);
            for (int j = 0; j < emptyJsonField.length; j++) {
                if (counterLog.counterName.equals(emptyJsonField[j])) {
                    emptyJsonField[j] = "";
                    break;
                }
            }
        }

        for (int i = 0; i < emptyJsonField.length; i++) {
            if (!TextUtils.isEmpty(emptyJsonField[i])) {
                arrayToday.put(genJson(createCounterLog(context, emptyJsonField[i])));
            }
        }
    }

    /**
     * Builds a StatLog that is never stored; it only exists to be serialised by genJson.
     */
    private StatLog createStatLog(Context context, String action, boolean actionResult) {
        StatLog log = new StatLog(context, action);
        log.actionResult = actionResult;
        return log;
    }

    private CounterLog createCounterLog(Context context, String action) {
        return new CounterLog(context, action, 0);
    }


    /**
     * Copies the elements into a new array from last to first; a null input gives an empty array.
     */
    private JSONArray reverseArray(JSONArray logArray) throws JSONException {
        JSONArray result = new JSONArray();

        if (logArray != null) {
            int logSize = logArray.length();

            for (int i = logSize - 1; i >= 0; i--) {
                result.put(logArray.get(i));
            }
        }
        return result;
    }

    @Override
    public void onDone(Context context){
        super.onDone(context);
    }
}
