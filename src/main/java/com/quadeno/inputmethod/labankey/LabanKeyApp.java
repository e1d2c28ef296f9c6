/*
 * Sets up the whole process at start, before any activity or service runs. It resolves a device
 * id, reads the version code, starts a background user sync and loads the three native libraries
 * before the VietIme class initialisers. It then applies the user's statistics opt-out to
 * Analytics and configures the loggers. Analytics trackers are created lazily, at most once per
 * TrackerName, and are cached in mTrackers. The cache is filled either synchronously or on a
 * background task, and both paths lock on this instance. A static visible-activity name lets
 * screens check whether they are the one currently shown.
 */
package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.user.UserAPI;
import com.quadeno.labankey.VietIme;
import com.quadeno.labankey.VietImeOptions;
import com.quadeno.labankey.report.actionloglib.WorkerService;
import com.quadeno.labankey.report.actionloglib.app.AppCounterLogger;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.report.actionloglib.setting.SettingsLogger;
import com.quadeno.labankey.report.actionloglib.stat.StatLogger;
import com.quadeno.laban.gif.event.EventService;

import java.util.HashMap;

public class LabanKeyApp extends Application {

    /**
     * Read from the stored IMEI file, or from TelephonyManager when that is missing. If the
     * telephony lookup throws, it falls back to Installation.id. It can remain null if the whole
     * block fails.
     */
    public static String sDeviceId;

    /**
     * Stays 0 when the package lookup fails.
     */
    public static int sVersionCode;

    /**
     * Keys of the Google Analytics trackers used by the app.
     */
    public static enum TrackerName {
        APP_TRACKER, // Tracker used only in this app.
    }

    /**
     * Not read anywhere in this class.
     */
    public static int GENERAL_TRACKER = 0;

    /**
     * Guarded by this instance's monitor. The synchronized getTracker and the background block in
     * getTrackerAsync share that lock.
     */
    HashMap<TrackerName, Tracker> mTrackers = new HashMap<>();

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            // Computed up front so it is ready as the fallback if the telephony lookup throws.
            String deviceId = Installation.id(this);
            sDeviceId = Installation.imeiId(this);
            if (sDeviceId == null) {
                try {
                    TelephonyManager mTelephonyManager = (TelephonyManager) getSystemService(
                            Context.TELEPHONY_SERVICE);
					sDeviceId = mTelephonyManager.getDeviceId();
					// The value read from telephony is written back so later launches take it from
					// Installation.imeiId.
					Installation.writeImeiFile(this, sDeviceId);
                } catch (Exception e) {
                    sDeviceId = deviceId;
                }
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }

        try {
            sVersionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        UserAPI.getInstance(getApplicationContext()).syncUserInfoInBackground();
        // Each call throws a RuntimeException if every load attempt fails, which aborts onCreate.
        // The three libraries load in this order, and all of them before the classInit calls
        // below.
        JniUtils.loadNativeLib(this, "gnustl_shared");
        JniUtils.loadNativeLib(this, "vietime");
        JniUtils.loadNativeLib(this, "jni_labanime");
        VietImeOptions.classInit();
        VietIme.classInit();

        // Opt out of Analytics when the user disallows sending statistics.
        if (!SettingsValues.allowSendStatisticsEnabled(this))
            GoogleAnalytics.getInstance(this).setAppOptOut(true);

        // Sets every logger's endpoint before scheduling the worker that uses them.
        initLogger();
        EventService.doGetEventScheduleWork(this);
    }

    private void initLogger() {
        StatLogger.setEndPoint("https://logs.example/log/key");
        CounterLogger.setEndPoint("https://logs.example/log/key");
        SettingsLogger.setEndPoint("https://logs.example/log/key");
        AppCounterLogger.setEndPoint("https://logs.example/log/key");
        WorkerService.doLbkeyScheduleWork(this);
    }

    /**
     * Creates the tracker on first request and returns the cached one afterwards. It enables
     * verbose Analytics logging, automatic activity tracking and advertising id collection, with
     * exception reporting turned off.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

            Tracker t = analytics.newTracker(R.xml.analytics);
            t.enableAutoActivityTracking(true);
            t.enableExceptionReporting(false);
            t.enableAdvertisingIdCollection(true);

            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    private interface OnTrackerGotListener {
        void onGet(Tracker tracker);
    }

    /**
     * The listener is always called on the main thread: directly when the tracker is cached, or
     * from onPostExecute after the background creation. Unlike getTracker, the tracker built here
     * does not turn on automatic activity tracking.
     */
    private void getTrackerAsync(final TrackerName trackerId, final OnTrackerGotListener l) {
        if (!mTrackers.containsKey(trackerId)) {
            new AsyncTask<TrackerName, Void, Tracker>() {
                @Override
                protected Tracker doInBackground(TrackerName... params) {
                    synchronized (LabanKeyApp.this) {
                        // The map is checked again under the lock because getTracker may have
                        // created the tracker after the unsynchronized check above.
                        Tracker existing = mTrackers.get(params[0]);
                        if (existing != null) {
                            return existing;
                        }
                        GoogleAnalytics analytics = GoogleAnalytics.getInstance(LabanKeyApp.this);
                        analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);

                        Tracker t = analytics.newTracker(R.xml.analytics);
                        t.enableAdvertisingIdCollection(true);

                        mTrackers.put(params[0], t);
                        return t;
                    }
                }

                @Override
                protected void onPostExecute(Tracker tracker) {
                    l.onGet(tracker);
                }

            }.execute(trackerId);
        } else {
            l.onGet(mTrackers.get(trackerId));
        }
    }

    public void trackingScreenAsync(final String screenName) {
        getTrackerAsync(TrackerName.APP_TRACKER, new OnTrackerGotListener() {
            @Override
            public void onGet(Tracker tracker) {
                tracker.setScreenName(screenName);
                tracker.send(new HitBuilders.AppViewBuilder().build());
            }
        });
    }

    /**
     * The screen name is set so that both the screen-view hit and the event hit carry it. It is
     * cleared afterwards so later hits from this shared tracker are not tagged with it.
     */
    public void trackingEvent(final String screenName, String category, String action, String label) {
        Tracker t = getTracker(TrackerName.APP_TRACKER);
        t.setScreenName(screenName);
        t.send(new HitBuilders.AppViewBuilder().build());
        t.send(new HitBuilders.EventBuilder().setCategory(category).setAction(action).setLabel(label).build());
        t.setScreenName(null);
    }

    public void trackingStart(Activity activity) {
    }

    public void trackingStop(Activity activity) {
    }

    private static String sOnScreenActivity;

    /**
     * One static slot holds the name of the shown activity. A later call overwrites the earlier
     * name.
     */
    public static void setVisibleActivity(String name) {
        sOnScreenActivity = name;
    }

    public static void releaseVisibleActivityTracker() {
        sOnScreenActivity = "";
    }

    /**
     * The comparison ignores case. A null or empty name never matches, and after release no
     * non-empty name matches.
     */
    public static boolean isCurrentVisibleActivity(String name) {
        return (!TextUtils.isEmpty(name)) && name.equalsIgnoreCase(sOnScreenActivity);
    }
}
