/*
 * Downloads one binary dictionary file per queued intent on the IntentService worker thread,
 * copying an HTTP response body to a local path while reporting progress. onHandleIntent reads its
 * config from the intent, prepares the target file, opens the connection and streams the body in 1
 * KB chunks. Status and progress go to a ResultReceiver and to a single ongoing notification.
 * Language and byte counts live in static fields so they can be read through the static getters. A
 * bound client can call stop() through BinaryDictionaryBinder to set a volatile flag that the copy
 * loop checks.
 */
package com.quadeno.labankey.settings.service;

import android.app.ActivityManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.settings.ui.activity.LbKeySettingsActivity;
import com.quadeno.labankey.settings.ui.activity.SuggestionAndCorrectionSettingsActivity;
import com.quadeno.labankey.settings.ui.activity.SuggestionDictionaryDownloadActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

/**
 * Service is used to download external binary dictionary file from remote server.
 */
public class ExternalBinaryDictionaryDownloader extends IntentService {
    /**
     * Fully qualified class name, used as the worker thread name and compared against running
     * service class names in isMyServiceRunning.
     */
    public static final String BINARY_DICTIONARY_DOWNLOAD_SERVICE = ExternalBinaryDictionaryDownloader.class.getName();
    /**
     * Intent extra keys; the intent that starts the service must carry the URL, target file path,
     * receiver and language under these keys.
     */
    public static final String EXTRA_EXTERNAL_DOWNLOAD_URL = "lbkey_binary_dictionary_download_url";
    public static final String EXTRA_EXTERNAL_DOWNLOAD_FILE_PATH = "lbkey_binary_dictionary_download_file_path";
    public static final String EXTRA_EXTERNAL_DOWNLOAD_RESULT_RECEIVER = "lbkey_binary_dictionary_download_receiver";
    public static final String EXTRA_EXTERNAL_DOWNLOAD_LANGUAGE = "lbkey_binary_dictionary_download_language";
    public static final String DOWNLOADING_LANGUAGE = "lbkey_binary_dictionary_language";
    /**
     * Bundle keys filled by addBasicDownloadInfo on every message sent to the receiver.
     */
    public static final String DICTIONARY_FILE_SIZE = "lbkey_binary_dictionary_file_size";
    public static final String DOWNLOADED_DATA_SIZE = "lbkey_binary_data_size";

    /**
     * Result codes 1 to 4 are terminal or error states passed to ResultReceiver.send.
     */
    public static final int EXTERNAL_BINARY_DOWNLOAD_FAIL = 1;
    public static final int EXTERNAL_BINARY_DOWNLOAD_SUCCESS = 2;
    public static final int EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE = 3;
    public static final int EXTERNAL_BINARY_DOWNLOAD_STOP = 4;
    /**
     * Progress result codes: 20 announces the total size once, 21 reports bytes copied so far.
     */
    public static final int EXTERNAL_BINARY_FILE_SIZE = 20;
    public static final int EXTERNAL_BINARY_DOWNLOADED_DATA_SIZE = 21;
    /**
     * Both sizes are set to this in the bundle when a download is stopped, so the receiver can
     * tell a stop from real progress.
     */
    public static final int STOP_DOWNLOAD_FILE_SIZE_VALUE = -1;
    public static final int STOP_DOWNLOAD_DATA_SIZE_VALUE = -1;
    /**
     * Minimum gap between progress messages and notification updates during the copy loop.
     */
    private static final int INTERVAL_SEND_DOWNLOAD_MESSAGE_TIME = 500;// ms
    private static final int NOTIFICATION_ID = 911;
    private static final boolean SLOW_DOWNLOAD_FOR_DEBUG = false;
    /**
     * Static, so the values of the current download outlive the bound instance; reset by
     * clearDownloadInfo after every download.
     */
    private static String sLanguageCode;
    private static int sDownloadedDataSize;
    private static int sDownloadFileSizeInByte;
    /**
     * Shared by every notification state so tapping any of them opens the same activity stack.
     */
    private static PendingIntent sPendingIntent;
    private NotificationCompat.Builder mBuilder;
    private ResultReceiver mResultReceiver;
    private String mUrl;
    private String mDownloadFilePath;
    private NotificationManager mNotifManager;
    private IBinder mBinder;
    private Resources mResources;
    private Handler mHandler;
    private HttpURLConnection mHttpURLConnection;
    /**
     * Written by stop() from a client thread and read by the worker thread inside the copy loop
     * and the catch block.
     */
    private volatile boolean mIsForcedStop;

    public ExternalBinaryDictionaryDownloader(String name) {
        super(name);
    }

    public ExternalBinaryDictionaryDownloader() {
        this(BINARY_DICTIONARY_DOWNLOAD_SERVICE);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Returned from onBind so a client can reach this instance and call stop().
        mBinder = new BinaryDictionaryBinder();
        // Created in onCreate, which runs on the main thread, so showToast can post toasts there
        // from the worker thread.
        mHandler = new Handler();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // The system is not asked to recreate the service after it is killed, so onHandleIntent
        // never sees a restarted download.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    protected void onHandleIntent(@Nullable Intent intent) {
        // A null intent means nothing to download.
        if (intent == null) return;

        // Must run first: prepareLocalFile and the notification builder read the path and
        // resources it sets.
        getStartConfig(intent);
        Bundle bundle = new Bundle();
        // A null file means the receiver and the user were already told the file could not be
        // created.
        File externalBinaryDictionaryFile = prepareLocalFile(bundle);
        if (externalBinaryDictionaryFile == null) return;

        //initNotification
        createNotificationBuilder();
        startDownloadNotification();

        // Starting at 0 makes the first chunk always pass the 500 ms check.
        long currentTimeInMsForInterval = 0;

        InputStream inputStream = null;
        FileOutputStream fos = null;
        try {
            URL url = new URL(mUrl);
            mHttpURLConnection = (HttpURLConnection) url.openConnection();
            mHttpURLConnection.addRequestProperty("Accept-Encoding", "");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setUseCaches(false);
            // Connect and read each time out after 10 seconds; a timeout lands in the catch block.
            mHttpURLConnection.setConnectTimeout(10000);
            mHttpURLConnection.setReadTimeout(10000);

            int responseCode = mHttpURLConnection.getResponseCode();
            // Any non-200 response is turned into an exception so it follows the same failure path
            // as I/O errors.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("Connect exception. ResponseCode: " + responseCode);
            }
            // Content length is -1 when the server does not send it; notifyDownloading then shows
            // an indeterminate bar.
            int totalLength = mHttpURLConnection.getContentLength();
            sDownloadFileSizeInByte = totalLength;
            // The size message carries a downloaded count of 1; the counter is reset to 0 just
            // below, before any bytes are copied.
            sDownloadedDataSize = 1;
            sendDownloadMessage(EXTERNAL_BINARY_FILE_SIZE, bundle);

            inputStream = mHttpURLConnection.getInputStream();
            fos = new FileOutputStream(externalBinaryDictionaryFile);

            byte[] buf = new byte[1024];
            sDownloadedDataSize = 0;
            int length;
            while ((length = inputStream.read(buf)) != -1) {
                // Disconnecting is how a stop request reaches the blocked read; if a later read
                // then throws, the catch sees the flag and reports a stop instead of a failure.
                if (mIsForcedStop) {
                    mHttpURLConnection.disconnect();
                }
                // Only chunks with bytes count toward progress and can trigger a throttled update.
                if (0 != length) {
                    fos.write(buf, 0, length);
                    sDownloadedDataSize += length;
                    long currentTimeInMs = System.currentTimeMillis();
                    // Throttling example: chunks at 0, 200, 450 and 600 ms after a send yield one
                    // more send at 600 ms, since only that one is at least 500 ms later.
                    if ((currentTimeInMs - currentTimeInMsForInterval) >= INTERVAL_SEND_DOWNLOAD_MESSAGE_TIME) {
                        currentTimeInMsForInterval = currentTimeInMs;
                        sendDownloadMessage(EXTERNAL_BINARY_DOWNLOADED_DATA_SIZE, bundle);
                        notifyDownloading();
                    }
                }
            }
            // Sends a final progress message with the complete byte count before the success
            // status.
            onDownloadSuccess(bundle);
        } catch (final Exception e) {
            // The same flag decides between a silent stop and a logged, toasted failure.
            if (mIsForcedStop) {
                onStop(bundle);
            } else {
                onFail(e, bundle);
            }
        } finally {
            // Streams are closed and the static progress and stop flag are cleared on success,
            // failure and stop alike; the service stops itself once no queued intents remain.
            FileUtils.safeCloseStream(inputStream);
            FileUtils.safeCloseStream(fos);
            onPostDownload();
        }
    }

    @Nullable
    private File prepareLocalFile(Bundle bundle) {
        // An existing file is deleted but not recreated; the FileOutputStream opened later creates
        // it again.
        File externalBinaryDictionaryFile = new File(mDownloadFilePath);
        if (externalBinaryDictionaryFile.exists()) {
            externalBinaryDictionaryFile.delete();
        } else {
            try {
                // Try to create parent directory before creating file
                if (externalBinaryDictionaryFile.getParentFile() != null) {
                    //noinspection ResultOfMethodCallIgnored
                    externalBinaryDictionaryFile.getParentFile().mkdirs();
                }

                // createNewFile returns false when the file could not be made, which is reported
                // like an I/O error.
                if (!externalBinaryDictionaryFile.createNewFile()) {
                    sendDownloadMessage(EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE, bundle);
                    showFailToast(EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE);
                    return null;
                }
            } catch (IOException e) {
                sendDownloadMessage(EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE, bundle);
                showFailToast(EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE);
                return null;
            }
        }
        return externalBinaryDictionaryFile;
    }

    /**
     * Reads the configuration for this one intent; the instance fields are overwritten by each
     * queued intent in turn.
     */
    private void getStartConfig(Intent intent) {
        mResources = getResources();
        mUrl = intent.getStringExtra(ExternalBinaryDictionaryDownloader.EXTRA_EXTERNAL_DOWNLOAD_URL);
        mDownloadFilePath = intent.getStringExtra(ExternalBinaryDictionaryDownloader.EXTRA_EXTERNAL_DOWNLOAD_FILE_PATH);
        mResultReceiver = intent.getParcelableExtra(ExternalBinaryDictionaryDownloader.EXTRA_EXTERNAL_DOWNLOAD_RESULT_RECEIVER);
        sLanguageCode = intent.getStringExtra(ExternalBinaryDictionaryDownloader.EXTRA_EXTERNAL_DOWNLOAD_LANGUAGE);
    }

    /**
     * Resets the shared state so the next queued intent starts with zero counts and no stop
     * request.
     */
    private void onPostDownload() {
        clearDownloadInfo();
        mIsForcedStop = false;
    }

    private static void clearDownloadInfo() {
        sLanguageCode = "";
        sDownloadedDataSize = 0;
        sDownloadFileSizeInByte = 0;
    }

    /**
     * Only sets the flag; the worker thread acts on it at its next loop pass.
     */
    public void stop() {
        mIsForcedStop = true;
    }

    /**
     * Called after a failure so the connection is released even when the error came before the
     * stream was opened.
     */
    private void disConnect() {
        try {
            if (mHttpURLConnection != null) {
                mHttpURLConnection.disconnect();
            }
        } catch (Exception e) {
            //mayn't happen
        }
    }

    /**
     * Removes the notification instead of marking it failed, and sends -1 sizes with the stop code
     * directly rather than the current counts.
     */
    private void onStop(Bundle bundle) {
        dismissDownloadingNotification();
        bundle.putInt(DICTIONARY_FILE_SIZE, STOP_DOWNLOAD_FILE_SIZE_VALUE);
        bundle.putInt(DOWNLOADED_DATA_SIZE, STOP_DOWNLOAD_DATA_SIZE_VALUE);
        if (mResultReceiver != null) {
            mResultReceiver.send(EXTERNAL_BINARY_DOWNLOAD_STOP, bundle);
        }
    }

    /**
     * Order: log, tell the receiver, toast, turn the notification into a dismissable warning, then
     * disconnect.
     */
    private void onFail(Exception e, Bundle bundle) {
        CrashLogger.logException(e);
        sendDownloadMessage(EXTERNAL_BINARY_DOWNLOAD_FAIL, bundle);
        showFailToast(EXTERNAL_BINARY_DOWNLOAD_FAIL);
        notifyDownloadFail();
        disConnect();
    }

    /**
     * Receiver gets the final byte count, then the success code; the broadcast tells other
     * components a new dictionary file exists.
     */
    private void onDownloadSuccess(Bundle bundle) {
        sendDownloadMessage(EXTERNAL_BINARY_DOWNLOADED_DATA_SIZE, bundle);
        sendDownloadMessage(EXTERNAL_BINARY_DOWNLOAD_SUCCESS, bundle);
        notifyDownloadSuccess();
        showSuccessToast();
        sendBroadcastSuccess();
    }

    private void showSuccessToast() {
        showToast(R.string.external_dictionary_download_status_success);
    }

    /**
     * Codes without a matching string produce no toast.
     */
    private void showFailToast(int type) {
        switch (type) {
            case EXTERNAL_BINARY_DOWNLOAD_FAIL:
                showToast(R.string.external_dictionary_download_status_fail);
                break;
            case EXTERNAL_BINARY_COULD_NOT_CREATE_STORAGE_FILE:
                showToast(R.string.external_dictionary_download_status_fail_storage);
                break;
            default:
                //ignore
                break;
        }
    }

    /**
     * Toasts must be shown from the main thread, so they are posted through the handler made in
     * onCreate.
     */
    private void showToast(final int stringId) {
        if (mHandler != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ExternalBinaryDictionaryDownloader.this, stringId, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * The same bundle is reused for every send, so each call overwrites the three values with the
     * current static state.
     */
    private void addBasicDownloadInfo(Bundle bundle) {
        bundle.putInt(DICTIONARY_FILE_SIZE, sDownloadFileSizeInByte);
        bundle.putString(DOWNLOADING_LANGUAGE, sLanguageCode);
        bundle.putInt(DOWNLOADED_DATA_SIZE, sDownloadedDataSize);
    }

    /**
     * Without a receiver, no message is sent and the counts are not copied into the bundle.
     */
    private void sendDownloadMessage(int downloadStatus, Bundle bundle) {
        if (mResultReceiver != null) {
            addBasicDownloadInfo(bundle);
            mResultReceiver.send(downloadStatus, bundle);
        }
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public ResultReceiver getResultReceiver() {
        return mResultReceiver;
    }

    public void setResultReceiver(ResultReceiver receiver) {
        mResultReceiver = receiver;
    }

    /**
     * Scans all running services of the app for this class name; any exception from the system
     * service is logged and treated as not running.
     */
    public static boolean isMyServiceRunning(Context context) {
        try {
            ActivityManager manager = (ActivityManager)
                    context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningServiceInfo> runningServiceInfoList
                    = manager.getRunningServices(Integer.MAX_VALUE);
            for (ActivityManager.RunningServiceInfo runningServiceInfo : runningServiceInfoList) {
                if (BINARY_DICTIONARY_DOWNLOAD_SERVICE.equals(runningServiceInfo.service.getClassName())) {
                    return true;
                }
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
        return false;
    }

    /**
     * Builds the notification once per download; the later notify methods only change progress,
     * text, icon and flags on this builder.
     */
    private void createNotificationBuilder() {
        Intent downloadIntent = new Intent(getApplicationContext(), SuggestionDictionaryDownloadActivity.class);
        downloadIntent.putExtra("startFromDownloadNotif", true);
        Intent suggDicIntent = new Intent(getApplicationContext(), SuggestionAndCorrectionSettingsActivity.class);
        Intent settingIntent = new Intent(getApplicationContext(), LbKeySettingsActivity.class);
        settingIntent.setAction("LBKEY_SETTING.backFromExternalDownloadDictionary");
        suggDicIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        // Back stack is settings, then suggestion settings, then the download screen on top;
        // request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
        // extras.
        sPendingIntent = TaskStackBuilder.create(getApplicationContext())
                .addNextIntentWithParentStack(settingIntent)
                .addNextIntentWithParentStack(suggDicIntent)
                .addNextIntentWithParentStack(downloadIntent)
                .getPendingIntent(0, PendingIntent.FLAG_UPDATE_CURRENT);

        mNotifManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
        mBuilder = new NotificationCompat.Builder(this);
        mBuilder.setContentTitle(mResources.getString(R.string.external_dictionary_download_notification_title))
                .setContentText(mResources.getString(R.string.external_dictionary_download_notification_content_downloading))
                .setOngoing(true)
                .setSmallIcon(android.R.drawable.stat_sys_download)
                .setContentIntent(sPendingIntent)
                .setTicker("");
    }

    private void startDownloadNotification() {
        // An indeterminate bar is shown until the first progress update sets a real percentage.
        mBuilder.setProgress(0, 0, true).setContentText(mResources.getString(R.string.external_dictionary_download_notification_content_downloading));
        mNotifManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void notifyDownloading() {
        // long arithmetic so that large files do not overflow the percentage
        boolean unknownSize = sDownloadFileSizeInByte <= 0;
        // Example: 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 = 25 percent.
        int percent = unknownSize ? 0 : (int) (sDownloadedDataSize * 100L / sDownloadFileSizeInByte);
        mBuilder.setProgress(100, percent, unknownSize).setContentInfo(unknownSize ? "" : percent + "%")
                .setContentIntent(sPendingIntent)
                .setContentText(mResources.getString(R.string.external_dictionary_download_notification_content_downloading));
        mNotifManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void notifyDownloadFail() {
        // Failure clears the bar, makes the notification dismissable and cancelled on tap, and
        // swaps to a warning icon.
        mBuilder.setProgress(0, 0, false).setContentText(mResources.getString(R.string.external_dictionary_download_notification_content_fail))
                .setContentInfo("").setOngoing(false).setAutoCancel(true).setContentIntent(sPendingIntent)
                .setSmallIcon(android.R.drawable.stat_sys_warning);
        mNotifManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void notifyDownloadSuccess() {
        mBuilder.setProgress(0, 0, false).setContentText(mResources.getString(R.string.external_dictionary_download_notification_content_success))
                .setOngoing(false).setContentInfo("").setContentIntent(sPendingIntent).setAutoCancel(true)
                .setSmallIcon(android.R.drawable.stat_sys_download_done);
        mNotifManager.notify(NOTIFICATION_ID, mBuilder.build());
    }

    private void dismissDownloadingNotification() {
        // Uses the same id as every other notify call, so it removes the only notification this
        // service posts.
        mNotifManager.cancel(NOTIFICATION_ID);
    }

    /**
     * The static getters expose the state of the current download and return the cleared values
     * once it ends.
     */
    public static String getLanguageCode() {
        return sLanguageCode;
    }

    public static int getDownloadFileSizeInByte() {
        return sDownloadFileSizeInByte;
    }

    public static int getDownloadedDataSize() {
        return sDownloadedDataSize;
    }

    /**
     * Lets a bound client get this instance to call stop() or the accessors.
     */
    public class BinaryDictionaryBinder extends Binder {
        public ExternalBinaryDictionaryDownloader getService() {
            return ExternalBinaryDictionaryDownloader.this;
        }
    }

    /**
     * Sent from the application context with only an action and no extras.
     */
    public void sendBroadcastSuccess() {
        Intent intent = new Intent();
        intent.setAction("com.quadeno.inputmethod.labankey.external.suggestion.newDict");
        getApplicationContext().sendBroadcast(intent);
    }
}
