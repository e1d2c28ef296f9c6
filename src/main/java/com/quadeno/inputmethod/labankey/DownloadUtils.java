package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.Settings;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;

import java.io.File;

/**
 * Whether downloads can happen now: the system download manager enabled, storage mounted and with
 * room.
 */
public final class DownloadUtils {
    private static final String DOWNLOAD_MANAGER_PACKAGE = "com.android.providers.downloads";
    /**
     * Free space below this counts as not ready.
     */
    private static final long MIN_FREE_BYTES = 10L * 1024 * 1024;

    private DownloadUtils() {
    }

    /**
     * False only when the user disabled the download manager app.
     */
    public static boolean isDownloadManagerReady(Context context) {
        try {
            final int state = context.getPackageManager().getApplicationEnabledSetting(DOWNLOAD_MANAGER_PACKAGE);
            return state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_USER
                    && state != PackageManager.COMPONENT_ENABLED_STATE_DISABLED_UNTIL_USED;
        } catch (IllegalArgumentException e) {
            // No such app on this device.
            return false;
        }
    }

    /**
     * Asks the user to enable the download manager, and opens its app settings on yes.
     */
    public static void showDialogEnableDownloadManager(final Context context) {
        CustomDialog.showConfirmation(context, context.getString(R.string.download_manager_disabled_title),
                context.getString(R.string.download_manager_disabled_message),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                                Uri.parse("package:" + DOWNLOAD_MANAGER_PACKAGE));
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                });
    }

    public static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    public static boolean isStorageReady() {
        return isStorageMounted() && hasRoom(Environment.getExternalStorageDirectory());
    }

    public static boolean isInternalStorageReady() {
        return hasRoom(Environment.getDataDirectory());
    }

    private static boolean hasRoom(File dir) {
        return new StatFs(dir.getPath()).getAvailableBytes() > MIN_FREE_BYTES;
    }
}
