/*
 * Persists ad settings and counters in one private SharedPreferences file, and offers helpers for
 * showing, forwarding and cleaning up ads. loadAdConfig copies the stored values into the AdConfig
 * singleton, falling back to defaults. saveAdConfig writes the same keys back, so the keys must
 * stay in step between the two methods. The counter and timestamp helpers each read and write a
 * single key, and increaseAdDisplayCounterOfToday also pushes the new count into AdsController.
 * The idle checker polls LatinIME.sLastTypingTime on its own thread, and the URL, package, file
 * and HTTP helpers keep no state.
 */
package com.quadeno.labankey.report.adlog;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.ads.content.model.IAppForwardAd;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.settings.ui.activity.PremiumActivity;

import java.io.File;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;

public class AdUtils {
    /**
     * Cached on first use by getPrefs and built from the application context, so the static field
     * holds no Activity or service context.
     */
    private static SharedPreferences sPrefs;
    private static final int AD_CONFIG_PREFS_MODE = Context.MODE_PRIVATE;

    private static String AD_PREFERENCE_FILE_NAME = "lbka_preferences";
    private static final String AD_CONFIG_STATUS = "_st";
    private static final String AD_CONFIG_MAX_DISPLAY_AD_PER_DAY = "_mdapd";
    private static final String AD_CONFIG_DISPLAY_INTERVAL_TIME = "_mdit";
    private static final String AD_CONFIG_DISPLAY_TIME = "_adt";
    private static final String AD_CONFIG_IDLE_TIME = "_ait";
    private static final String AD_TRIGGER_CHAR = "_tgg";
    private static final String AD_CLOSE_WHEN_TYPE = "_cltp";
    private static final String AD_CLOSE_COUNTER = "_adclcnt";
    private static final String AD_LAST_DISPLAY_TIME_PREFS_KEY = "a_last_dp";
    private static final String AD_LAST_RUN_TIME_PREFS_KEY = "a_last_run";
    private static final String AD_DISPLAY_COUNTER = "_adpcnt";
    private static final String AD_COUNTER_FOR_DAY = "_acfd";
    private static final String AD_START_INPUT_DELAY_TIME = "_asipdelay";
    private static final String AD_MIN_DISPLAY_TIME = "_amdpt";
    private static final String AD_EXPIRED_IMPRESSION_PER_DAY = "_aeimppday";
    private static final String AD_EXPIRED_AFTER_NONE_CLICK_DAY = "_aeanonclkday";
    static final String AD_CONFIG_MAX_DISPLAY_EACH_AD_PER_DAY = "_mdeapd";

    /**
     * The context argument is used only on the first call; later calls return the cached instance
     * whatever context they pass.
     */
    private static SharedPreferences getPrefs(Context context) {
        if (sPrefs == null) {
            sPrefs = context.getApplicationContext().getSharedPreferences(AD_PREFERENCE_FILE_NAME, AD_CONFIG_PREFS_MODE);
        }
        return sPrefs;
    }

    // Ad config
    // ====================================================
    public static void loadAdConfig(Context context) {
        // Each getter's default applies when the key was never saved; on a fresh install, for
        // example, ads start enabled with trigger characters and close-on-typing turned off.
        SharedPreferences prefs = getPrefs(context);
        AdConfig adConfig = AdConfig.getInstance();
        adConfig.setEnabled(prefs.getBoolean(AD_CONFIG_STATUS, true));
        adConfig.setMaxDisplayAdsPerDay(prefs.getInt(AD_CONFIG_MAX_DISPLAY_AD_PER_DAY, AdConfig.DEFAULT_MAX_DISPLAY_ADS_PER_DAY));
        adConfig.setAdsDisplayIntervalTimeMillis(prefs.getLong(AD_CONFIG_DISPLAY_INTERVAL_TIME, AdConfig.DEFAULT_ADS_DISPLAY_INTERVAL_MIN_TIME));
        adConfig.setAdsDisplayTimeMillis(prefs.getLong(AD_CONFIG_DISPLAY_TIME, AdConfig.DEFAULT_ADS_DISPLAY_TIME_MILLIS));

        adConfig.setIdleTimeMillis(prefs.getLong(AD_CONFIG_IDLE_TIME, AdConfig.DEFAULT_IDLE_TIME_MILLIS));
        adConfig.setTriggerCharCodeEnable(prefs.getBoolean(AD_TRIGGER_CHAR, false));
        adConfig.setCloseAdWhenTyping(prefs.getBoolean(AD_CLOSE_WHEN_TYPE, false));
        adConfig.setStartInputDelayTimeMillis(prefs.getLong(AD_START_INPUT_DELAY_TIME, AdConfig.DEFAULT_START_INPUT_DISPLAY_DELAY_MILLIS));
        // The expiry defaults 2 and 3 are fixed here rather than taken from AdConfig constants, so
        // changing them means editing these two lines.
        adConfig.setExpiredImpressionPerDay(prefs.getLong(AD_EXPIRED_IMPRESSION_PER_DAY, 2L));
        adConfig.setExpiredAfterNoneClickDay(prefs.getLong(AD_EXPIRED_AFTER_NONE_CLICK_DAY, 3L));
        adConfig.setMinDisplayAdTime(prefs.getLong(AD_MIN_DISPLAY_TIME, AdConfig.DEFAULT_AD_MIN_DISPLAY_TIME));

    }

    /**
     * Writes each field that loadAdConfig reads, under the same key and type; a key added to only
     * one of the two methods quietly falls back to its default on the next load.
     */
    public static void saveAdConfig(Context context) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();

        AdConfig adConfig = AdConfig.getInstance();
        editor.putBoolean(AD_CONFIG_STATUS, adConfig.isEnabled());
        editor.putInt(AD_CONFIG_MAX_DISPLAY_AD_PER_DAY, adConfig.getMaxDisplayAdsPerDay());
        editor.putLong(AD_CONFIG_DISPLAY_INTERVAL_TIME, adConfig.getAdsDisplayIntervalTimeMillis());
        editor.putLong(AD_CONFIG_DISPLAY_TIME, adConfig.getAdsDisplayTime());
        editor.putLong(AD_CONFIG_IDLE_TIME, adConfig.getIdleTimeMillis());
        editor.putBoolean(AD_TRIGGER_CHAR, adConfig.isTriggerCharCodeEnable());
        editor.putBoolean(AD_CLOSE_WHEN_TYPE, adConfig.isCloseAdWhenTyping());
        editor.putLong(AD_START_INPUT_DELAY_TIME, adConfig.getStartInputDelayTimeMillis());
        editor.putLong(AD_EXPIRED_IMPRESSION_PER_DAY, adConfig.getExpiredImpressionPerDay());
        editor.putLong(AD_EXPIRED_AFTER_NONE_CLICK_DAY, adConfig.getExpiredAfterNoneClickDay());
        editor.putLong(AD_MIN_DISPLAY_TIME, adConfig.getMinDisplayAdTime());

        // apply() updates the in-memory preferences at once and writes to disk asynchronously, so
        // a following loadAdConfig in the same process already sees the new values.
        editor.apply();
    }

    // Ad UX strategy controller
    // =========================================
    public static void increaseAdCloseCounter(Context context, int increaseValue) {
        SharedPreferences prefs = getPrefs(context);
        SharedPreferences.Editor editor = prefs.edit();
        // Reads the stored count and adds increaseValue, so 3 plus 1 stores 4; a negative
        // increaseValue lowers the count.
        editor.putInt(AD_CLOSE_COUNTER, (getAdCloseCounter(context) + increaseValue));

        editor.apply();
    }

    public static int getAdCloseCounter(Context context) {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getInt(AD_CLOSE_COUNTER, 0);
    }

    public static boolean hasToShowPremiumRequest(Context context) {
        return false;
    }

    // Ad counter
    // =============================================
    public static void saveLastTimeAdServiceRun(Context context, long lastRunTime) {
        SharedPreferences prefs = getPrefs(context);
        prefs.edit().putLong(AD_LAST_RUN_TIME_PREFS_KEY, lastRunTime).apply();
    }

    public static long getLastTimeAdServiceRun(Context context) {
        // Returns 0 if no run time has ever been saved.
        return getPrefs(context).getLong(AD_LAST_RUN_TIME_PREFS_KEY, 0);
    }


    public static void increaseAdDisplayCounterOfToday(Context context) {
        SharedPreferences prefs = getPrefs(context);
        int counter = prefs.getInt(AD_DISPLAY_COUNTER, 0);
        // Pre-increment stores and forwards the new value: a stored 4 becomes 5 both in the
        // preferences and in AdsController, keeping the in-memory count matched with the saved
        // one.
        prefs.edit().putInt(AD_DISPLAY_COUNTER, ++counter).apply();
        AdsController.getInstance().setDisplayAdsCount(counter);
    }

    public static void resetAdDisplayCounter(Context context) {
        SharedPreferences prefs = getPrefs(context);
        // Only the stored counter is zeroed; AdsController keeps its last value until the next
        // increase.
        prefs.edit().putInt(AD_DISPLAY_COUNTER, 0).apply();
    }

    public static int getAdDisplayCounter(Context context) {
        return getPrefs(context).getInt(AD_DISPLAY_COUNTER, 0);
    }

    public static void setAdCounterForNewDay(Context context) {
        // Stores the start of the current day as computed by AdLogUtils, not the current instant.
        // Comparing it with the same computation for a later time tells whether the display
        // counter still belongs to today.
        getPrefs(context).edit().putLong(AD_COUNTER_FOR_DAY, AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis())).apply();
    }

    public static long getAdCounterForDay(Context context) {
        // 0 means no day has been recorded yet.
        return getPrefs(context).getLong(AD_COUNTER_FOR_DAY, 0);
    }

    public static long getAdLastDisplayTime(Context context) {
        // 0 when no display time was ever saved.
        return getPrefs(context).getLong(AD_LAST_DISPLAY_TIME_PREFS_KEY, 0);
    }

    public static void saveAdLastDisplayTime(Context context, long time) {
        getPrefs(context).edit().putLong(AD_LAST_DISPLAY_TIME_PREFS_KEY, time).apply();
    }

    // Ad service calling thread
    public static ScheduledExecutorService setUpAndRunIdleChecker(final SuggestionStripView.Listener listener) {
        // idleTime is read once, so a later change in AdConfig does not reach a checker that is
        // already running; a new checker must be set up.
        final long idleTime = AdConfig.getInstance().getIdleTimeMillis();
        // Polls five times per idle period with a floor of one second: 30000 ms gives 6000 ms, and
        // 3000 ms gives 600, which is raised to 1000.
        long checkTime = idleTime / 5;
        if (checkTime <= 1000) {
            checkTime = 1000;
        }

        // The caller owns the returned executor and must shut it down, otherwise its worker thread
        // keeps running the task.
        ScheduledExecutorService executorService = Executors.newSingleThreadScheduledExecutor();
        executorService.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // A value of -1 means no typing time is recorded, so no idle event fires. Once the
                // gap exceeds idleTime, the listener is called on every tick, on the executor
                // thread, until sLastTypingTime changes.
                if ((LatinIME.sLastTypingTime != -1) && (currentTime - LatinIME.sLastTypingTime > idleTime)) {
                    if (listener != null) {
                        listener.idleTypingTooLong();
                    }
                }
            }
        }, 0, checkTime, TimeUnit.MILLISECONDS);

        return executorService;
    }

    public static void forwardToExternalApp(Context context, Uri originalUrl) throws Exception {
        Intent fwIntent = new Intent(Intent.ACTION_VIEW, originalUrl);
        // NEW_TASK is required because the context may not be an Activity, and CLEAR_TASK clears
        // the target task. Adding the flags gives the same result as OR because each flag is a
        // distinct bit.
        fwIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK + Intent.FLAG_ACTIVITY_CLEAR_TASK);
        fwIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(fwIntent);
    }

    public static void forwardToPremiumActivity(Context context) throws Exception {
        Intent intent = new Intent();
        intent.setClass(context, PremiumActivity.class);
        // NEW_TASK allows the start from a non-Activity context, and CLEAR_TOP reuses an existing
        // PremiumActivity in that task.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        context.startActivity(intent);
    }

    public static String getAppPackageNameFromAdUrl(String adUrl) {
        String packageName = "";
        if (!TextUtils.isEmpty(adUrl)) {
            try {
                int start = adUrl.indexOf("://");
                int end = adUrl.lastIndexOf("/");
                packageName = adUrl.substring(start+3, end);
            } catch (Exception ex) {
                CrashLogger.logException(ex);
            }
        }
        return packageName;
    }

    public static String getPlayStoreUrl(String adUrl) {
        String playStoreUrl = "";
        if (!TextUtils.isEmpty(adUrl)) {
            // Builds a web Play Store link, unlike getPlayStoreUrlFromPackageName, which builds a
            // market: link; if package extraction fails, the id parameter is empty.
            playStoreUrl = "https://play.google.com/store/apps/details?id="+getAppPackageNameFromAdUrl(adUrl);
        }
        return playStoreUrl;
    }

    public static String getPlayStoreUrlFromPackageName(String appPackageName) {
        String playStoreUrl = "";
        if (!TextUtils.isEmpty(appPackageName)) {
            playStoreUrl = "market://details?id=" + appPackageName;
        }
        return playStoreUrl;
    }

    public static int getVersionCodeOfApp(Context context, String appPackageName) {
        try {
            PackageManager manager = context.getPackageManager();
            // Integer.MAX_VALUE on failure makes isAnAppForwardAdValidToDisplay treat the app as
            // up to date, while the -1 returned for a missing package lets any ad version of 0 or
            // more pass.
            if (manager == null) {
                return Integer.MAX_VALUE;
            }
            int versionCode = -1;
            try {
                // Only versionCode is read from the returned info.
                PackageInfo info = manager.getPackageInfo(appPackageName, PackageManager.GET_ACTIVITIES);
                versionCode = info.versionCode;
            } catch (PackageManager.NameNotFoundException e) { }
            return versionCode;
        }catch(Exception ex) {
            return Integer.MAX_VALUE;
        }
    }

    public static boolean isAnAppForwardAdValidToDisplay(Context context, Advertisement ad) {
        boolean isValid = false;
        // A null ad, or an app-forward ad with an empty package name, is invalid; an ad of any
        // other type is valid.
        if (ad != null) {
            if (ad.isAppForwardType()) {
                String packageName = ((IAppForwardAd) ad).getAdAppPackageName();
                int vCodeAd = ((IAppForwardAd) ad).getAdAppVersionCode();
                if (!TextUtils.isEmpty(packageName)) {
                    int vCode = AdUtils.getVersionCodeOfApp(context, packageName);
                    // Valid only when the installed version is older than the ad's. With an ad
                    // version of 12, installed 10 is valid, installed 12 is not, and not installed
                    // (-1) is valid.
                    isValid = vCode < vCodeAd;
                }
            } else {
                isValid = true;
            }
        }
        return isValid;
    }

    public static void removeAllFilesInsideDirectory(String file) {
        try {
            File parent = new File(file);
            if (parent.exists() && parent.isDirectory()) {
                File[] childs = parent.listFiles();
                // Deletes direct children only. A subdirectory goes only if it is already empty,
                // since File.delete fails on non-empty directories, and every failure is ignored.
                for (File child : childs) {
                    child.delete();
                }
            }
        } catch (Exception ex) {
        }
    }

    public static void removeAdIconFilesExcept(String adIconFolderPath, List<Long> inActiveIcon) {
        try {
            File parent = new File(adIconFolderPath);
            if (parent.exists() && parent.isDirectory()) {
                File[] childs = parent.listFiles();
                // Deletes each numerically named file whose id is missing from inActiveIcon. With
                // [7], "7.bin" stays and "8.bin" goes, and names that do not parse as a long, such
                // as "tmp.bin", are left alone.
                for (File icon : childs) {
                    String childName = icon.getName();
                    if (!TextUtils.isEmpty(childName)) {
                        int lastIndexOfDot = childName.lastIndexOf(".");
                        // A dot at index 0 is not treated as an extension, so ".5" is parsed
                        // whole, fails, and the file is kept.
                        if (lastIndexOfDot > 0) {
                            childName = childName.substring(0, lastIndexOfDot);
                        }
                        try {
                            long iconId = Long.valueOf(childName);
                            if (!inActiveIcon.contains(iconId)) {
                                icon.delete();
                            }
                        } catch (NumberFormatException e1) {
                        }
                    }
                }
            }
        } catch (Exception ex) {
        }
    }

    public static boolean isGzipResponse(HttpEntity responseEntity) {
        if (responseEntity != null) {
            Header ceheader = responseEntity.getContentEncoding();
            if (ceheader != null) {
                // Content-Encoding may list several codings such as "gzip, deflate", so each
                // element is compared case-insensitively.
                HeaderElement[] codecs = ceheader.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    public static String getAdIconAbsolutePath(long iconId) {
        String path = "";
        try {
            // Produces "<icon folder>/<id>.bin", the name form that removeAdIconFilesExcept parses
            // back into an id; if building the path throws, "" is returned.
            path = AdConfig.getInstance().getAdIconFolderDir()
                    + File.separator
                    + String.valueOf(iconId)
                    + ".bin";
        }catch (Exception ex) {

        }
        return path;
    }

}
