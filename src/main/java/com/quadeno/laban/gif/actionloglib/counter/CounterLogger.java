/*
 * Records named counter values into LogDb through insertOrUpdate, either on the caller's thread or
 * on a minimum-priority background thread. Each path first calls LBKeyLogPusher.assertSetup, so
 * setEndPoint must have set a non-empty endpoint beforehand.
 */
package com.quadeno.laban.gif.actionloglib.counter;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.laban.gif.actionloglib.LogDb;
import com.quadeno.laban.gif.actionloglib.pusher.LBKeyLogPusher;

public class CounterLogger {

    /**
     * Sets the same static LBKeyLogPusher.sBaseUrl as AppCounterLogger.setEndPoint.
     */
    public static void setEndPoint(String endPoint){
        LBKeyLogPusher.sBaseUrl = endPoint;
    }

    public static void log(Context context, String counterName, int currentKeyTime) {
        LBKeyLogPusher.assertSetup();

        LogDb.getInstance(context).insertOrUpdate(new CounterLog(context, counterName, currentKeyTime));
    }

    /**
     * Records a count of one, and returns without touching the database when context is null.
     */
    public static void log(Context context, String counterName) {
        if (context == null) return;
        LBKeyLogPusher.assertSetup();

        LogDb.getInstance(context).insertOrUpdate(new CounterLog(context, counterName, 1));
    }

    /**
     * Returns early on an empty name or null context. The assertion runs on the worker thread, so
     * a missing endpoint fails there and is not thrown to the caller.
     */
    public static void logAsync(final Context context, final String counterName, final int countValue) {
        if (TextUtils.isEmpty(counterName) || context == null) {
            return;
        }
        try {
            Thread countThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    LBKeyLogPusher.assertSetup();
                    LogDb.getInstance(context).insertOrUpdate(new CounterLog(context, counterName, countValue));
                }
            });

            countThread.setPriority(Thread.MIN_PRIORITY);

            countThread.start();
        } catch (Exception ex) {

        }
    }
}
