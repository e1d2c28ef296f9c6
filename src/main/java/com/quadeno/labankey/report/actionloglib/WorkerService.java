package com.quadeno.labankey.report.actionloglib;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.quadeno.inputmethod.labankeycloud.UserHistoryBackupHelper;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.actionloglib.pusher.LBKeyLogPusher;
import com.quadeno.labankey.report.actionloglib.pusher.StatLogPusher;

/**
 * Runs background jobs one at a time on its own thread: the log pushers, each only when its
 * shouldRun allows, and the user-history dictionary backup after a Drive sign-in.
 */
public class WorkerService extends IntentService {
    public static final String ACTION_DO_LBK_SCHEDULE_WORK = "WorkerService.ACTION_DO_LBK_SCHEDULE_WORK";
    public static final String ACTION_DO_LBK_BACKUP_USERHISTORYDICT_WORK =
            "WorkerService.ACTION_DO_LBK_BACKUP_USERHISTORYDICT_WORK";

    private static final int WORKER_SERVICE_REQUEST_CODE = 1107;

    public WorkerService() {
        super(WorkerService.class.getSimpleName());
    }

    public static Intent createIntent(Context context, String action) {
        return new Intent(context, WorkerService.class).setAction(action);
    }

    /**
     * Arms one run of the pushers after the delay. A newer call replaces a pending one.
     */
    public static void scheduleRunAfterMilliseconds(Context context, long millisecond) {
        final PendingIntent pendingIntent = PendingIntent.getService(context,
                WORKER_SERVICE_REQUEST_CODE, createIntent(context, ACTION_DO_LBK_SCHEDULE_WORK),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        final AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + millisecond, pendingIntent);
    }

    /**
     * Runs the pushers now; each still checks its own interval and network rule.
     */
    public static void doLbkeyScheduleWork(Context context) {
        doJob(context, ACTION_DO_LBK_SCHEDULE_WORK);
    }

    public static void doJob(Context context, String action) {
        context.startService(createIntent(context, action));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_DO_LBK_SCHEDULE_WORK.equals(action)) {
            // Stat logs go first: LBKeyLogPusher clears the stat table too, without sending it.
            runWorker(new StatLogPusher());
            runWorker(new LBKeyLogPusher());
        } else if (ACTION_DO_LBK_BACKUP_USERHISTORYDICT_WORK.equals(action)) {
            backupUserHistoryDict();
        }
    }

    /**
     * onDone records the run only when it succeeded, so a failed push is tried again next time.
     */
    private void runWorker(ConditionalWorker worker) {
        try {
            if (worker.shouldRun(this) && worker.run(this)) {
                worker.onDone(this);
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    /**
     * Finds or creates this device's Drive folder (restoring from it on the first pass), then
     * backs up when the backup interval has passed.
     */
    private void backupUserHistoryDict() {
        final UserHistoryBackupHelper helper = UserHistoryBackupHelper.getInstance(this);
        try {
            helper.ensureBackupDir();
            helper.backup(false);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }
}
