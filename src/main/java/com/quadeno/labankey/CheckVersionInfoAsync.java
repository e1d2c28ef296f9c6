/*
 * Downloads a JSON version descriptor off the main thread and then decides on the main thread
 * whether to open UpdateDialogActivity. doInBackground fetches the text, parses it with
 * readVersionInfo and records the check time, but only when the download returned text.
 * onPostExecute shows the replace message when the descriptor names another package. Otherwise it
 * shows the update message when the descriptor's version code is above the installed one, at most
 * once per RemindDays days, tracked by a stored timestamp.
 */
package com.quadeno.labankey;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Build;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckVersionInfoAsync extends AsyncTask<Void, Void, CheckVersionInfoAsync.VersionInfo> {


    /**
     * Holds the time of the last download that returned text; it is written even when parsing that
     * text then fails.
     */
    public static final String LAST_TIME_CHECK_VERSION = "last_time_check_version";
    private static final String VERSION_INFO_FILE_NAME_ADS_VERSION = "sticker-version.info";
    private static final String VERSION_INFO_FILE_NAME = "sticker-version.info";
    private static final String versionInfoUrl = "https://files.example/";

    private static final String LAST_TIME_SHOW_DIALOG_UPDATE = "last_time_show_dialog_update";
    /**
     * 24 × 60 × 60 × 1000 milliseconds.
     */
    private static final int DAY_IN_MILLISECONDS = 86400000;
    Context mContext;
    SharedPreferences mPrefs;

    public CheckVersionInfoAsync(Context context, SharedPreferences mPrefs) {
        mContext = context;
        this.mPrefs = mPrefs;
    }

    @Override
    protected VersionInfo doInBackground(Void... params) {
        VersionInfo versionInfo = null;
        String stickerUrl;
        // Both constants name the same file, so either branch requests the same URL.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            stickerUrl = versionInfoUrl+VERSION_INFO_FILE_NAME_ADS_VERSION;
        } else {
            stickerUrl = versionInfoUrl+VERSION_INFO_FILE_NAME;
        }
        String input = LabanKeyUtils.readStringFromUrl(stickerUrl);
        // An empty or null reply leaves the result null and the stored check time unchanged, so
        // onPostExecute does nothing.
        if(!TextUtils.isEmpty(input)) {
            versionInfo = readVersionInfo(input);
            SharedPreferences.Editor ed = mPrefs.edit();
            long lastTimeCheckVersion = System.currentTimeMillis();
            ed.putLong(LAST_TIME_CHECK_VERSION, lastTimeCheckVersion);
            // commit writes synchronously, which is acceptable here because doInBackground runs on
            // a worker thread.
            ed.commit();
        }

        return versionInfo;
    }

    @Override
    protected void onPostExecute(VersionInfo info) {
        super.onPostExecute(info);

        if (info != null) {
            // A different AppId means the descriptor points to another package; that prompt is
            // shown on every successful check, with no remind interval.
            if (!info.appId.equals(mContext.getPackageName())) {
                showUpdateDialog(info.appId, info.replaceMsg);
            } else {
                // Check current version  to show Update Dialog

                PackageInfo pInfo;
                try {
                    pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                    int currentVersionCode = pInfo.versionCode;

                    if (info.versionCode > currentVersionCode) {
                        long currentTime = System.currentTimeMillis();
                        // Defaulting to the current time makes the difference 0 when no dialog has
                        // been shown before, so the first newer version prompts immediately.
                        long latestTime = mPrefs.getLong(LAST_TIME_SHOW_DIALOG_UPDATE, currentTime);
                        long sinceLastFromLastTime = currentTime - latestTime;
                        // Example: RemindDays 3 gives 259,200,000 ms, so the dialog returns only
                        // once three days have passed since it was last shown; the long cast keeps
                        // large day counts from overflowing int.
                        if (sinceLastFromLastTime == 0 || sinceLastFromLastTime >= ((long) info.remindDays) * DAY_IN_MILLISECONDS) {
                            SharedPreferences.Editor ed = mPrefs.edit();
                            ed.putLong(LAST_TIME_SHOW_DIALOG_UPDATE, currentTime);
                            ed.commit();
                            showUpdateDialog(info.appId, info.updateMsg);
                        }
                    }

                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void showUpdateDialog(String packageName, String message) {
        Intent updateDialogIntent = new Intent(mContext, UpdateDialogActivity.class);
        updateDialogIntent.putExtra("packageName", packageName);
        updateDialogIntent.putExtra("message", message);
        updateDialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        mContext.startActivity(updateDialogIntent);
    }

    /**
     * All six keys are required, because any missing key or wrong type throws JSONException and
     * the whole result becomes null.
     */
    public VersionInfo readVersionInfo(String input) {
        VersionInfo info = null;
        try {
            JSONObject verObj = new JSONObject(input);
            info = new VersionInfo();
            info.appId = verObj.getString("AppId");
            info.versionCode = verObj.getInt("VersionCode");
            info.versionName = verObj.getString("VersionName");
            info.remindDays = verObj.getInt("RemindDays");
            info.updateMsg = verObj.getString("UpdateMsg");
            info.replaceMsg = verObj.getString("ReplaceMsg");
        } catch (JSONException e) {
            e.printStackTrace();
            info = null;
        }
        return info;
    }

    /**
     * Non-static inner class, so each instance keeps a reference to the task that created it; it
     * is plain data filled by readVersionInfo.
     */
    public class VersionInfo {
        public String appId;
        public int versionCode;
        public String versionName;
        public int remindDays;
        public String updateMsg;
        public String replaceMsg;
    }

}
