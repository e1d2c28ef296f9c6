/*
 * Keeps one int counter per preference key: log adds one to the stored count, and
 * writeLogAndResetCount writes the count into LogDb as a CounterLog under that key, then sets it
 * back to zero.
 */
package com.quadeno.labankey.report.actionloglib.stat;

import android.content.Context;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.counter.CounterLog;

public class StatLoggerSimple {

    private static void log(Context context, String prefKey) {
        // A key never set reads as 0, so the first call stores 1.
        int count = PrefUtils.getIntPreference(context, prefKey, 0);
        count++;
        PrefUtils.setIntPreference(context, prefKey, count);
    }

    private static void writeLogAndResetCount(Context context, String prefKey) {
        int count = PrefUtils.getIntPreference(context, prefKey, 0);
        LogDb.getInstance(context).insert(new CounterLog(context, prefKey, count));
        resetLog(context, prefKey);
    }

    private static void resetLog(Context context, String prefKey) {
        PrefUtils.setIntPreference(context, prefKey, 0);
    }

}
