/*
 * Defines a background job that is first asked whether it may run, then run, then told it is done.
 * The nested time-based base class answers that check by comparing the current time with a
 * last-run timestamp kept in the default SharedPreferences, and its onDone writes that timestamp.
 */
package com.quadeno.labankey.report.actionloglib;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * Interface for background worker that can only run if some conditions satisfy
 */
public interface ConditionalWorker {
    boolean shouldRun(Context context);
    boolean run(Context context);
    void onDone(Context context);

    /**
     * Abstract worker that requires shouldRun at specific frequency
     */
    abstract class TimeConditionalWorker implements ConditionalWorker {
        /**
         * Equals 21,600,000 ms; subclasses can return it from getFrequency.
         */
        protected static final long SIX_HOURS_IN_MILISEC = 6 * 60 * 60 * 1000L;

        protected abstract String getLastRunPrefKey();
        protected abstract long getFrequency();

        public long getLastTimeRun(Context context) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            return prefs.getLong(getLastRunPrefKey(), 0L);
        }

        @Override
        public boolean shouldRun(Context context) {
            final long doneInMiliSec = System.currentTimeMillis() - getLastTimeRun(context);
            // A key that was never written reads as 0, so the first check is always due. With a
            // six-hour frequency and a last run at 10:00, this is false at 15:59 and true from
            // 16:00.
            return doneInMiliSec >= getFrequency();
        }

        @Override
        public void onDone(Context context) {
            // commit writes synchronously, so the new stamp is stored before this method returns.
            PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit()
                    .putLong(getLastRunPrefKey(), System.currentTimeMillis()).commit();
        }
    }
}
