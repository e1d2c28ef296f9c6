/*
 * Preview screen for a theme opened from a social link. It differs from the plain shared preview
 * in how it fetches the theme and how it shows names. The extra present picks the lookup:
 * "extra_theme_id" uses getThemeInfoFromSocial and "extra_social_theme_id" uses getThemeInfo. Both
 * results pass through a step that blanks the placeholder name of iOS themes, then go on to
 * GetThemeInfo's own onPostExecute. Like counts are hidden, the author line is removed when the
 * name is empty, and install state is refreshed on each resume once the theme is loaded.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Toast;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

public class ThemeSocialSharedPreviewActivity extends ThemePreviewActivity {
    /**
     * Placeholder name that is blanked for iOS themes; getName then falls back to the localized
     * label.
     */
    private static final String NO_NAME = "No name";
    private SharedThemeInfo mSharedThemeInfo;
    private String[] mSnapShotLinks;

    /**
     * Stores the id under "extra_theme_id", which initThemeInfo resolves through the social
     * lookup.
     */
    public static void start(Activity activity, String themeId) {
        Intent intent = new Intent(activity, ThemeSocialSharedPreviewActivity.class);
        intent.putExtra("extra_theme_id", themeId);
        activity.startActivityForResult(intent, 100);
    }

    /**
     * Stores the id under "extra_social_theme_id", which initThemeInfo resolves through the
     * regular store lookup.
     */
    public static void startSocialTheme(Activity activity, String themeId) {
        Intent intent = new Intent(activity, ThemeSocialSharedPreviewActivity.class);
        intent.putExtra("extra_social_theme_id", themeId);
        activity.startActivityForResult(intent, 100);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // INVISIBLE rather than GONE hides the like views but keeps their space in the layout.
        findViewById(R.id.viewLike).setVisibility(View.INVISIBLE);
        findViewById(R.id.tvLikeNumber).setVisibility(View.INVISIBLE);
    }

    @Override
    protected void initThemeInfo() {
        // The counter is logged on every initThemeInfo call, before the extras are checked, so a
        // call that ends in finish is counted too.
        CounterLogger.log(this, "lbk_op_fb");
        Intent intent = getIntent();
        if (intent.hasExtra("extra_theme_id")) {
            final String themeId = intent.getExtras().getString("extra_theme_id");
            // The anonymous subclass replaces only the network call and adds the name step;
            // super.onPostExecute still gets the result, even when it is null.
            new GetThemeInfo(themeId) {
                @Override
                protected DownloadableTheme doInBackground(Void... voids) {
                    return StoreApi.ThemeStore.getThemeInfoFromSocial(getApplicationContext(), themeId);
                }

                @Override
                protected void onPostExecute(DownloadableTheme sharedThemeInfo) {
                    // The null check protects the getPlatform call when the fetch fails; the null
                    // result is still passed on to super.
                    if (sharedThemeInfo != null && sharedThemeInfo.getPlatform().isIOs()) {
                        if (NO_NAME.equals(sharedThemeInfo.getName()))
                            sharedThemeInfo.setName("");
                    }
                    super.onPostExecute(sharedThemeInfo);
                }

            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else if (intent.hasExtra("extra_social_theme_id")) {
            final String themeId = intent.getExtras().getString("extra_social_theme_id");
            new GetThemeInfo(themeId) {
                @Override
                protected DownloadableTheme doInBackground(Void... voids) {
                    return StoreApi.ThemeStore.getThemeInfo(getApplicationContext(), themeId);
                }

                @Override
                protected void onPostExecute(DownloadableTheme sharedThemeInfo) {
                    // Same step as in the other branch. For example, an iOS theme named "No name"
                    // becomes "", and getName then shows the keyboard_theme string.
                    if (sharedThemeInfo != null && sharedThemeInfo.getPlatform().isIOs()) {
                        if (NO_NAME.equals(sharedThemeInfo.getName()))
                            sharedThemeInfo.setName("");
                    }
                    super.onPostExecute(sharedThemeInfo);
                }
            }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        } else finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Stays null until the fetch finishes, so a resume before then skips the refresh. After
        // that, each return to the screen re-reads the install status and redraws the download
        // button.
        if (mSharedThemeInfo != null) {
            mSharedThemeInfo.updateInstallStatus(this);
            initDownloadButton();
        }
    }

    @Override
    protected void initData() {
        super.initData();
        // Runs after the base initData has filled the views, and removes the author line
        // completely (GONE) when there is no user name.
        if (TextUtils.isEmpty(getUserName())) {
            final View userNameView = findViewById(R.id.tvSum);
            userNameView.setVisibility(View.GONE);
        }
    }

    @Override
    public DownloadableTheme.InstallStatus getInstallStatus() {
        return mSharedThemeInfo.getInstallStatus(getApplicationContext());
    }

    @Override
    protected String getThemeId() {
        return mSharedThemeInfo.id;
    }

    @Override
    protected String getName() {
        // Shows the stored name only when it is non-empty and the theme is not from iOS; an iOS
        // theme always shows the generic label, even if it has a real name.
        return !TextUtils.isEmpty(mSharedThemeInfo.getName()) && !mSharedThemeInfo.getPlatform().isIOs() ?
                mSharedThemeInfo.getName() :
                getString(R.string.keyboard_theme);
    }

    @Override
    protected String[] getSnapshotLinks() {
        // Built once with one link, which matches getThemeNumber returning 1.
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
        final CustomizationDb db = CustomizationDb.getIntance(getApplicationContext());
        // If a local customization has this shared id, its ThemeInfo is added to mLocalThemeInfos;
        // otherwise the list is unchanged.
        final SharedCustomizationInfo info = db.customThemes.loadBySharedIdWithSharingInfo(getThemeId());
        if (info != null) {
            final ThemeInfo themeInfo = info.toTheme();
            mLocalThemeInfos.add(themeInfo);
        }
    }

    @Override
    protected void actionDownload() {
        // With no connection it only shows a toast; otherwise it queues the download and updates
        // the button.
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
