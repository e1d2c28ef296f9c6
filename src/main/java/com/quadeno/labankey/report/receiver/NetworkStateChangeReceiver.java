package com.quadeno.labankey.report.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.quadeno.inputmethod.labankey.themestore.utils.ThemeEventHelper;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.notice.NoticeService;
import com.quadeno.labankey.notice.NoticeUtils;
import com.quadeno.labankey.report.actionloglib.WorkerService;
import com.quadeno.labankey.report.adlog.AdUtils;
import com.quadeno.labankey.service.ad.AdvertisementService;

/**
 * Decides on each connectivity broadcast whether to queue the ad sync, the notice fetch and the
 * report worker, each with a short delay.
 */
public class NetworkStateChangeReceiver extends BroadcastReceiver {

    private static final long DELAY_REPORT_TIME = 10000;
    private static final long AD_DELAY_TIME = 15000;
    private static final long NOTICE_EVENT_DELAY_TIME = 20000;
    private static final long NOTE_EVENT_DELAY_TIME = 20000;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (LabanKeyUtils.isNetworkConnected(context)) {
            ThemeEventHelper.getInstance().loadEventsAsync(context, null);
        }

        if (context != null) {

            final Context appContext = context.getApplicationContext();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(appContext);


            final long now = System.currentTimeMillis();

            // Ad Service
            final long lastTimeAdServiceRunDay = AdUtils.getLastTimeAdServiceRun(appContext);
            // 24 * 60 * 60 * 1000 = 86,400,000 ms, which fits in an int. A missing last-run time
            // counts as long ago.
            if (now - lastTimeAdServiceRunDay >= (24 * 60 * 60 * 1000)) { // Last run was at least 1 day ago?
                AdvertisementService.scheduleNexRunAfterMillisecond(context, AD_DELAY_TIME);
            }
            // End Ad Service

            // Notice Service, scheduled as the ad service is
            if (now - NoticeUtils.getNoticeServiceLastRunTime(appContext) >= (24 * 60 * 60 * 1000)) {
                NoticeService.scheduleNexRunAfterMillisecond(context, NOTICE_EVENT_DELAY_TIME);
            }

            // WorkerService
            if (prefs != null) {
                // A missing key reads as 0, so the first broadcast always schedules.
                final long lastReportTime = prefs.getLong("pref_keyboard_info_time", 0L);
                // 6 h = 21,600,000 ms. An early return skips only the worker; the ad check above
                // has already run.
                if ((now - lastReportTime) < (6 * 60 * 60 * 1000)) {  // Last run was less than 6h ago
                    return;
                }
            }
            WorkerService.scheduleRunAfterMilliseconds(context, DELAY_REPORT_TIME);

        }
    }
}
