/*
 * Static entry points that call LBKeyLogPusher.assertSetup, build a CounterLog and pass it to
 * insertOrUpdate on the LogDb instance. The log methods run on the caller's thread, while logAsync
 * runs the same steps on a new minimum-priority thread and returns at once.
 */
package com.quadeno.labankey.report.actionloglib.counter;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.pusher.LBKeyLogPusher;

public class CounterLogger {

    /**
     * Writes the static LBKeyLogPusher.sBaseUrl that AppCounterLogger.setEndPoint also writes, so
     * whichever call runs last sets the value.
     */
    public static void setEndPoint(String endPoint) {
        LBKeyLogPusher.sBaseUrl = endPoint;
    }

    /**
     * Đếm mỗi lần thực hiện action nào đó
     */
    public static void log(Context context, String actionCounterName, int value) {
        LBKeyLogPusher.assertSetup();
        LogDb.getInstance(context).insertOrUpdate(new CounterLog(context, actionCounterName, value));
    }

    /**
     * Records a count of 1; returns silently on a null context, which the three-argument form does
     * not check.
     */
    public static void log(Context context, String actionCounterName) {
        if (context == null) {
            return;
        }
        LBKeyLogPusher.assertSetup();
        LogDb.getInstance(context).insertOrUpdate(new CounterLog(context, actionCounterName, 1));
    }

    /**
     * An empty or null name, or a null context, drops the call. Exceptions from creating or
     * starting the thread are swallowed, and failures inside run, including from assertSetup,
     * happen off the caller's thread.
     */
    public static void logAsync(final Context context, final String actionCounterName, final int value) {
        if (TextUtils.isEmpty(actionCounterName) || context == null) {
            return;
        }
        try {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    LBKeyLogPusher.assertSetup();
                    LogDb.getInstance(context).insertOrUpdate(new CounterLog(context, actionCounterName, value));
                }
            });
            thread.setPriority(Thread.MIN_PRIORITY);
            thread.start();
        } catch (Exception e) {
            // pass
        }
    }
}
