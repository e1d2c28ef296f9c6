/*
 * Every six hours while on Wi-Fi, reads every stat log from `LogDb`. It turns each log into a JSON
 * object tagged with device and installation identifiers and posts them as one array. After a
 * successful post, logs up to the last entry's time are deleted. `sBaseUrl` must be set first;
 * `assertSetup` throws when it is null or empty.
 */
package com.quadeno.labankey.report.actionloglib.pusher;

import android.app.AlarmManager;
import android.content.Context;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.labankey.report.actionloglib.ConditionalWorker;
import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.RESTUtility;
import com.quadeno.labankey.report.actionloglib.stat.StatLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatLogPusher extends ConditionalWorker.TimeConditionalWorker {
    private static final String UID = "uid";
    private static final String VERSION_CODE = "version_code";
    private static final String VERSION_NAME = "version_name";
    private static final String ACTION = "action";
    private static final String TIME = "time";
    private static final String ACTION_RESULT = "action_result";
    private static final String UNIQUE_ID = "unique_id";
    private static final String DEVICE_ZID = "zid";

    /**
     * The endpoint that `run` posts to. It is static state shared by all instances.
     */
    public static String sBaseUrl;

    public static void assertSetup() {
        if (TextUtils.isEmpty(sBaseUrl)) {
            throw new IllegalStateException("Must set the endpoint url!");
        }
    }

    private static JSONObject genJson(StatLog log) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(VERSION_NAME, log.versionName);
        obj.put(VERSION_CODE, log.versionCode);
        obj.put(ACTION, log.action);
        obj.put(TIME, log.time);
        obj.put(ACTION_RESULT, log.actionResult);
        return obj;
    }

    @Override
    public boolean shouldRun(Context context) {
        return super.shouldRun(context) && NetworkUtils.isWifiConnected(context);
    }

    @Override
    protected long getFrequency() {
        // Runs are due at most every six hours, four times as often as the daily report.
        return AlarmManager.INTERVAL_HOUR * 6;
    }

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_PUSH_STAT_LOG";
    }

    @Override
    public boolean run(Context context) {
        final LogDb db = LogDb.getInstance(context);

        final List<StatLog> logs = db.queryAllStatLog();
        // An empty log table counts as success and nothing is posted.
        if (logs.isEmpty()) {
            return true;
        }

        // The deletion cutoff is the time of the last element in the query result, not the current
        // time.
        long time = logs.get(logs.size() - 1).time;

        final String deviceId = LoggerUtils.getDeviceIMEI(context);
        final String zid = LoggerUtils.getZaloSDKID();
        JSONArray arr = new JSONArray();
        try {
            for (int i = 0; i < logs.size(); i++) {
                StatLog log = logs.get(i);
                JSONObject obj = genJson(log);
                // The same three identifiers are repeated on every object rather than sent once
                // for the whole array.
                obj.put(UID, deviceId);
                obj.put(UNIQUE_ID, Installation.id(context));
                obj.put(DEVICE_ZID, zid);
                arr.put(obj);
            }
        } catch (JSONException e) {
            // A JSON failure abandons the run before any post, so every log is kept.
            return false;
        }
        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
        nameValuePairs.add(new BasicNameValuePair("data", arr.toString()));

        boolean result = true;
        try {
            RESTUtility.post(sBaseUrl, nameValuePairs, null, 30000);
            // Deletion only runs if the post returns without throwing.
            db.deleteStatLogOlder(time);
        } catch (Exception e) {
            // A failed post returns false and keeps all logs, so they are sent again on the next
            // run.
            e.printStackTrace();
            result = false;
        }

        return result;
    }
}
