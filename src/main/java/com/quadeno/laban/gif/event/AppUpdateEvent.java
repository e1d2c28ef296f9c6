/*
 * Decides whether to prompt an app update, using server JSON that StickerAPI parses into an
 * instance of this class. checkUpdate first tries a network fetch, allowed at most once per 12
 * hours. When no fetch starts, it falls back to the JSON cached in preferences, which is re-read
 * at most once per 30 minutes. Either path calls the callback only if shouldShow passes, and
 * shouldShow stores the show time, so every true result restarts its own reminder interval.
 */
package com.quadeno.laban.gif.event;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.labankey.UpdateDialogActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class AppUpdateEvent {

    /**
     * Preference key for the raw JSON of the last successful fetch; an empty string means that
     * fetch returned null.
     */
    private static final String ONGOING_NOTIFICATION = "UPDATE_NOTIFICATION";
    private static final String LAST_TIME_SHOW_DIALOG_UPDATE = "last_time_show_dialog_update";
    /**
     * Preference key for when a fetch last succeeded; sLastTimeFetchData mirrors it in memory once
     * a success happens in this process.
     */
    private static final String KEY_LAST_TIME_CHECK = "LAST_TIME_CHECK_UPDATE";
    private static final long sTimeToFetchData = DateUtils.HOUR_IN_MILLIS * 12;
    private static final long sTimeToReadData = DateUtils.MINUTE_IN_MILLIS * 30;
    private static AppUpdateEvent sOngoingNotification = null;
    /**
     * -1 means no success yet in this process, so tryFetchData reads the stored preference
     * instead.
     */
    private static long sLastTimeFetchData = -1;
    private static long sLastTimeReadData = -1;

    /**
     * With these defaults the non-forced version test in shouldShow fails, since it needs 8 <
     * currentVersion.
     */
    public int currentVersion = 8;
    public int minVersion = 0;
    public int maxVersion = Integer.MAX_VALUE;
    public String currentPkgName;
    public boolean forceUpdate;
    public int remindDays;
    public String message;

    /**
     * When tryFetchData starts a fetch, any callback comes later from its onSuccess and the cache
     * is not consulted, so one call never reports twice.
     */
    public static void checkUpdate(Context context, OnUpdatedCallback callback) {
        boolean updated = tryFetchData(context, callback);
        if (!updated) {// no fetch started, fall back to the cached result
            AppUpdateEvent appUpdateEvent = getCurrent(context);
            if (appUpdateEvent != null && appUpdateEvent.shouldShow(context)) {
                callback.onUpdated(appUpdateEvent);
            }
        }
    }

    /**
     * Returns true only when a background fetch was started. With nothing stored, the default -1
     * makes the gap exceed 12 hours, so the first call fetches. Only onSuccess records the time,
     * so every call made before it runs starts another fetch.
     */
    public static boolean tryFetchData(final Context context, final OnUpdatedCallback callback) {
        boolean fetched = false;
        long lastTimeCheckUpdate = sLastTimeFetchData == -1 ? PrefUtils.getLongPreference(context, KEY_LAST_TIME_CHECK, -1) : sLastTimeFetchData;
        // fetch at most once per sTimeToFetchData
        boolean isAllowed = System.currentTimeMillis() - lastTimeCheckUpdate > sTimeToFetchData;
        if (isAllowed) {
            new StatedAsyncTask<Void, Void, JSONObject>() {

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // Overwrites the cache even for a null response, so getCurrent's next read
                    // from preferences never returns an older payload.
                    PrefUtils.setStringPreference(context, ONGOING_NOTIFICATION, jsonObject != null ? jsonObject.toString() : "");
                    PrefUtils.setLongPreference(context, KEY_LAST_TIME_CHECK, sLastTimeFetchData = System.currentTimeMillis());
                    if (jsonObject != null) {
                        try {
                            AppUpdateEvent checkUpdateEvent = StickerAPI.parseCheckUpdateResult(jsonObject);
                            if (checkUpdateEvent.shouldShow(context)) {
                                callback.onUpdated(checkUpdateEvent);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                // Stores no fetch time, so the next call is allowed to try again.
                @Override
                public void onFailed(Throwable e) {

                }

                @Override
                protected JSONObject doInBackground(Void... params) {
                    JSONObject jsonObject = null;
                    try {
                        jsonObject = StickerAPI.getUpdate(context);
                    } catch (Exception e) {
                        fail(e);
                    }
                    return jsonObject;
                }

            }.execute();
            fetched = true;
        }

        return fetched;
    }

    // reads the cached update info, at most once per sTimeToReadData
    private static AppUpdateEvent getCurrent(final Context context) {
        // Within 30 minutes of a read, the previous sOngoingNotification is returned even if a
        // fetch has since stored new JSON.
        if (System.currentTimeMillis() - sLastTimeReadData > sTimeToReadData) {
            sLastTimeReadData = System.currentTimeMillis();
            String jStr = PrefUtils.getStringPreference(context, ONGOING_NOTIFICATION, "");
            if (!TextUtils.isEmpty(jStr)) {
                try {
                    JSONObject checkUpdateObj = new JSONObject(jStr);
                    sOngoingNotification = StickerAPI.parseCheckUpdateResult(checkUpdateObj);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            } else {
                sOngoingNotification = null;
            }

            sLastTimeReadData = System.currentTimeMillis();
        }

        return sOngoingNotification;
    }

    /**
     * With no stored show time the default is now, so dif is 0 and the check passes. Example for
     * the first branch: currentVersion 9, remindDays 3, last shown 2 days ago gives 2 days < 3
     * days, so false; at 3 days it turns true.
     */
    public boolean shouldShow(Context context) {
        boolean shouldShow = false;
        int currentVersionTmp = 8;
        String myPkg = context.getPackageName();
        long now = System.currentTimeMillis();
        long lastTime = PrefUtils.getLongPreference(context, LAST_TIME_SHOW_DIALOG_UPDATE, now);
        long dif = now - lastTime;
        // Forced updates, or events for another package, skip the version test and show at most
        // hourly; an empty package name counts as this app.
        if (!forceUpdate && (TextUtils.isEmpty(currentPkgName) || TextUtils.equals(currentPkgName, myPkg))) {
            if (currentVersionTmp >= minVersion && currentVersionTmp <= maxVersion && currentVersionTmp < currentVersion
                    && (dif == 0 || dif >= remindDays * DateUtils.DAY_IN_MILLIS)) {
                shouldShow = true;
                PrefUtils.setLongPreference(context, LAST_TIME_SHOW_DIALOG_UPDATE, now);
            }
        } else {
            if (dif == 0 || dif >= DateUtils.HOUR_IN_MILLIS) {
                shouldShow = true;
                PrefUtils.setLongPreference(context, LAST_TIME_SHOW_DIALOG_UPDATE, now);
            }
        }

        return shouldShow;
    }

    /**
     * FLAG_ACTIVITY_NEW_TASK is required when the context is not an Activity, such as a service.
     */
    public void showUpdateDialog(Context context) {
        Intent i = new Intent(context, UpdateDialogActivity.class);
        i.putExtra("packageName", currentPkgName);
        i.putExtra("message", message);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(i);
    }

    /**
     * Receives only events that already passed shouldShow.
     */
    public interface OnUpdatedCallback {
        void onUpdated(AppUpdateEvent checkUpdateEvent);
    }
}
