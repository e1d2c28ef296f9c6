package com.quadeno.labankey.report.actionloglib.stat;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.pusher.StatLogPusher;

import java.util.Calendar;

/**
 * Stat logger
 */
public class StatLogger {

    private static final String LAST_TIME_OPEN_APP = "AL." + "LAST_TIME_OPEN_APP";
    private static final String LAST_TIME_USE_APP = "AL." + "LAST_TIME_USE_APP";

    /**
     * Stores the base URL in a static field on StatLogPusher, so it applies to every logger in the
     * process.
     */
    public static void setEndPoint(String endPointUrl) {
        StatLogPusher.sBaseUrl = endPointUrl;
    }

    /**
     * StatLogPusher.assertSetup() runs before anything is written to LogDb.
     */
    public static void log(Context context, String actionCode) {
        StatLogPusher.assertSetup();
        LogDb.getInstance(context).insert(new StatLog(context, actionCode));
    }

    /**
     * Logs action "0" at most once per calendar day, on a new minimum-priority thread so
     * the caller does not wait on prefs or the DB.
     */
    public static void logOpenAppAsync(final Context context) {

        try {
            Thread logAsyncThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    StatLogPusher.assertSetup();

                    Calendar cal = Calendar.getInstance();
                    Calendar lastTime = Calendar.getInstance();
                    // The application context is used so the thread does not hold on to the
                    // caller's Context.
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
                    lastTime.setTimeInMillis(prefs.getLong(LAST_TIME_OPEN_APP, 0));
                    // The year and day-of-year fields are compared. With no saved time, the default 0
                    // is read as the epoch's local day.
                    if (cal.get(Calendar.YEAR) != lastTime.get(Calendar.YEAR)
                            || cal.get(Calendar.DAY_OF_YEAR) != lastTime.get(Calendar.DAY_OF_YEAR)) {
                        // Log open app
                        LogDb.getInstance(context.getApplicationContext()).insert(new StatLog(context.getApplicationContext(), "0"));
                        // Saved the time when open app
                        prefs.edit().putLong(LAST_TIME_OPEN_APP, cal.getTimeInMillis()).apply();
                    }
                }
            });
            logAsyncThread.setPriority(Thread.MIN_PRIORITY);
            logAsyncThread.start();
        } catch (Exception e) {
        }

    }

    /**
     * Same once-per-day check as logOpenAppAsync, but with action "1", and it runs on the calling
     * thread. commit() also writes the prefs there.
     */
    public static void logUseApp(Context context) {
        StatLogPusher.assertSetup();

        Calendar cal = Calendar.getInstance();
        Calendar lastTime = Calendar.getInstance();
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        lastTime.setTimeInMillis(prefs.getLong(LAST_TIME_USE_APP, 0));
        if (cal.get(Calendar.YEAR) != lastTime.get(Calendar.YEAR)
                || cal.get(Calendar.DAY_OF_YEAR) != lastTime.get(Calendar.DAY_OF_YEAR)) {
            // Log use app
            LogDb.getInstance(context).insert(new StatLog(context, "1"));
            // Saved the time when use app
            prefs.edit().putLong(LAST_TIME_USE_APP, cal.getTimeInMillis()).commit();
        }
    }
}
