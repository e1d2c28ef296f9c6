/*
 * Records per-package counts into LogDb through insertOrUpdateAppCounterLog, either on the
 * caller's thread or on a minimum-priority background thread. Both paths first require
 * LBKeyLogPusher.sBaseUrl, set by setEndPoint, to be non-empty; otherwise they throw
 * IllegalStateException.
 */
package com.quadeno.laban.gif.actionloglib.app;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.laban.gif.actionloglib.LogDb;
import com.quadeno.laban.gif.actionloglib.pusher.LBKeyLogPusher;

public class AppCounterLogger {

    /**
     * Row limit per day that LBKeyLogPusher passes to queryAppCounterLogByTime.
     */
    public static final int MAX_APP_REPORT_EACH_DAY = 100;

    /**
     * Writes the static endpoint shared with CounterLogger and the pusher, so the last call wins.
     */
    public static void setEndPoint(String endPoint){
        LBKeyLogPusher.sBaseUrl = endPoint;
    }

    /**
     * Unlike logAsync, this does not check for a null context or empty package.
     */
    public static void log(Context context, String packageName, int currentKeyTime) {
        LBKeyLogPusher.assertSetup();

        LogDb.getInstance(context).insertOrUpdateAppCounterLog(new AppCounterLog(context, packageName, currentKeyTime));
    }

    public static void logAsync(final Context context, final String packageName, final int currentKeyTime) {
        // Bad input is dropped silently and no thread is started.
        if (TextUtils.isEmpty(packageName) || context == null) {
            return;
        }
        try {
        Thread statThread = new Thread(new Runnable() {
            @Override
            public void run() {
                // Runs inside the new thread, so a missing endpoint throws there, not to the
                // caller; the surrounding try only covers thread creation and start.
                LBKeyLogPusher.assertSetup();
                LogDb.getInstance(context).insertOrUpdateAppCounterLog(new AppCounterLog(context, packageName, currentKeyTime));
            }
        });

        statThread.setPriority(Thread.MIN_PRIORITY);

        statThread.start();
        } catch (Exception ex) {
            return;
        }
    }
}
