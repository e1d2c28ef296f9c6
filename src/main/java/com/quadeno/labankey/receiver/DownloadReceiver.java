/*
 * Reacts to the system's download-complete broadcasts. When storage is mounted, the work moves to
 * a new thread. A download whose id matches the one ThemeDownloadManager is tracking is passed to
 * that manager. Any other finished download instead triggers a sweep of the theme temp folder.
 * Failures on that thread are logged and not rethrown.
 */
package com.quadeno.labankey.receiver;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.quadeno.inputmethod.labankey.DownloadUtils;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;

import java.io.File;

public class DownloadReceiver extends BroadcastReceiver {
    public static final String ACTION_DOWNLOAD_NOTIFICATION_CLICK = "action_download_notification_click";

    @Override
    public void onReceive(final Context context, final Intent intent) {
        String action = intent.getAction();
        if (DownloadManager.ACTION_DOWNLOAD_COMPLETE.equals(action)) {
            if (DownloadUtils.isStorageMounted()) {
                // onReceive runs on the main thread, so the file scanning and package parsing
                // below run on a separate thread.
                Thread thread = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // -1 is the fallback when the intent carries no download id; such
                                // broadcasts are ignored.
                                long idDownloaded = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                                if (idDownloaded != -1) {
                                    ThemeDownloadManager themeDownloadManager = ThemeDownloadManager.getInstance(context);
                                    final long idDownloading = themeDownloadManager.getIdDownloading();
                                    if (idDownloaded == idDownloading) {
                                        themeDownloadManager.onReceiverDownloadCompleted(idDownloaded);
                                    } else {
                                        // Move finished theme packages from the temp folder to the theme folder
                                        File dirThemeTemp = themeDownloadManager.getDirThemeTemp();
                                        if (dirThemeTemp != null && dirThemeTemp.listFiles() != null) {
                                            // A temp file is moved only if PackageManager can
                                            // parse it as a package archive and
                                            // ThemeDownloadManager reports a downloaded package
                                            // under that file name. The file keeps its name in the
                                            // theme folder.
                                            for (File file : dirThemeTemp.listFiles()) {
                                                PackageManager packageManager = context.getPackageManager();
                                                PackageInfo info = packageManager.getPackageArchiveInfo(file.getPath(), 0);
                                                if (info != null) {
                                                    String fileName = file.getName();
                                                    if (themeDownloadManager.isExistsThemePackageDownloaded(fileName)) {
                                                        File fileOut = new File(themeDownloadManager.getDirTheme(), fileName);
                                                        file.renameTo(fileOut);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            } catch (Exception e) {
                                // Catching every exception keeps a failing sweep from escaping the
                                // worker thread, where an uncaught exception would end the
                                // process.
                                Log.e("DownloadReceiver", "Failed to handle completed download", e);
                            }
                        }
                });
                thread.start();
            }
        } else if (DownloadManager.ACTION_NOTIFICATION_CLICKED.equals(action)) {
        }
    }

}
