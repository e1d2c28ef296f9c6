/*
 * Contract for periodic tasks: run does the work, shouldRun gates it and onDone records it.
 * TimeConditionalWorker gates on a timestamp kept in the default shared preferences. A worker that
 * has never run reads 0 and is due at once; onDone stores the current time.
 */
package com.quadeno.laban.gif.actionloglib;

import android.content.Context;
import android.preference.PreferenceManager;

public interface ConditionalWorker {
    abstract class TimeConditionalWorker implements ConditionalWorker {
        /**
         * 6 × 60 × 60 × 1000 = 21,600,000 ms, well within int range.
         */
        protected static final long SIX_HOURS_IN_MILISEC = 6 * 60 * 60 * 1000;

        protected abstract String getLastRunPrefKey();

        protected abstract long getFrequency();

        public long getLastTimeRun(Context context) {
            return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getLong(getLastRunPrefKey(), 0);
        }

        public boolean shouldRun(Context context) {
            return System.currentTimeMillis() - getLastTimeRun(context) >= getFrequency();
        }

        public void onDone(Context context) {
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().
                    putLong(getLastRunPrefKey(), System.currentTimeMillis()).
                    commit();
        }
    }

    boolean run(Context context);

    boolean shouldRun(Context context);

    void onDone(Context context);
}
