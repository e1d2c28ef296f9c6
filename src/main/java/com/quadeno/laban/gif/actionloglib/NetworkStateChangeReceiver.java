/*
 * Responds to every broadcast it receives by scheduling WorkerService to run ten seconds later,
 * unless the stored report time is less than six hours old.
 */
package com.quadeno.laban.gif.actionloglib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class NetworkStateChangeReceiver extends BroadcastReceiver {
    private static final long DELAY_REPORT_TIME = 10 * 1000;

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (context != null) {
            final Context applicationContext = context.getApplicationContext();
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(applicationContext);
            final long now = System.currentTimeMillis();
            if (preferences != null) {
                // A missing key reads as 0, so the check passes when nothing is stored. A clock
                // set back before the stored time gives a negative gap, which also returns early.
                final long lastReportTime = preferences.getLong("pref_keyboard_info_time", 0L);
                // report at most once every 6 hours
                if ((now - lastReportTime) < (6 * 60 * 60 * 1000L)) {
                    return;
                }
            }
            // The key is only read here, never updated.
            WorkerService.scheduleRunAfterMilliseconds(context, DELAY_REPORT_TIME);
        }
    }
}
