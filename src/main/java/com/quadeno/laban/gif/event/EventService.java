/*
 * Periodically runs StickerPromoteEvent.tryFetchData on an IntentService worker thread.
 * doGetEventScheduleWork starts one run at once. Each handled run schedules the next one 12 hours
 * later through AlarmManager, so the cycle continues until an alarm is lost.
 */
package com.quadeno.laban.gif.event;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.Nullable;
import android.text.format.DateUtils;

public class EventService extends IntentService {

    public static final String ACTION_DO_ZAJ_SCHEDULED_WORK = "EventService.ACTION_DO_ZAJ_SCHEDULED_WORK";

    public static void doGetEventScheduleWork(Context context) {
        Intent intent = createIntent(context, ACTION_DO_ZAJ_SCHEDULED_WORK);
        context.startService(intent);
    }

    /**
     * The same request code and intent give the same PendingIntent, so cancel and then set leave a
     * single pending alarm. RTC does not wake a sleeping device.
     */
    private static void scheduleNextRun(Context context, long whenToStart) {
        Intent intent = createIntent(context, ACTION_DO_ZAJ_SCHEDULED_WORK);
        PendingIntent operation = PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        am.cancel(operation);
        am.set(AlarmManager.RTC, whenToStart, operation);
    }

    private static Intent createIntent(Context context, String action) {
        return new Intent(context, EventService.class).setAction(action);
    }

    public EventService() {
        super(EventService.class.getName());
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_DO_ZAJ_SCHEDULED_WORK.equals(action)) {
                StickerPromoteEvent.tryFetchData(this);
                scheduleNextRun(this, System.currentTimeMillis() + DateUtils.HOUR_IN_MILLIS * 12);
            }
        }
    }
}
