/*
 * Every six hours on Wi-Fi, sends every stored StatLog as a JSON array in form field "data" to
 * sBaseUrl. Each element carries version, action, time and result plus device identifiers. On
 * success, rows older than the last listed log's time are deleted. This endpoint and its
 * assertSetup are separate from LBKeyLogPusher's.
 */
package com.quadeno.laban.gif.actionloglib.pusher;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.laban.gif.actionloglib.ConditionalWorker;
import com.quadeno.laban.gif.actionloglib.LogDb;
import com.quadeno.laban.gif.actionloglib.LoggerUtils;
import com.quadeno.laban.gif.actionloglib.NetworkUtils;
import com.quadeno.laban.gif.actionloglib.RESTUtility;
import com.quadeno.laban.gif.actionloglib.stat.StatLog;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatLogPusher extends ConditionalWorker.TimeConditionalWorker {

    private static final String VERSION_NAME = "version_name";
    private static final String VERSION_CODE = "version_code";
    private static final String ACTION = "action";
    private static final String TIME = "time";
    private static final String ACTION_RESULT = "action_result";
    private static final String UID = "uid";
    private static final String UNIQUE_ID = "unique_id";
    private static final String DEVICE_ZID = "zid";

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

    private static JSONObject genJson(StatLog log) throws JSONException {
        JSONObject o = new JSONObject();
        o.put(VERSION_NAME, log.versionName);
        o.put(VERSION_CODE, log.versionCode);
        o.put(ACTION, log.action);
        o.put(TIME, log.time);
        // Sent as a JSON boolean, whereas LBKeyLogPusher sends "1" or "0".
        o.put(ACTION_RESULT, log.actionResult);
        return o;
    }

    @Override
    protected long getFrequency() {
        // 6 h in milliseconds, that is 21,600,000.
        return 6 * 3600 * 1000L;
    }

    @Override
    protected String getLastRunPrefKey() {
        return "LAST_TIME_PUSH_STAT_LOG";
    }

    @Override
    public boolean run(Context context) {
        LogDb db = LogDb.getInstance(context);
        List<StatLog> logs = db.queryAllStatLog();
        // Nothing to send counts as success, so the worker treats the run as done.
        if (logs.isEmpty()) {
            return true;
        }
        // The cutoff is the time of the list's last element, in whatever order queryAllStatLog
        // returns the rows.
        long time = logs.get(logs.size() - 1).time;

        final String uid = LoggerUtils.getDeviceIMEI(context);
        final String uiid = LoggerUtils.getZaloSDKID();
        JSONArray rootContent = new JSONArray();
        try {
            for (int i = 0; i < logs.size(); i++) {
                StatLog log = logs.get(i);
                JSONObject json = genJson(log);
                json.put(UID, uid);
                json.put(UNIQUE_ID, Installation.id(context));
                json.put(DEVICE_ZID, uiid);
                rootContent.put(json);
            }
        } catch (JSONException e){
            return false;
        }
        List<NameValuePair> pairs = new ArrayList<NameValuePair>(1);
        pairs.add(new BasicNameValuePair("data", rootContent.toString()));
        try {
            RESTUtility.post(sBaseUrl, pairs, null, 30000);
            // On success, delete the reported logs
            db.deleteStatLogOlder(time);
            return true;
        } catch (Exception e) {
            // A failed post only prints the trace; the rows stay for the next eligible run.
            e.printStackTrace();
        }
        return false;
    }
}
