/*
 * Shows a theme from the store as a swipeable set of snapshot images with its title, like and
 * download counts, and one action button that reads Download, a price, Update, Downloading or Use.
 * The theme arrives either as a parcelable in the launching intent or as an id that GetThemeInfo
 * fetches in the background; either way initData then fills the views, builds the pager and sets
 * the button. The button runs a storage permission check, then a purchase (redeem balance or
 * billing) or a download. Once the theme is installed, it applies the snapshot page's matching
 * local theme. Download broadcasts and onResume re-read the install status and refresh the button
 * and the local theme list.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quadeno.customviews.CustomDialog;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.DownloadUtils;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.ViewAnimHelper;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalThemeObject;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemesParser;
import com.quadeno.inputmethod.labankey.themestore.utils.Utils;
import com.quadeno.inputmethod.labankey.themestore.view.CirclePageIndicator;
import com.quadeno.inputmethod.labankey.user.UserAPI;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.billing.BillingUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ThemePreviewActivity extends AppCompatActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final String EXTRA_THEME_INFO = "extra_theme_info";
    public static final String EXTRA_THEME_ID = "extra_theme_id";
    public static final String EXTRA_SOCIAL_THEME_ID = "extra_social_theme_id";
    public static final int REQUEST_CODE_PREVIEW_THEME = 100;

    /**
     * One entry per theme found inside the downloaded package, in parsed order. onClickButton and
     * isThemeSelected index it with the pager position, so its order is expected to match the
     * snapshot pages.
     */
    public ArrayList<ThemeInfo> mLocalThemeInfos = new ArrayList<>();

    private ViewPager mViewPager;
    private MyPagerAdapter mPagerAdapter;
    private CirclePageIndicator mIndicator;

    private TextView mTvTitle;
    private TextView mTvNumberOrUserName;
    private TextView mTvStatus;
    private TextView mTvDownNumber;
    private TextView mTvLikeNumber;

    private TextView mTvLike;
    private ImageButton mIvLike;

    private LabanThemeInfo mThemeInfo;

    private View mInfoView;
    private View mLoadingView;

    private ThemeDownloadManager mThemeDownloadManager;
    private SharedPreferences mPrefs;

    private BillingHelper mBillingHelper;

    /**
     * Selects the icon of the settings-guide dialog in showGuideOpenSetting; only TYPE_CONTACT
     * changes it.
     */
    private final int TYPE_STORAGE = 0;
    private final int TYPE_CONTACT = 1;

    /**
     * Entry point when the caller already holds the full theme object. It is passed as a
     * parcelable, so no network fetch is needed. Both start overloads use
     * REQUEST_CODE_PREVIEW_THEME, so the caller sees the result under that code.
     */
    public static void start(Activity activity, LabanThemeInfo themeInfo) {
        CounterLogger.log(activity, "lbk_otd");

        Intent intent = new Intent(activity, ThemePreviewActivity.class);
        intent.putExtra(ThemePreviewActivity.EXTRA_THEME_INFO, themeInfo);
        activity.startActivityForResult(intent, REQUEST_CODE_PREVIEW_THEME);

    }

    /**
     * Entry point when only an id is known; initThemeInfo then loads the theme with GetThemeInfo
     * before anything is shown.
     */
    public static void start(Activity activity, String themeId) {
        CounterLogger.log(activity, "lbk_otd");

        Intent intent = new Intent(activity, ThemePreviewActivity.class);
        intent.putExtra(ThemePreviewActivity.EXTRA_THEME_ID, themeId);
        activity.startActivityForResult(intent, REQUEST_CODE_PREVIEW_THEME);

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Pairs with the slide_down exit in finish, so the screen enters from below and leaves
        // downward.
        overridePendingTransition(R.anim.slide_up, 0);
        // The receiver is registered only while the activity is visible and is unregistered in
        // onStop. Download progress that happens in the background is picked up by onResume
        // instead.
        registerDownloadBroadcast();
    }

    @Override
    protected void onStop() {
        super.onStop();
        unRegisterDownloadBroadcast();
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(0, R.anim.slide_down);
    }

    private void registerDownloadBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quadeno.labankey.action.download.completed");
        intentFilter.addAction("com.quadeno.labankey.action.downloading");
        intentFilter.addAction("com.quadeno.labankey.action.deleted");
        registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unRegisterDownloadBroadcast() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException, so the
        // failure is caught and logged instead of crashing onStop.
        try {
            unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsValues.setAppLocale(this);

        if (mBillingHelper != null) {
            mBillingHelper.connect();
        }

        // mPagerAdapter is created only in initialisePaging, which runs at the end of initData.
        // While the theme is still being fetched by id it is null, and this refresh is skipped.
        // Otherwise the status is re-read first so that the local theme list, the pages and the
        // button all use the new install state, for example after returning from a purchase.
        if (mPagerAdapter != null) {
            updateStatus();
            initLocalThemeInfo();
            mPagerAdapter.notifyDataSetChanged();
            initDownloadButton();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (mBillingHelper != null) {
            mBillingHelper.release();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The window flag is added before super.onCreate and setContentView so the status bar is
        // translucent from the first layout.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);

        super.onCreate(savedInstanceState);
        SettingsValues.setAppLocale(this);
        setContentView(R.layout.activity_theme_preview);

        mThemeDownloadManager = ThemeDownloadManager.getInstance(this);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        mBillingHelper = new BillingHelper(this);

        initView();
        initThemeInfo();

        final FrameLayout rootView = (FrameLayout) findViewById(R.id.rootView);
        // Tapping the area outside the preview card closes the screen.
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Giving the card its own click listener makes it consume taps, so a tap on the card does
        // not reach the root view's closing listener.
        findViewById(R.id.pagerView).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                rootView.requestDisallowInterceptTouchEvent(true);
            }
        });

    }

    /**
     * Rebuilds mLocalThemeInfos from the downloaded theme package without installing it.
     * getPackageArchiveInfo reads the package file. Setting sourceDir and publicSourceDir to that
     * path lets getResourcesForApplication load resources from the file. ThemesParser then lists
     * the themes the package declares. For NOT_INSTALLED the method returns before clearing, so
     * any earlier entries stay. When isExistsTheme is false, packageInfo stays null and the list
     * ends up empty. Any exception is caught and logged, and only the entries added before it
     * remain.
     */
    protected void initLocalThemeInfo() {
        if (getInstallStatus() == DownloadableTheme.InstallStatus.NOT_INSTALLED) {
            return;
        }

        mLocalThemeInfos.clear();

        PackageManager pm = getPackageManager();
        PackageInfo packageInfo = null;
        ApplicationInfo appInfo = null;

        try {
            String pathTheme = mThemeInfo.getFileDownloaded().getPath();
            if (mThemeInfo.isExistsTheme()) {
                packageInfo = pm.getPackageArchiveInfo(pathTheme, 0);
                appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = pathTheme;
                appInfo.publicSourceDir = pathTheme;
            }

            if (packageInfo != null && appInfo != null) {
                Resources resources = pm.getResourcesForApplication(appInfo);

                List<ExternalThemeObject> themes = ThemesParser.parseMapping(resources, packageInfo);

                for (ExternalThemeObject themeObj : themes) {
                    ThemeInfo info = ThemeInfo.initThemeInfo(pm, packageInfo,
                            themeObj, mThemeInfo.isExistsTheme() ? pathTheme : "");
                    mLocalThemeInfos.add(info);
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * With neither extra present, nothing is loaded and the layout stays as inflated.
     */
    protected void initThemeInfo() {
        Intent intent = getIntent();
        if (intent.hasExtra(EXTRA_THEME_INFO)) {
            mThemeInfo = intent.getExtras().getParcelable(EXTRA_THEME_INFO);

            // A parcelable that fails to unpack gives null, and the screen closes instead of
            // showing empty data.
            if (mThemeInfo != null) {
                initData();
            } else {
                finish();
            }

        } else if (intent.hasExtra(EXTRA_THEME_ID)) {
            String themeId = intent.getExtras().getString(EXTRA_THEME_ID);
            new GetThemeInfo(themeId).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    /**
     * Fetches a theme by id on the thread pool executor. The loading view replaces the info card
     * until the result arrives. A null result is reported as no network. A theme whose download id
     * is empty is reported as not existing. Both of these close the screen; otherwise the result
     * becomes mThemeInfo and initData fills the views.
     */
    public class GetThemeInfo extends AsyncTask<Void, Void, DownloadableTheme> {

        private String themeId;

        public GetThemeInfo(String tId) {
            this.themeId = tId;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            mInfoView.setVisibility(View.INVISIBLE);
            mLoadingView.setVisibility(View.VISIBLE);
        }

        @Override
        protected DownloadableTheme doInBackground(Void... params) {
            return StoreApi.ThemeStore.getThemeInfo(getApplicationContext(), themeId);
        }

        @Override
        protected void onPostExecute(DownloadableTheme themeInfo) {
            super.onPostExecute(themeInfo);

            mLoadingView.setVisibility(View.GONE);

            if (themeInfo != null) {
                if (TextUtils.isEmpty(themeInfo.getDownloadId())) {
                    finish();
                    Toast.makeText(getApplicationContext(), getString(R.string.themestore_theme_not_exists), Toast.LENGTH_SHORT).show();

                } else {
                    mInfoView.setVisibility(View.VISIBLE);

                    setThemeInfo(themeInfo);
                    initData();
                }
            } else {
                finish();
                Toast.makeText(getApplicationContext(), getString(R.string.themestore_no_network), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * The order matters. The status is updated before the button reads it, and the local theme
     * list is built before paging because the adapter's isThemeSelected reads it while creating
     * pages. initDownloadButton runs last so that mViewPager exists when the INSTALLED case checks
     * the current page.
     */
    protected void initData() {
        updateStatus();

        mTvTitle.setText(getName());
        // getUserName returns null here, so this branch always shows the theme count unless an
        // override supplies a name. The count is passed twice: once to choose the plural form and
        // once as the format argument. For example, 5 picks the form for 5 and prints 5.
        if (TextUtils.isEmpty(getUserName())) {
            mTvNumberOrUserName.setText(getResources().getQuantityString(
                    R.plurals.themestore_number_theme, getThemeNumber(), getThemeNumber()));
        } else {
            mTvNumberOrUserName.setText(getString(R.string.by, getUserName()));
        }

        mTvLikeNumber.setText(Utils.formatValue(getNumberOfLike()));
        mTvDownNumber.setText(Utils.formatValue(getNumberOfDownloaded()));
        initLikeImage();
        initLocalThemeInfo();
        initialisePaging();
        initDownloadButton();
    }

    /**
     * Switches to the liked icon, then scales it on both axes through 1.0, 1.5, 2.2, 1.4 and back
     * to 1.0 over 350 ms. This gives a pop that ends at the original size.
     */
    private void startAnimation(ImageView iv) {
        iv.setImageResource(R.drawable.ic_liked);
        Animator animator = ViewAnimHelper.playTogether(
                ViewAnimHelper.scaleX(iv, 350, 1.0f, 1.5f, 2.2f, 1.4f, 1.0f),
                ViewAnimHelper.scaleY(iv, 350, 1.0f, 1.5f, 2.2f, 1.4f, 1.0f));
        animator.addListener(new ViewAnimHelper.AnimatorListenerImpl() {
            @Override
            public void onAnimationEnd(Animator animation) {

            }
        });
        animator.start();
    }

    protected long getNumberOfDownloaded() {
        return mThemeInfo.numOfDownloaded;
    }

    protected int getNumberOfLike() {
        return mThemeInfo.numOfLike;
    }

    protected int getThemeNumber() {
        return mThemeInfo.number;
    }

    /**
     * Returns null here; protected so an override can supply an author name for the subtitle.
     */
    protected String getUserName() {
        return null;
    }

    protected String getThemeId() {
        return mThemeInfo.id;
    }

    protected String getName() {
        return mThemeInfo.getName();
    }

    protected DownloadableTheme.InstallStatus getInstallStatus() {
        return mThemeInfo.getInstallStatus(this);
    }

    protected String[] getSnapshotLinks() {
        return mThemeInfo.snapshotLinks;
    }

    protected String getDownloadId() {
        return mThemeInfo.getDownloadId();
    }

    /**
     * Refreshes the cached install state on mThemeInfo; getInstallStatus and initDownloadButton
     * read it afterward.
     */
    protected void updateStatus() {
        mThemeInfo.updateInstallStatus(getApplicationContext());
    }

    private void initView() {
        mInfoView = findViewById(R.id.pagerView);
        mLoadingView = findViewById(R.id.loadingView);

        mTvTitle = (TextView) findViewById(R.id.tvTitle);
        mTvNumberOrUserName = (TextView) findViewById(R.id.tvSum);
        mTvDownNumber = (TextView) findViewById(R.id.tvDownNumber);
        mTvLikeNumber = (TextView) findViewById(R.id.tvLikeNumber);
        mIvLike = (ImageButton) findViewById(R.id.ivLike);
        mTvLike = (TextView) findViewById(R.id.tvLike);

        // The install button is a TextView whose text, enabled state and icon initDownloadButton
        // rewrites. The activity's onClick routes it to onClickButton.
        mTvStatus = (TextView) findViewById(R.id.install_btn);
        mTvStatus.setOnClickListener(this);

        View viewLike = findViewById(R.id.viewLike);
        // Toggles the like: the current state is read from the local database and the opposite
        // value is sent to the store. initLikeImage then reads the database again, so the icon
        // shows whatever state that call leaves stored. The pop animation plays only when going
        // from not liked to liked.
        viewLike.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isLiked = DBHelper.getInstance(getApplicationContext()).isLiked(getThemeId());
                StoreApi.ThemeStore.likeTheme(getApplicationContext(), getThemeId(), !isLiked);
                initLikeImage();
                if (!isLiked) {
                    startAnimation(mIvLike);
                }
            }
        });
    }

    /**
     * The liked and not-liked states differ in both icon and label color; the state comes from the
     * local database, not from mThemeInfo.
     */
    private void initLikeImage() {
        if (DBHelper.getInstance(getApplicationContext()).isLiked(getThemeId())) {
            mIvLike.setImageResource(R.drawable.ic_liked);
            mTvLike.setTextColor(0xFFFF5D5D);

        } else {
            mIvLike.setImageResource(R.drawable.ic_like);
            mTvLike.setTextColor(0xFF7D7D7D);
        }
    }

    /**
     * The cast requires the fetched DownloadableTheme to be a LabanThemeInfo; any other subtype
     * throws ClassCastException here.
     */
    public void setThemeInfo(DownloadableTheme themeInfo) {
        mThemeInfo = (LabanThemeInfo) themeInfo;
    }

    /**
     * Called repeatedly (after page changes, broadcasts, purchases), so enabled state, background
     * and icon are reset first to clear the previous state. A queued download takes precedence
     * over the install status and shows Downloading. INSTALLED shows Use, disabled when the
     * current page is already the active theme. A premium theme that is not purchased shows its
     * price. The gift icon is added when the user's balance covers the price, for example a
     * balance of 25000 against a price of 20000, which marks that actionDownload will redeem
     * instead of billing.
     */
    protected void initDownloadButton() {

        mTvStatus.setEnabled(true);
        mTvStatus.setBackgroundResource(R.drawable.button_blue);

        DownloadableTheme.InstallStatus status = getInstallStatus();
        mTvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);

        if (mThemeDownloadManager.getThemesDownloadingQueue().containsKey(getDownloadId())) {
            mTvStatus.setText(R.string.themestore_downloading);
        } else {
            switch (status) {
                case INSTALLED:
                    mTvStatus.setText(getString(R.string.themestore_use));
                    if (mViewPager != null && isThemeSelected(mViewPager.getCurrentItem())) {
                        mTvStatus.setEnabled(false);
                    }
                    break;
                case UPDATE:
                    mTvStatus.setText(getString(R.string.update_button));
                    break;
                case NOT_INSTALLED:
                default:
                    if (mThemeInfo != null && mThemeInfo.isPremiumTheme()) {
                        if (mThemeInfo.isPurchased(this)) {
                            mTvStatus.setText(getString(R.string.themestore_download));
                        } else {
                            String price = BillingUtils.formatPrice(mThemeInfo.price);
                            mTvStatus.setText(price);

                            if (UserInfo.getInstance(this).getMoney() >= mThemeInfo.price) {
                                mTvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gift_small, 0, 0, 0);
                            }
                        }
                    } else {
                        mTvStatus.setText(getString(R.string.themestore_download));
                    }
                    break;
            }
        }
    }

    /**
     * Does nothing for INSTALLED. For UPDATE or NOT_INSTALLED, the purchase branch runs only for a
     * premium theme that is not yet purchased. In that branch the user's balance is compared with
     * the price: a balance that covers it goes to buyWithRedeem, otherwise the billing flow starts
     * with the theme's sku. Free or purchased themes are queued for download once the system
     * download manager is usable. The button is refreshed right away to show Downloading.
     */
    protected void actionDownload() {
        CounterLogger.log(this, "lbk_dfd");
        if (NetworkUtils.isNetworkConnected(this)) {

            if (mThemeInfo.getInstallStatus(this) == DownloadableTheme.InstallStatus.UPDATE
                    || mThemeInfo.getInstallStatus(this) == DownloadableTheme.InstallStatus.NOT_INSTALLED) {

                if (mThemeInfo.isPremiumTheme()
                        && (!mThemeInfo.isPremiumTheme() || !mThemeInfo.isPurchased(getApplicationContext()))) {

                    if (UserInfo.getInstance(this).getMoney() >= mThemeInfo.price) {
                        buyWithRedeem(mThemeInfo);
                    } else {
                        mBillingHelper.buy(mThemeInfo.sku, this);
                    }
                } else {
                    if (DownloadUtils.isDownloadManagerReady(this)) {
                        ThemeDownloadManager.getInstance(this).downloadTheme(mThemeInfo);
                        initDownloadButton();
                    } else {
                        DownloadUtils.showDialogEnableDownloadManager(this);
                    }
                }
            }
        } else {
            Toast.makeText(this, getString(R.string.themestore_no_network), Toast.LENGTH_LONG).show();
        }
    }

    private void onClickButton() {
        DownloadableTheme.InstallStatus installStatus = getInstallStatus();
        switch (installStatus) {
            case INSTALLED:
                // The pager position picks the local theme, so applying a theme depends on
                // mLocalThemeInfos having an entry for each snapshot page. Afterwards the pages
                // are rebuilt so the selected marker moves, and the button becomes disabled for
                // this page.
                if (mLocalThemeInfos.size() > 0) {
                    ThemeInfo themeInfoSelected = mLocalThemeInfos.get(mViewPager.getCurrentItem());
                    SettingsValues.setThemeInfo(this, themeInfoSelected);

                    if (mTvTitle != null) {
                        Toast.makeText(getApplicationContext(), getString(R.string.themestore_used_theme,
                                mTvTitle.getText().toString()), Toast.LENGTH_SHORT).show();
                    }
                    mPagerAdapter.notifyDataSetChanged();
                    initDownloadButton();
                    CounterLogger.log(this, "lbk_afd");
                }
                break;
            // Both states need the storage permission before anything is written; actionDownload
            // runs once it is granted, either directly here or from onRequestPermissionsResult.
            case UPDATE:
            case NOT_INSTALLED:
                startCheckStoragePermission();
                break;
        }
    }

    /**
     * Request code 1 is what onRequestPermissionsResult matches. Both the first ask and a previous
     * denial show the system prompt again. When the permission can no longer be prompted for, the
     * user is guided to the app's settings screen.
     */
    public void startCheckStoragePermission() {
        PermissionUtil.checkPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onPermissionAsk() {
                        ActivityCompat.requestPermissions(
                                ThemePreviewActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }

                    @Override
                    public void onPermissionPreviouslyDenied() {
                        ActivityCompat.requestPermissions(
                                ThemePreviewActivity.this,
                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                1);
                    }

                    @Override
                    public void onPermissionDisabled() {
                        // The system locale is read, not the app locale set by SettingsValues,
                        // because the labels name entries on the system settings screen.
                        // Vietnamese gets Vietnamese labels and every other language gets English
                        // ones.
                        String lang = Resources.getSystem().getConfiguration().locale.getLanguage();
                        if (lang.equals("vi")) {
                            showGuideOpenSetting(getResources().
                                    getString(R.string.permission_contact_force, "Quyền/Cho phép", "Bộ nhớ"),
                                    TYPE_STORAGE);
                        } else
                            showGuideOpenSetting(getResources().
                                            getString(R.string.permission_contact_force, "Permissions", "Storage"),
                                    TYPE_STORAGE);
                    }

                    @Override
                    public void onPermissionGranted() {
                        actionDownload();
                    }
                }
        );
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        switch (requestCode) {
            case 1:
                try {
                    // If the request is interrupted, grantResults can be empty; reading index 0
                    // then throws, and the catch just logs it.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        CounterLogger.log(this, "pms_dnl_theme_acpt");
                        actionDownload();
                    } else {
                        CounterLogger.log(this, "pms_dnl_theme_deny");
                        showMessageAndFinish(getResources().getString(R.string.permission_storage));
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                break;
        }
    }

    /**
     * Shows a dialog that explains how to enable a permission in settings. Its button opens this
     * app's details page in system settings through a package: URI. FLAG_ACTIVITY_NEW_TASK starts
     * that page as its own task.
     */
    private void showGuideOpenSetting(String message, int type) {
        final CustomDialog customDialog = new CustomDialog(ThemePreviewActivity.this);
        View view = LayoutInflater.from(this).inflate(R.layout.dialog_permission, null);
        customDialog.setCustomContentView(view);

        NewRobotoTextView tvText = (NewRobotoTextView) view.findViewById(R.id.tvSum);
        tvText.setText(message);

        if (type == TYPE_CONTACT) {
            ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
            ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.contact));
        }

        Button btnDone = (Button) view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(
                        android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null)
                );
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    /**
     * Shows the message in a dialog whose OK button only closes it; the activity itself stays
     * open.
     */
    private void showMessageAndFinish(String message) {
        new AlertDialog.Builder(this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    /**
     * The adapter is recreated on each call, and this page change listener is added each time. The
     * negative page margin makes neighbouring snapshots overlap so their edges show beside the
     * current one. With a single snapshot the indicator is hidden and normal spacing is kept.
     * Keeping two offscreen pages per side avoids reloading images while swiping.
     */
    private void initialisePaging() {
        mPagerAdapter = new MyPagerAdapter();
        mViewPager = (ViewPager) findViewById(R.id.viewpager);
        mViewPager.setAdapter(mPagerAdapter);

        mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
        mIndicator.setViewPager(mViewPager);
        mViewPager.addOnPageChangeListener(this);
        mViewPager.setOffscreenPageLimit(2);

        if (getSnapshotLinks().length == 1) {
            mIndicator.setVisibility(View.INVISIBLE);
        } else {
            int margin = getResources().getDimensionPixelOffset(R.dimen.preview_item_margin);
            mViewPager.setPageMargin(-margin);
            mViewPager.setClipToPadding(false);
        }

        // Called here, after the views are ready; the store call receives the theme id.
        StoreApi.ThemeStore.openDetail(this, getThemeId());
    }

    /**
     * Builds one page per snapshot link. Each page loads its image with Picasso at a fixed size,
     * and a marker shows when that page is the active theme. getItemPosition returns POSITION_NONE
     * so every notifyDataSetChanged destroys and recreates all pages, which is how the marker
     * refreshes.
     */
    public class MyPagerAdapter extends PagerAdapter {

        LayoutInflater inflater;
        private int ivWidth;
        private int ivHeight;

        public MyPagerAdapter() {
            inflater = LayoutInflater.from(ThemePreviewActivity.this);
            int margin = ThemePreviewActivity.this.getResources().getDimensionPixelOffset(R.dimen.preview_item_margin);
            // The page image width is the full screen width minus the item margin on both sides.
            // The height keeps a 98:160 ratio with integer division. For example, a 1080 px screen
            // with a 40 px margin gives 1000 px wide and 1000 * 160 / 98 = 1632 px high.
            ivWidth = (Resources.getSystem().getDisplayMetrics().widthPixels) - (2 * margin);
            ivHeight = ivWidth * 160 / 98;
        }

        @Override
        public int getCount() {
            return getSnapshotLinks().length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            String link = getSnapshotLinks()[position];

            View view = inflater.inflate(R.layout.fragment_theme_preview, null);
            ImageView imgView = (ImageView) view.findViewById(R.id.theme_image);
            final View viewSelected = view.findViewById(R.id.viewSelected);

            if (isThemeSelected(position)) {
                viewSelected.setVisibility(View.VISIBLE);
            } else {
                viewSelected.setVisibility(View.GONE);
            }

            // The link is mapped by Servers.map before loading. A placeholder keyboard image shows
            // until the download finishes. centerInside fits the image inside the resize bounds
            // without cropping.
            Picasso.with(getApplicationContext())
                    .load(Servers.map(link))
                    .resize(ivWidth, ivHeight)
                    .placeholder(R.drawable.keyboard_fake)
                    .centerInside()
                    .into(imgView);

            container.addView(view);

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((FrameLayout) object);
        }

        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.install_btn) {
            onClickButton();
        }
    }

    /**
     * True only when local themes exist and the entry at this position has a non-empty name equal
     * to the current theme's name from settings. Empty names never match, and without local themes
     * every page counts as not selected.
     */
    private boolean isThemeSelected(int position) {

        boolean result = false;

        if (mLocalThemeInfos.size() > 0) {

            KeyboardTheme.ThemeId currentTheme = SettingsValues.getThemeId(getApplicationContext(), mPrefs);
            ThemeInfo themeInfo = mLocalThemeInfos.get(position);

            if (!TextUtils.isEmpty(themeInfo.themeName) && themeInfo.themeName.equals(currentTheme.themeName)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    /**
     * Switching snapshot pages can switch between the active theme and another, so the Use
     * button's enabled state is recomputed.
     */
    @Override
    public void onPageSelected(int position) {
        initDownloadButton();
    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    /**
     * Any of the three download actions triggers a full refresh. Before a theme fetched by id has
     * arrived, mThemeInfo is null and these calls throw; the empty catch absorbs that, so such
     * broadcasts are ignored.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                updateStatus();
                initDownloadButton();
                initLocalThemeInfo();
            } catch (Exception e) {
            }
        }
    };

    /**
     * Pays with the user's balance through UserAPI, which is given the progress dialog. The
     * callback is moved onto the UI thread because it touches the dialog and views. Code 0 counts
     * as success and queues the download; any other code is passed to UserAPI to show its error
     * message.
     */
    private void buyWithRedeem(final LabanThemeInfo themeInfo) {
        final ProgressDialog progress = new ProgressDialog(this, R.style.MyGoogleAuthenConnectingDialogStyle);
        progress.setMessage(getString(R.string.themestore_processing));
        UserAPI.buyThemeWithRedeem(this, themeInfo, progress, new UserAPI.OnRequestAPI() {
            @Override
            public void onResult(final int code, final JSONObject object) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progress.dismiss();

                        if (code == 0) {
                            ThemeDownloadManager.getInstance(ThemePreviewActivity.this).downloadTheme(themeInfo);
                            initDownloadButton();
                        } else {
                            UserAPI.getInstance(ThemePreviewActivity.this).showErrorMessage(code);
                        }
                    }
                });
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A result that arrives with REQUEST_CODE_PREVIEW_THEME and RESULT_OK queues the current
        // theme for download and refreshes the button. Other codes and results are ignored here.
        switch (requestCode) {
            case REQUEST_CODE_PREVIEW_THEME:
                if (resultCode == Activity.RESULT_OK) {
                    ThemeDownloadManager.getInstance(this).downloadTheme(mThemeInfo);
                    initDownloadButton();
                }
                break;
        }
    }
}
