package com.quadeno.labankey.report.actionloglib.app;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.pusher.LBKeyLogPusher;

public class AppCounterLogger {

    public static final int MAX_APP_REPORT_EACH_DAY = 100;

    /**
     * Writes the same static field as CounterLogger.setEndPoint, so whichever is called last sets
     * the URL for both.
     */
    public static void setEndPoint(String endPoint) {
        LBKeyLogPusher.sBaseUrl = endPoint;
    }

    /**
     * Ghi log count của 1 app
     * @param key package name of application
     * @param value count with key is package name
     */
    public static void log(Context context, String key, int value) {
        // Unlike logAsync, this has no check for a null context or empty key.
        LBKeyLogPusher.assertSetup();
        LogDb.getInstance(context).insertOrUpdateAppCounterLog(new AppCounterLog(context, key, value));
    }

    /**
     * Ghi log count của 1 app vào thread riêng
     * @param packageName package name of application
     * @param value count with key is package name
     */
    public static void logAsync(final Context context, final String packageName, final int value) {
        // An empty package name or a null context drops the count silently.
        if (TextUtils.isEmpty(packageName) || context == null) {
            return;
        }

        // The catch covers only creating and starting the thread. An exception inside run() ends
        // that thread and is not caught here.
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    LBKeyLogPusher.assertSetup();
                    LogDb.getInstance(context).insertOrUpdateAppCounterLog(new AppCounterLog(context, packageName, value));
                }
            });
            // Each call starts a new lowest-priority thread, and the caller never waits for the
            // write.
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        }catch (Exception e) {
            // pass
        }
    }

}
