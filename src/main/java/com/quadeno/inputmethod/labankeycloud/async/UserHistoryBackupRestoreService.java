/*
 * Runs a user-history backup or restore on the IntentService worker thread, one intent at a time,
 * choosing the operation from an int extra. The static factory methods build intents that carry
 * the extras onHandleIntent expects, so callers only need to start the service with them.
 */
package com.quadeno.inputmethod.labankeycloud.async;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.quadeno.inputmethod.labankeycloud.UserHistoryBackupHelper;

public class UserHistoryBackupRestoreService extends IntentService {
    /**
     * Extra key holding BACKUP or RESTORE; a missing key reads as 0, which matches neither code,
     * so nothing runs.
     */
    public static final String ACTION = "action";
    public static final String MANUAL_BACKUP = "is_manual";
    public static final int BACKUP = 1;
    public static final int RESTORE = 2;

    public UserHistoryBackupRestoreService() {
        super(UserHistoryBackupRestoreService.class.getSimpleName());
    }

    @Override
    protected void onHandleIntent(final Intent intent) {
        // The action code lives in the extras bundle, so an intent without one has nothing to
        // dispatch on and is dropped.
        if (null == intent || null == intent.getExtras()) {
            return;
        }

        final Bundle data = intent.getExtras();

        final int action = data.getInt(ACTION, 0);
        if (BACKUP == action) {
            // A missing flag reads as false, so the backup counts as not manual.
            boolean isManual = data.getBoolean(MANUAL_BACKUP);
            UserHistoryBackupHelper.getInstance(this).backup(isManual);
        } else if (RESTORE == action) {
            UserHistoryBackupHelper.getInstance(this).restore();
        }
    }

    public static Intent getBackupIntent(Context context, boolean isManual) {
        final Intent cloudServiceIntent = new Intent(context, UserHistoryBackupRestoreService.class);
        cloudServiceIntent.putExtra(UserHistoryBackupRestoreService.ACTION, UserHistoryBackupRestoreService.BACKUP);
        cloudServiceIntent.putExtra(UserHistoryBackupRestoreService.MANUAL_BACKUP, isManual);
        return cloudServiceIntent;
    }

    public static Intent getRestoreIntent(Context context) {
        final Intent cloudServiceIntent = new Intent(context, UserHistoryBackupRestoreService.class);
        cloudServiceIntent.putExtra(UserHistoryBackupRestoreService.ACTION, UserHistoryBackupRestoreService.RESTORE);
        return cloudServiceIntent;
    }
}
