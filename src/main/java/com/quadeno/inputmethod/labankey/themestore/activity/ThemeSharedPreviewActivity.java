/*
 * Preview screen for one community-shared theme, filling in the hooks of ThemePreviewActivity from
 * a single SharedThemeInfo. The theme arrives either whole, as a parcelable in the launching
 * intent, or as an id handed to GetThemeInfo on the thread pool. setThemeInfo replaces the held
 * theme. Downloads go through ThemeDownloadManager, and any local copy is found in CustomizationDb
 * by its shared id.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;

public class ThemeSharedPreviewActivity extends ThemePreviewActivity {
    private SharedThemeInfo mSharedThemeInfo;
    private String[] mSnapShotLinks;

    /**
     * Sends the whole theme object, so the preview can show it without fetching; the caller's
     * result arrives under request code 100.
     */
    public static void start(Activity activity, SharedThemeInfo themeInfo) {
        Intent intent = new Intent(activity, ThemeSharedPreviewActivity.class);
        intent.putExtra("extra_theme_info", themeInfo);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Sends only the id, so initThemeInfo must fetch the details in the background before anything
     * can be shown.
     */
    public static void start(Activity activity, String themeId) {
        Intent intent = new Intent(activity, ThemeSharedPreviewActivity.class);
        intent.putExtra("extra_theme_id", themeId);
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void initThemeInfo() {
        Intent intent = getIntent();
        // The parcelable extra wins when both extras are present, and a null parcel closes the
        // screen. With neither extra, nothing is loaded here.
        if (intent.hasExtra("extra_theme_info")) {
            mSharedThemeInfo = intent.getExtras().getParcelable("extra_theme_info");
            if (mSharedThemeInfo != null) initData();
            else finish();
        } else if (intent.hasExtra("extra_theme_id")) {
            final String themeId = intent.getExtras().getString("extra_theme_id");
            // Runs on the thread pool executor so it does not wait behind other AsyncTasks on the
            // default serial executor.
            new GetThemeInfo(themeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    @Override
    public DownloadableTheme.InstallStatus getInstallStatus() {
        // This getter and those below read mSharedThemeInfo with no null check, so they need the
        // theme to be set first.
        return mSharedThemeInfo.getInstallStatus(getApplicationContext());
    }

    @Override
    protected String getThemeId() {
        return mSharedThemeInfo.id;
    }

    @Override
    protected String getName() {
        return mSharedThemeInfo.getName();
    }

    @Override
    protected String[] getSnapshotLinks() {
        // Built once and then reused; a shared theme has only one preview image, which is why
        // getThemeNumber returns 1.
        if (mSnapShotLinks == null) {
            mSnapShotLinks = new String[]{mSharedThemeInfo.imageLink};
        }
        return mSnapShotLinks;
    }

    @Override
    protected int getThemeNumber() {
        return 1;
    }

    @Override
    protected String getUserName() {
        return mSharedThemeInfo.userName;
    }

    @Override
    protected String getDownloadId() {
        return mSharedThemeInfo.getDownloadId();
    }

    @Override
    protected void updateStatus() {
        mSharedThemeInfo.updateInstallStatus(getApplicationContext());
    }

    @Override
    protected long getNumberOfDownloaded() {
        return mSharedThemeInfo.numOfDownloaded;
    }

    @Override
    protected int getNumberOfLike() {
        return mSharedThemeInfo.numOfLike;
    }

    @Override
    protected void initLocalThemeInfo() {
        // Looks for a saved customization with this shared id; if one exists it is turned into a
        // ThemeInfo and added to the base class's mLocalThemeInfos, otherwise the list is left as
        // it is.
        final CustomizationDb db = CustomizationDb.getIntance(getApplicationContext());
        final SharedCustomizationInfo info = db.customThemes.loadBySharedIdWithSharingInfo(getThemeId());
        if (info != null) {
            final ThemeInfo themeInfo = info.toTheme();
            mLocalThemeInfos.add(themeInfo);
        }
    }

    @Override
    protected void actionDownload() {
        // With no connection it only shows a long toast; otherwise it queues the download and
        // redraws the button to show the new state.
        if (NetworkUtils.isNetworkConnected(this)) {
            ThemeDownloadManager.getInstance(getApplicationContext()).downloadTheme(mSharedThemeInfo);
            initDownloadButton();
        } else {
            Toast.makeText(this, getString(R.string.themestore_no_network), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void setThemeInfo(DownloadableTheme themeInfo) {
        // The cast requires a SharedThemeInfo; any other DownloadableTheme throws
        // ClassCastException.
        mSharedThemeInfo = (SharedThemeInfo)themeInfo;
    }
}
