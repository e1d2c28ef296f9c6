/*
 * Runs theme downloads one at a time through the system DownloadManager while keeping a queue of
 * pending themes. downloadTheme enqueues a request only when idle, sets mIdDownloading and
 * mThemeDownloading, and starts a Timer. The Timer polls every five seconds on the main looper to
 * update progress or to detect a vanished download. When DownloadManager reports completion,
 * onReceiverDownloadCompleted moves a package theme from the temp folder to the themes folder, or
 * imports a shared theme into CustomizationDb. It then calls onDownloadCompleted, which resets the
 * state, and downloadNextTheme, which starts another queued entry. Progress is announced to the
 * rest of the app with broadcasts.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.DownloadUtils;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.io.ThemeImporter;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;
import com.quadeno.inputmethod.labankey.user.UserAPI;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * ThemeDownloadManager. Contains all downloading theme.
 */
public class ThemeDownloadManager {
    /**
     * Broadcast actions sent through Context.sendBroadcast; EXTRA_THEME_ID carries a theme's
     * download id string.
     */
    public static final String ACTION_DOWNLOAD_START = "com.quadeno.labankey.action.download.start";
    public static final String ACTION_DOWNLOADING = "com.quadeno.labankey.action.downloading";
    public static final String ACTION_DOWNLOAD_COMPLETED = "com.quadeno.labankey.action.download.completed";
    public static final String ACTION_DELETED = "com.quadeno.labankey.action.deleted";

    public static final String EXTRA_THEME_ID = "extra_theme_id";
    private static final String THEM_FOLDER_TEMP = "temp";
    private static final String THEM_FOLDER = "themes";
    public static final String DATA_PATH = "/Android/data/com.quadeno.inputmethod.labankey";
    /**
     * Computed once at class load from the external storage root. THEME_PATH holds finished theme
     * files and THEME_PATH_TEMP holds in-progress downloads, each file named by its theme's
     * getDownloadId().
     */
    public static final String DATA_PATH_FULL = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/com.quadeno.inputmethod.labankey";
    public static final String THEME_PATH = DATA_PATH_FULL + File.separator + THEM_FOLDER + File.separator;
    public static final String THEME_PATH_TEMP = DATA_PATH_FULL + File.separator + THEM_FOLDER_TEMP + File.separator;

    private static ThemeDownloadManager sInstance;
    private DownloadManager mDownloadManager;
    private File mDirThemeTemp;
    private File mDirTheme;
    private Context mContext;
    private Timer mTimer;
    /**
     * Keyed by download id, so adding a theme twice keeps one entry. The active theme stays in the
     * map until onDownloadCompleted removes it. HashMap order is unspecified, so the next download
     * is not necessarily the oldest request.
     */
    public HashMap<String, DownloadableTheme> sThemesDownloadingQueue = new HashMap<>();
    /**
     * -1 means idle; any other value is the DownloadManager id of mThemeDownloading. Every
     * completion or stop path resets it to -1.
     */
    public long mIdDownloading = -1;
    public DownloadableTheme mThemeDownloading = null;

    private SharedPreferences mSharedPreferences;
    private  static final String PREFERENCE_THEMEMANAGER_FILE = "thememanager_file";
    /**
     * Prefix for per-id preference keys. Only the presence of a key is checked; its stored value
     * is never read.
     */
    private static final String KEY_THEME_PACKAGE_DOWNLOADED = "key_theme_package_downloaded_";

    /**
     * Both folders are created eagerly, and failures of mkdirs are not checked here.
     */
    public  ThemeDownloadManager(Context context) {
        mContext = context;
        mDownloadManager = (DownloadManager) mContext.getSystemService(Context.DOWNLOAD_SERVICE);
        mDirThemeTemp = new File(THEME_PATH_TEMP);
        if (!mDirThemeTemp.exists()) {
            mDirThemeTemp.mkdirs();
        }
        mDirTheme = new File(THEME_PATH);
        if (!mDirTheme.exists()) {
            mDirTheme.mkdirs();
        }

        mSharedPreferences = mContext.getSharedPreferences(PREFERENCE_THEMEMANAGER_FILE, Context.MODE_PRIVATE);
    }

    /**
     * The first call decides the stored context, which is the application context so that no
     * activity is retained. Later context arguments are ignored.
     */
    public static ThemeDownloadManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new ThemeDownloadManager(context.getApplicationContext());
        }
        return sInstance;
    }

    public File getDirTheme() {
        return mDirTheme;
    }

    public File getDirThemeTemp() {
        return mDirThemeTemp;
    }

    /**
     * Returns the live map, so callers see and can change the queue directly.
     */
    public HashMap<String, DownloadableTheme> getThemesDownloadingQueue() {
        return sThemesDownloadingQueue;
    }

    public DownloadableTheme getThemeDownloading() {
        return mThemeDownloading;
    }

    public long getIdDownloading() {
        return mIdDownloading;
    }

    /**
     * Download theme
     *
     * @param themeInfo ThemeInfo
     */
    public void downloadTheme(final DownloadableTheme themeInfo) {
        // Offline requests are rejected before the queue is touched, so the theme is not
        // remembered for later.
        if (!NetworkUtils.isNetworkConnected(mContext)) {
            Toast.makeText(mContext, mContext.getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
            return;
        }

        try {
            // A new DownloadManager request is created only when nothing is active; otherwise
            // execution skips to the queue insert below and the theme waits its turn.
            if (mIdDownloading == -1) {
                if (!DownloadUtils.isStorageReady()) {
                    Toast.makeText(mContext, mContext.getString(R.string.external_dictionary_download_status_fail_storage), Toast.LENGTH_LONG).show();
                    return;
                }
                // The URL passes through Servers.map before parsing.
                DownloadManager.Request request = new DownloadManager.Request(Uri.parse(Servers.map(themeInfo.getDownloadUrl())));
                request.setTitle(themeInfo.getName());
                // Any leftover temp file from an earlier attempt with the same id is removed, so
                // the new download writes to a fresh destination.
                File fileTemp = new File(mDirThemeTemp, themeInfo.getDownloadId());
                if (fileTemp.exists()) {
                    fileTemp.delete();
                }
                // The temp file itself: a public-directory destination must be a standard one from API 29.
                request.setDestinationUri(Uri.fromFile(fileTemp));

                // State is set only after enqueue returns, so a failure in enqueue leaves
                // mThemeDownloading null and reaches the catch.
                mIdDownloading = mDownloadManager.enqueue(request);
                mThemeDownloading = themeInfo;
                // Only LabanThemeInfo downloads are recorded in preferences; stopThemeDownloading
                // removes the record.
                if (themeInfo instanceof LabanThemeInfo){
                    saveThemePackageDownloaded(mThemeDownloading.getDownloadId());
                }
                // The download is recorded locally when no user email is set, and synced through
                // UserAPI otherwise.
                if (TextUtils.isEmpty(UserInfo.getInstance(mContext).getEmail())) {
                    DBHelper.getInstance(mContext).insertDownloadedTheme(themeInfo);
                } else {
                    UserAPI.getInstance(mContext).syncDownloadedTheme(themeInfo.getDownloadId());
                }

                // Start checking task
                mTimer = new Timer();
                // TimerTask runs on a background thread; posting to the main looper keeps field
                // access and Toasts on the main thread.
                final Handler handler = new Handler(Looper.getMainLooper());
                mTimer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The timer may fire after a reset, so an idle state skips the
                                // check.
                                if (mIdDownloading != -1) {
                                    DownloadManager.Query q = new DownloadManager.Query();
                                    q.setFilterById(mIdDownloading);
                                    Cursor cursor = mDownloadManager.query(q);
                                    // An id that DownloadManager no longer knows is treated as
                                    // finished, and the queue moves on without waiting for a
                                    // completion broadcast.
                                    if (cursor == null || cursor.getCount() == 0) {
                                        if (cursor != null) {
                                            cursor.close();
                                        }
                                        // Download is gone: finish it and go on with the queue
                                        onDownloadCompleted();
                                        downloadNextTheme();
                                    } else {
                                        cursor.close();
                                        updateThemeDownloading();
                                    }
                                }
                            }
                        });
                    }
                }, 5000, 5000);
            }

            // When a download is already active, this is the only effect of the call besides the
            // broadcast. A duplicate id keeps the object queued first.
            if (!sThemesDownloadingQueue.containsKey(themeInfo.getDownloadId())) {
                sThemesDownloadingQueue.put(themeInfo.getDownloadId(), themeInfo);
            }
            // Send action download started
            sendActionDownloadStart();
        } catch (Exception ex) {
            // A failure during setup finishes whatever is active and tries the next queued theme.
            // Errors from that recovery are swallowed.
            try {
                // Send action download completed
                onDownloadCompleted();
                downloadNextTheme();
            } catch (Exception e) {
            }
            ex.printStackTrace();
        }
    }

    public void saveThemePackageDownloaded(String packageName){
        String key = KEY_THEME_PACKAGE_DOWNLOADED+packageName;
        // commit writes synchronously, so isExistsThemePackageDownloaded sees the key right after
        // this returns.
        mSharedPreferences.edit().putString(key, "").commit();
    }

    public boolean isExistsThemePackageDownloaded(String packageName){
        String key = KEY_THEME_PACKAGE_DOWNLOADED+packageName;
        return  mSharedPreferences.contains(key);
    }

    public void removeThemePackageDownloaded(String packageName){
        String key = KEY_THEME_PACKAGE_DOWNLOADED+packageName;
        mSharedPreferences.edit().remove(key).commit();
    }

    /**
     * The file moves to the themes folder only if the temp file parses as a package archive;
     * otherwise it stays in the temp folder. The result of renameTo is not checked.
     */
    private void moveThemeToCorrectFolder() {
        if (mThemeDownloading != null) {
            mDirTheme = new File(THEME_PATH);
            if (!mDirTheme.exists()) {
                mDirTheme.mkdirs();
            }

            File fileOut = new File(mDirTheme, mThemeDownloading.getDownloadId());
            if (fileOut.exists()) {
                fileOut.deleteOnExit();
            }
            File fileTemp = new File(mDirThemeTemp, mThemeDownloading.getDownloadId());
            PackageInfo packageInfo = mContext.getPackageManager().getPackageArchiveInfo(fileTemp.getAbsolutePath(), 0);
            if (packageInfo != null) {
                fileTemp.renameTo(fileOut);
            }
        }
    }

    /**
     * An empty queue does nothing. Callers reset state with onDownloadCompleted first, so
     * downloadTheme finds mIdDownloading at -1 and starts a new request.
     */
    private void downloadNextTheme() {
        if (sThemesDownloadingQueue.size() > 0) {
            if (!DownloadUtils.isStorageReady()) {
                Toast.makeText(mContext, mContext.getString(R.string.external_dictionary_download_status_fail_storage), Toast.LENGTH_LONG).show();

                // clear download queue
                onDownloadCompleted();
                // With storage unavailable, every pending theme is dropped instead of retried.
                sThemesDownloadingQueue.clear();

                return;
            }

            // Takes whichever value the HashMap yields first. That theme stays in the map, and
            // downloadTheme's containsKey check prevents a duplicate entry.
            DownloadableTheme themeInfo = (DownloadableTheme) sThemesDownloadingQueue.values().toArray()[0];
            downloadTheme(themeInfo);
        }
    }

    /**
     * The order matters: the completion broadcast is sent while mThemeDownloading is still set,
     * because sendActionDownloadCompleted adds the id extra only when a theme is active.
     */
    private void onDownloadCompleted() {
        if (mThemeDownloading != null) {
            mThemeDownloading.updateProgress(0);
            sThemesDownloadingQueue.remove(mThemeDownloading.getDownloadId());

            sendActionDownloadCompleted(mThemeDownloading.getDownloadId());
            mThemeDownloading = null;
        }

        if (mTimer != null) {
            mTimer.cancel();
            mTimer = null;
        }

        // Marks the manager idle, so the next downloadTheme call enqueues a new request.
        mIdDownloading = -1;
    }

    /**
     * Stop downloading
     *
     * @param themeInfo ThemeInfo
     */
    public void stopThemeDownloading(final DownloadableTheme themeInfo) {
        // The DownloadManager request is cancelled only when the stopped theme is the active one.
        // A theme that is only queued is just removed from the map.
        if (mThemeDownloading != null && themeInfo.getDownloadId().equals(mThemeDownloading.getDownloadId())) {
            if (mIdDownloading != -1) {
                mThemeDownloading.updateProgress(0);
                mDownloadManager.remove(mIdDownloading);
                mIdDownloading = -1;
                if (mTimer != null) {
                    mTimer.cancel();
                    mTimer = null;
                }
            }
        }
        sThemesDownloadingQueue.remove(themeInfo.getDownloadId());
        // The preference marker is cleared for every theme type, even those that never set it.
        removeThemePackageDownloaded(themeInfo.getDownloadId());
    }

    /**
     * Get downloading status
     *
     * @param downloadId Download Id
     * @return status
     */
    public int getDownloadStatus(long downloadId) {
        // Returns -1 for an unknown id or a failed query. The finally block closes the cursor even
        // on the early return.
        try {
            DownloadManager.Query q = new DownloadManager.Query();
            q.setFilterById(downloadId);
            Cursor cursor = mDownloadManager.query(q);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        cursor.moveToFirst();
                        return cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    }
                } finally {
                    cursor.close();
                }
            }
        } catch (Exception ex) {
        }

        return -1;
    }

    private void updateThemeDownloading() {
        // Called from the timer's main-thread check, and it returns early when there is no active
        // download to report on.
        if (mDownloadManager == null || mIdDownloading == -1 || mThemeDownloading == null) {
            return;
        }

        DownloadManager.Query q = new DownloadManager.Query();
        q.setFilterById(mIdDownloading);
        try {
            Cursor cursor = mDownloadManager.query(q);
            if (cursor != null) {
                if (cursor.getCount() > 0) {
                    cursor.moveToFirst();
                    int status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
                    // A failed download is finished here, and the progress broadcast below is
                    // still sent for this poll.
                    if (status == DownloadManager.STATUS_FAILED) {
                        onDownloadCompleted();
                    } else if (status == DownloadManager.STATUS_RUNNING) {
                        int downloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                        int total = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
                        if (downloaded > 0 && total > 0) {
                            // Integer percentage: for example, 300000 of 1200000 bytes gives
                            // 30000000 / 1200000 = 25. The multiplication stays within int range
                            // only up to 21474836 bytes downloaded.
                            int progress = (downloaded * 100) / total;
                            mThemeDownloading.updateProgress(progress);
                        }
                    }
                    // Sent on every poll while the entry exists, whatever its status.
                    sendActionDownloading();// update progress bar downloading
                }
                cursor.close();
            }
        } catch (Exception e) {
        }
    }

    /**
     * The status is read for idDownloading, but the file handling acts on mThemeDownloading
     * without comparing the two ids. Work before the final post runs on the caller's thread.
     */
    public void onReceiverDownloadCompleted(long idDownloading) {
        int status = getDownloadStatus(idDownloading);
        if (status == DownloadManager.STATUS_SUCCESSFUL) {
            if (mThemeDownloading instanceof LabanThemeInfo) {
                moveThemeToCorrectFolder();
            } else if (mThemeDownloading instanceof SharedThemeInfo) {
                final SharedThemeInfo themeInfo = (SharedThemeInfo) mThemeDownloading;
                File file = new File(mDirThemeTemp, mThemeDownloading.getDownloadId());
                try {
                    final CustomizationDb db = CustomizationDb.getIntance(mContext);
                    final ThemeImporter themeImporter = new ThemeImporter(mContext);
                    final SharedCustomizationInfo newInfo = new SharedCustomizationInfo(
                            themeImporter.importThemeFrom(file.getPath(), mThemeDownloading.getPlatform()));
                    newInfo.sharedId = themeInfo.id;
                    newInfo.sharedName = themeInfo.getName();
                    newInfo.sharingUserName = themeInfo.userEmail;
                    newInfo.version = themeInfo.versionCode;

                    // An existing record with the same sharedId is updated and keeps its local id,
                    // so downloading a theme again replaces it instead of duplicating it.
                    SharedCustomizationInfo oldInfo = db.customThemes.loadBySharedIdWithSharingInfo(newInfo.sharedId);
                    if (oldInfo != null) {
                        newInfo.id = oldInfo.id;
                        db.customThemes.update(newInfo);
                    } else {
                        db.customThemes.insert(newInfo);
                    }
                } catch (ThemeImporter.ImportException ex) {
                    // ImportException messages are shown to the user; other errors are only
                    // logged.
                    showToast(ex.getMessage());
                    file.delete();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    file.delete();
                } finally {
                    // The finally block deletes the temp file on every path, so a shared theme
                    // survives only as its database record.
                    file.delete();
                }
            }
        } else {
            // Any status other than success lands here, including -1 from getDownloadStatus.
            showToast(mContext.getString(R.string.not_exists_theme));
        }

        // Finish and continue with the queue on the main thread
        final Handler handler = new Handler(Looper.getMainLooper());
        // The reset and the start of the next download are posted to the main looper, matching the
        // thread used by the timer checks.
        handler.post(new Runnable() {
            @Override
            public void run() {
                onDownloadCompleted();
                downloadNextTheme();
            }
        });
    }

    /**
     * Posting lets background callers show a Toast, which needs a looper thread.
     */
    private void showToast(final String msg) {
        final Handler handler = new Handler(Looper.getMainLooper());
        handler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Carries no extra and is sent on each progress poll.
     */
    private void sendActionDownloading() {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOADING);
        mContext.sendBroadcast(intent);
    }


    private void sendActionDownloadStart() {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_START);
        DownloadableTheme themeInfo = getThemeDownloading();
        if (themeInfo != null) {
            intent.putExtra(EXTRA_THEME_ID, themeInfo.getDownloadId());
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * The id extra is added only while a download is active, even though the id is passed in.
     */
    public void sendActionDownloadCompleted(String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DOWNLOAD_COMPLETED);
        DownloadableTheme themeInfo = getThemeDownloading();
        if (themeInfo != null) {
            intent.putExtra(EXTRA_THEME_ID, id);
        }
        mContext.sendBroadcast(intent);
    }

    /**
     * Broadcasts ACTION_DELETED with the given id.
     */
    public void sendActionUpdateTheme(String id) {
        Intent intent = new Intent();
        intent.setAction(ACTION_DELETED);
        intent.putExtra(EXTRA_THEME_ID, id);
        mContext.sendBroadcast(intent);
    }
}
