/*
 * Shows the keyboard themes on the device as a sectioned grid, one section per group name, and
 * lets the user apply, favorite, delete and share them while a demo keyboard previews the chosen
 * theme. LoadAllThemes builds a header list and a group-to-themes map on a worker thread from
 * ThemeInfo.getThemeList, then swaps them into mHeaders and mHashThemes, which the adapter reads
 * for every section and row. Reloads happen on every resume, on download-completed or deleted
 * broadcasts, and after each local delete. Header and row clicks route to deleteTheme, the share
 * methods or SettingsValues.setThemeInfo. mThemeInfoHeaderPick carries a theme across the system
 * uninstall screen so onActivityResult can finish removing its file.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.quadeno.bitmaputils.ImageCache;
import com.quadeno.customviews.CustomDialog;
import com.quadeno.customviews.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.LabanKeyApp;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeSwitcher;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.ResponseListener;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.ThemeVersionChecker;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeImageLoader;
import com.quadeno.inputmethod.labankey.themestore.utils.Utils;
import com.quadeno.inputmethod.labankey.themestore.view.ShareThemeDialog;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

/**
 * Holds the grouped theme data, the preview keyboard frame and the adapter selection; onCreate
 * must run before onCreateView because the adapter and its image loader use mActivity, and
 * onActivityCreated must run before any tap because showDemoKeyboard uses mDemoKeyboard.
 */
public class ThemeSelectFragment extends Fragment {

    private static final String TAG = ThemeSelectFragment.class.getSimpleName();

    /**
     * Request code for the system uninstall screen that uninstallApp starts; onActivityResult
     * matches it to delete the downloaded file of mThemeInfoHeaderPick afterwards.
     */
    public static final int REQUEST_CODE_UNINSTALL_THEME = 9004;
    /**
     * Request code checked in onActivityResult, where a RESULT_OK under it scrolls the grid back
     * to position 0.
     */
    public static final int REQUEST_CODE_CLONE_THEME = 9005;
    /**
     * Group names in display order, one section each; every name maps in mHashThemes to a list
     * holding at least the theme that created it. LoadAllThemes.onPostExecute replaces both
     * collections together.
     */
    private ArrayList<String> mHeaders = new ArrayList<String>();
    private HashMap<String, ArrayList<ThemeInfo>> mHashThemes = new HashMap<>();

    private Activity mActivity;
    private SharedPreferences mPrefs;
    private ThemeSelectedAdapter mThemeSelectedAdapter;
    private SettingsValues mCurrentSettings;
    private DemoKeyboard mDemoKeyboard;
    private GridLayoutManager mGridLayoutManager;
    /**
     * Set from a header's delete menu only when that theme is an installed package, and cleared
     * otherwise, so a later uninstall result acts only on the theme that started it.
     */
    private ThemeInfo mThemeInfoHeaderPick;
    private boolean mIsFirstLoad = true;

    /**
     * Its check starts in onActivityCreated; onBindHeaderViewHolder compares the newest version it
     * reports with each group's first theme to decide whether to show the update label.
     */
    private ThemeVersionChecker mVersionChecker = new ThemeVersionChecker();

    private FrameLayout mKeyboardViewFrame;
    private View mLoadingView;

    private ThemeDownloadManager mThemeDownloadManager;
    /**
     * Registered only between onStart and onStop; either broadcast triggers a full reload so the
     * grid matches the themes now on the device.
     */
    private BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.quadeno.labankey.action.download.completed".equals(action) ||
                        "com.quadeno.labankey.action.deleted".equals(action)) {
                    loadAllThemes();
                }
            }
        }
    };

    public static ThemeSelectFragment newInstance() {
        return new ThemeSelectFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Cached here because the adapter constructor, image loader and click handlers all use
        // mActivity, and onCreateView builds the adapter right after this.
        mActivity = getActivity();
        mThemeDownloadManager = ThemeDownloadManager.getInstance(mActivity);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_select_theme, container, false);
        mKeyboardViewFrame = (FrameLayout) view.findViewById(R.id.keyboard_view_demo);
        mLoadingView = view.findViewById(R.id.loadingView);

        RecyclerView mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        // Starts from the portrait column count; setSpanCount at the end of this method corrects
        // it for the current orientation.
        mGridLayoutManager = new GridLayoutManager(mActivity, getResources().getInteger(R.integer.themeselect_column_number));
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        mThemeSelectedAdapter = new ThemeSelectedAdapter(mActivity);
        mThemeSelectedAdapter.setLayoutManager(mGridLayoutManager);
        mRecyclerView.setAdapter(mThemeSelectedAdapter);
        // Only a user drag hides the preview; settling and programmatic scrolls such as
        // smoothScrollGridViewToPosition leave it showing.
        mRecyclerView.setOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (RecyclerView.SCROLL_STATE_DRAGGING == newState) {
                    hideDemoKeyboard();
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

            }
        });
        setSpanCount(getResources().getConfiguration());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        // initSettingsValues runs on every start, so mCurrentSettings is rebuilt from the current
        // preferences and orientation before any preview can be shown.
        registerBroadcast();
        initSettingsValues();
    }

    @Override
    public void onStop() {
        super.onStop();
        unRegisterBroadcast();
    }

    private void initSettingsValues() {
        // The subtype switcher must be set up before getInstance is asked for the current subtype
        // locale.
        SubtypeSwitcher.initializeIfNecessary(mActivity);
        mCurrentSettings = SettingsValues.getCurrentSettingsValue(mActivity,
                SubtypeSwitcher.getInstance().getCurrentSubtypeLocale(), false);

        // In landscape the preview settings drop both navigation-key options and set the
        // Vietnamese input method value to 0; onConfigurationChanged calls this again, so the
        // overrides follow rotation.
        if (getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mCurrentSettings.mNavigationKey = false;
            mCurrentSettings.mNavigationKeyOnTop = false;
            mCurrentSettings.mVietnameseInputMethod = 0;
        }
    }

    private void registerBroadcast() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.quadeno.labankey.action.download.completed");
        intentFilter.addAction("com.quadeno.labankey.action.deleted");
        getActivity().registerReceiver(mBroadcastReceiver, intentFilter);
    }

    private void unRegisterBroadcast() {
        // unregisterReceiver throws if the receiver is not registered; swallowing the exception
        // keeps onStop from failing in that case.
        try {
            getActivity().unregisterReceiver(mBroadcastReceiver);
        } catch (Exception e) {
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Created here and nowhere else; showDemoKeyboard uses it, and it is only reached from a
        // theme tap after the activity exists.
        mDemoKeyboard = new DemoKeyboard(getActivity());
        mVersionChecker.checkAsync(getActivity());
    }

    private void loadAllThemes() {
        // THREAD_POOL_EXECUTOR lets the load run without waiting behind other AsyncTasks on the
        // default serial executor. Overlapping loads each fill their own lists, and whichever
        // finishes last sets the displayed data.
        new LoadAllThemes().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Scrolls so the header of the group whose first theme has the given package name sits at the
     * top. The adapter position counts every row before it: all themes of earlier sections plus
     * one header row each. Example: sections of 3 and 2 themes and a match in section 2 give 3 + 2
     * + 2 = 7 (rows 0 and 4 are headers). Only the first theme of each group is compared, and the
     * argument must not be null because equals is called on it.
     */
    public void smoothScrollGridViewToPosition(String packageNameTheMe) {
        int index = 0;
        for (int i = 0; i < mHeaders.size(); i++) {
            ThemeInfo themeInfo = mHashThemes.get(mHeaders.get(i)).get(0);
            if (packageNameTheMe.equals(themeInfo.packageName)) {
                for (int j = 0; j < i; j++)
                    index += mHashThemes.get(mHeaders.get(j)).size();

                // Adds one header row for each earlier section, i being their count.
                index += i;
                // Offset 0 places the target row flush with the top edge instead of scrolling only
                // until it becomes visible.
                mGridLayoutManager.scrollToPositionWithOffset(index, 0);
                break;
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on every resume picks up themes installed, downloaded or removed while the
        // fragment was in the background.
        loadAllThemes();
    }

    @Override
    public void onPause() {
        super.onPause();
        hideDemoKeyboard();
    }

    public void hideDemoKeyboard() {
        // GONE rather than INVISIBLE lets the grid take back the preview's space; the null check
        // covers calls made before onCreateView.
        if (mKeyboardViewFrame != null && mKeyboardViewFrame.getVisibility() == View.VISIBLE) {
            mKeyboardViewFrame.setVisibility(View.GONE);

        }
    }

    /**
     * Reads the saved theme from the default preferences at call time, so the preview shows
     * whatever SettingsValues holds now, drawn with the mCurrentSettings built in
     * initSettingsValues.
     */
    public void showDemoKeyboard() {

        // set theme
        KeyboardTheme theme = SettingsValues.getKeyboardTheme(getActivity(),
                PreferenceManager
                        .getDefaultSharedPreferences(getActivity()));
        mDemoKeyboard.showDemoKeyboardView(mActivity, mKeyboardViewFrame,
                mCurrentSettings, theme);
        // The key sound is taken from the same theme so the preview plays that theme's sound.
        mDemoKeyboard.setSound(mActivity, SettingsValues.getSound(getActivity(), theme));
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Settings are rebuilt for the new orientation, and the preview stays hidden until the
        // next theme tap shows it again.
        initSettingsValues();
        mKeyboardViewFrame.setVisibility(View.GONE);
        setSpanCount(newConfig);
    }

    /**
     * Orientations other than landscape and portrait leave the current span count unchanged.
     */
    private void setSpanCount(Configuration config) {
        if (config.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.themeselect_column_number_land));
        } else if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
            mGridLayoutManager.setSpanCount(getResources().getInteger(R.integer.themeselect_column_number));
        }
    }

    public boolean isShowingDemoKeyboard() {
        return mKeyboardViewFrame != null
                && mKeyboardViewFrame.getVisibility() == View.VISIBLE;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A result can arrive after the fragment has lost its activity; the early return avoids
        // file work without a host.
        if (getActivity() == null) {
            return;
        }

        switch (requestCode) {
            case REQUEST_CODE_UNINSTALL_THEME: {
                // The result code is not checked: once the uninstall screen returns, a remembered
                // theme that still reports isExistsTheme loses its downloaded file, and the pick
                // is cleared so a later result does nothing.
                if (mThemeInfoHeaderPick != null && mThemeInfoHeaderPick.isExistsTheme()) {
                    mThemeInfoHeaderPick.getFileDownloaded().delete();
                    mThemeInfoHeaderPick = null;
                }
            }
            break;
            case REQUEST_CODE_CLONE_THEME: {
                if (resultCode == Activity.RESULT_OK) {
                    // scrollToPosition only brings row 0 into view; it does not animate.
                    mGridLayoutManager.scrollToPosition(0);
                }
                break;
            }
            default:
                break;
        }
    }

    // UI adapter
    private class ThemeSelectedAdapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder> {

        private LayoutInflater mLayoutInflater;
        /**
         * -1 means no row is highlighted; it is set from LoadAllThemes and from a theme tap.
         */
        private int mSelected = -1;
        /**
         * Thumbnail size in pixels, fixed at construction from the system display width and the
         * portrait column count, so it stays the same after rotation.
         */
        private int ivWidth;
        private int ivHeight;
        private ThemeImageLoader mImageLoader;
        /**
         * Favorite theme keys read from the database; refreshAdapter reloads the whole map, while
         * deleteFavorite removes one key in place.
         */
        private HashMap<String, Long> mHashFavoriteTheme;
        /**
         * Shared by getShareLink and shareThemeSocial: set at the start of each call and read
         * later by the background lookups that these methods start.
         */
        private String themeId;

        public ThemeSelectedAdapter(Context ctx) {
            mLayoutInflater = (LayoutInflater) ctx
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mHashFavoriteTheme = DBHelper.getInstance(ctx).getHashFavoriteThemes();

            /*
             * thumb image ratio 480 x 300 (16:10)
             */
            ivWidth = Resources.getSystem().getDisplayMetrics().widthPixels / getResources().getInteger(R.integer.themeselect_column_number);
            // Multiplying before dividing keeps the 16:10 ratio in integer math: 360 * 300 / 480 =
            // 225 px high.
            ivHeight = ivWidth * 300 / 480;
            mImageLoader = new ThemeImageLoader(mActivity, ivWidth, ivHeight);

            // Memory cache for best performance
            final int memClass = (int) (Runtime.getRuntime().maxMemory() / 1024);
            final ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams();
            cacheParams.memCacheSize = Math.min(10 * 1024, memClass / 6); // 10MB
            // or 1/6 of
            // total
            // memory
            mImageLoader.addImageCache(getActivity().getSupportFragmentManager(), cacheParams);
            // This placeholder shows while a non-custom thumbnail is loading.
            mImageLoader.setLoadingImage(R.drawable.keyboard_fake);
        }

        /**
         * Only stores the position; callers must call refreshAdapter or otherwise notify the
         * adapter before the highlight moves.
         */
        public void selectItem(int position) {
            mSelected = position;
        }

        @Override
        public int getSectionCount() {
            return mHeaders.size();
        }

        @Override
        public int getItemCount(int section) {
            // Looks up the section's list by its header name; the loader always creates both
            // together, so the lookup finds a list for every shown section.
            return mHashThemes.get(mHeaders.get(section)).size();
        }

        @Override
        public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, final int position) {
            // Here position is the section index, not an adapter position.
            final String title = mHeaders.get(position);
            ViewHolderHeader viewHolderHeader = (ViewHolderHeader) holder;
            final ArrayList<ThemeInfo> themeInfos = mHashThemes.get(title);
            if (themeInfos.size() == 0) {
                return;
            }
            final ThemeInfo theme = themeInfos.get(0);
            // Header actions depend on the group's first theme: only downloaded themes of a type
            // other than 2 get the overflow button and the update check.
            if (theme.isDownloadedTheme() && theme.type != 2) {
                viewHolderHeader.ivbMore.setVisibility(View.VISIBLE);
                viewHolderHeader.ivbMore.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(final View view) {
                        PopupMenu popupMenu = new PopupMenu(mActivity, view, Gravity.LEFT);
                        popupMenu.inflate(R.menu.themestore_popup_menu);
                        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                            @Override
                            public boolean onMenuItemClick(MenuItem item) {
                                int i = item.getItemId();
                                if (i == R.id.menu_delete) {
                                    // Remembered only for installed packages, because only that
                                    // path goes through the uninstall screen and onActivityResult;
                                    // for other themes it is cleared.
                                    mThemeInfoHeaderPick = theme.isExistsInstallTheme(mActivity) ? theme : null;
                                    deleteTheme(theme);
                                }
                                return false;
                            }
                        });
                        popupMenu.show();
                    }
                });

                // The update label appears only when the checker knows a newer version code than
                // the one on the device; tapping it opens the preview screen for that package.
                if (mVersionChecker.getNewestVersion(theme.packageName) > theme.versionCode) {
                    viewHolderHeader.update.setVisibility(View.VISIBLE);
                    viewHolderHeader.update.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            ThemePreviewActivity.start(getActivity(), theme.packageName);

                        }
                    });
                } else {
                    viewHolderHeader.update.setVisibility(View.GONE);
                }

            } else {
                // Header holders are recycled, so this branch must reset both views. INVISIBLE
                // keeps the overflow button's layout space, while the update label is removed
                // completely.
                viewHolderHeader.ivbMore.setVisibility(View.INVISIBLE);
                viewHolderHeader.update.setVisibility(View.GONE);
            }
            viewHolderHeader.tvTitle.setText(title);
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, int relativePosition, int absolutePosition) {
            // -1 is the item view type created in onCreateViewHolder; headers are bound through
            // onBindHeaderViewHolder instead.
            switch (holder.getItemViewType()) {
                case -1: // item
                    bindItemNormal(holder, section, relativePosition, absolutePosition);
                    break;
                default:
                    break;
            }
        }

        private void bindItemNormal(final RecyclerView.ViewHolder holder, final int section, int relativePosition, int absolutePosition) {
            final ViewHolderNormal viewHolder = (ViewHolderNormal) holder;

            // Stored on the holder so a later tap can pass this row's position to selectItem.
            viewHolder.absolutePosition = absolutePosition;
            String title = mHeaders.get(section);
            final ThemeInfo theme = mHashThemes.get(title).get(relativePosition);
            if (theme != null) {
                viewHolder.themeInfo = theme;
                if (theme.isCustom()) {
                    // Custom themes keep their snapshot location in snapshotName; Picasso loads it
                    // into the same thumbnail box, scaled with centerInside so the whole image
                    // fits.
                    Picasso.with(mActivity).load(Uri.parse(theme.snapshotName))
                            .resize(ivWidth, ivHeight).centerInside()
                            .into(viewHolder.ivTheme);
                } else {
                    mImageLoader.loadImage(theme, viewHolder.ivTheme);
                }

                // The user's own custom themes (custom but not community) replace the title with a
                // share label whose tap opens ShareMenu.
                if (theme.isCustom() && !theme.isCommunity) {
                    viewHolder.tvThemeTitle.setText(R.string.share);
                    viewHolder.tvThemeTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_theme_share_image, 0, 0, 0);
                    viewHolder.tvThemeTitle.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            openShareMenu(theme);
                        }
                    });
                } else {
                    viewHolder.tvThemeTitle.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    viewHolder.tvThemeTitle.setText(TextUtils.isEmpty(theme.themeDescription) ?
                            getString(R.string.theme) : theme.themeDescription);
                    // Holders are recycled, so the listener must be removed here; otherwise a row
                    // that once showed a custom theme would still open the share menu.
                    viewHolder.tvThemeTitle.setOnClickListener(null);
                }
                // The overflow button appears only for custom themes and themes of type 2; its
                // popup is built in ViewHolderNormal.onClick.
                viewHolder.ivMore.setVisibility(theme.isCustom() || theme.type == 2
                        ? View.VISIBLE : View.GONE);
                viewHolder.ivFavorite.setImageResource(mHashFavoriteTheme.containsKey(theme.getThemeKey()) ?
                        R.drawable.ic_favorite : R.drawable.ic_unfavorite);

                // A full redraw through refreshAdapter is what moves the highlight after
                // selectItem changes mSelected.
                if (absolutePosition == mSelected) {
                    viewHolder.ivSelected.setVisibility(View.VISIBLE);
                    viewHolder.viewSelected.setVisibility(View.VISIBLE);
                } else {
                    viewHolder.ivSelected.setVisibility(View.GONE);
                    viewHolder.viewSelected.setVisibility(View.GONE);
                }
            }
        }

        public void refreshAdapter() {
            // Reloads favorites before notifyDataSetChanged so every heart icon and the selection
            // highlight redraw from current data.
            mHashFavoriteTheme = DBHelper.getInstance(getContext()).getHashFavoriteThemes();
            notifyDataSetChanged();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // View types other than -2 and -1 are not handled and produce a null holder.
            RecyclerView.ViewHolder viewHolder = null;
            switch (viewType) {
                case -2: // header
                    View viewHeader = mLayoutInflater.inflate(R.layout.theme_list_item_header, parent, false);
                    viewHolder = new ViewHolderHeader(viewHeader);
                    break;
                case -1: // item
                    View viewItem = mLayoutInflater.inflate(R.layout.theme_list_item, parent, false);
                    viewHolder = new ViewHolderNormal(viewItem);
                    break;
                default:
                    break;
            }
            return viewHolder;
        }

        private boolean validateLogIn() {
            return true;
        }

        private void openShareMenu(final ThemeInfo theme) {
            // The preview is hidden first so it does not stay up behind the full-screen share
            // dialog.
            hideDemoKeyboard();

            ShareMenu.show(mActivity, theme, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int action) {
                    switch (action) {
                        case ShareMenu.MENU_ID_DELETE:
                            deleteTheme(theme);
                            break;
                        case ShareMenu.MENU_ID_SHARE_LINK:
                            // Community themes and non-custom themes share directly; the user's
                            // own custom themes first pass validateLogIn. The same gate applies to
                            // the get-link case below.
                            if (theme.isCommunity || !theme.isCustom()) {
                                shareThemeSocial(theme);
                            } else if (validateLogIn()) {
                                shareThemeSocial(theme);
                            }
                            break;
                        case ShareMenu.MENU_ID_SHARE:
                            if (validateLogIn()) {
                                shareThemeStore(theme);
                            }
                            break;
                        case ShareMenu.MENU_ID_SHARE_GET_LINK:
                            if (theme.isCommunity || !theme.isCustom()) {
                                getShareLink(theme);
                            } else if (validateLogIn()) {
                                getShareLink(theme);
                            }
                            break;
                        default:
                            break;
                    }
                }

            });
        }

        private void deleteFavorite(ThemeInfo theme) {
            // Checking the in-memory map first means the database is touched only for themes known
            // to be favorites, and removing the key keeps the map in step without reloading it.
            if (mHashFavoriteTheme.containsKey(theme.getThemeKey())) {
                DBHelper.getInstance(mActivity).deleteFavoriteTheme(theme);
                mHashFavoriteTheme.remove(theme.getThemeKey());
            }
        }

        private void makeAClone(ThemeInfo theme) {
        }

        /**
         * Routes by kind: custom themes are deleted from the customization database after a
         * confirmation, installed theme packages go to the system uninstall screen, and other
         * downloaded themes have their file deleted after a confirmation.
         */
        private void deleteTheme(final ThemeInfo theme) {
            if (theme != null) {
                if (theme.isCustom()) {
                    CustomDialog.showConfirmation(mActivity, getString(R.string.title_delete_theme),
                            getString(R.string.themestore_delete_confirm, TextUtils.isEmpty(theme.themeDescription) ?
                                    getString(R.string.theme) : theme.themeDescription),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // Favorite cleanup uses the theme key while the theme still
                                    // exists; the row is then loaded, its selection cleared and
                                    // the row deleted, in that order, before the grid reloads.
                                    deleteFavorite(theme);
                                    CustomizationDb db = CustomizationDb
                                            .getIntance(mActivity);
                                    if (theme.isCustom()) {
                                        // For custom themes themeName holds the numeric row id of
                                        // the customization record, so it must parse as a long.
                                        CustomizationInfo customInfo = db.customThemes
                                                .loadById(Long.parseLong(theme.themeName));
                                        // The customization record is passed to SettingsValues
                                        // before the row is deleted.
                                        SettingsValues.clearSelectedThemeInfo(mActivity, customInfo);
                                        db.customThemes.delete(customInfo);
                                    }
                                    hideDemoKeyboard();
                                    loadAllThemes();
                                    // After the local reload starts, the download manager is also
                                    // told that the theme set changed.
                                    mThemeDownloadManager.sendActionUpdateTheme("");
                                }
                            });
                } else {
                    if (theme.isExistsInstallTheme(mActivity)) {
                        // The downloaded file of an installed package is left alone here;
                        // onActivityResult removes it when this was started from a header menu.
                        uninstallApp(theme.packageName);
                    } else {
                        CustomDialog.showConfirmation(mActivity,
                                getString(R.string.title_delete_theme),
                                getString(R.string.themestore_delete_confirm, theme.groupName),
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        // Every cleanup step depends on the file delete returning
                                        // true; if it fails, the dialog closes with nothing
                                        // changed and no message.
                                        if (theme.getFileDownloaded().delete()) {
                                            deleteFavorite(theme);
                                            hideDemoKeyboard();
                                            loadAllThemes();
                                            mThemeDownloadManager.removeThemePackageDownloaded(theme.packageName);
                                            mThemeDownloadManager.sendActionUpdateTheme("");
                                            // Type 2 themes log their own counter and name
                                            // themselves by description in the toast; other themes
                                            // use the group name.
                                            if (theme.type == 2) {
                                                CounterLogger.log(mActivity, "lbk_dst");
                                                Toast.makeText(
                                                        mActivity,
                                                        getString(
                                                                R.string.themestore_remove_favorite_success,
                                                                theme.themeDescription),
                                                        Toast.LENGTH_SHORT).show();

                                            } else {
                                                CounterLogger.log(mActivity, "lbk_dtk");
                                                Toast.makeText(
                                                        mActivity,
                                                        getString(
                                                                R.string.themestore_remove_favorite_success,
                                                                theme.groupName),
                                                        Toast.LENGTH_SHORT).show();
                                            }
                                        }
                                    }
                                });

                    }
                }
            }
        }

        private void shareThemeStore(ThemeInfo themeInfo) {
            CustomizationDb customDb = CustomizationDb.getIntance(mActivity);
            // Loads the stored custom theme by the numeric id in themeName and hands it to
            // ShareThemeDialog.
            CustomizationInfo customInfo = customDb.customThemes.loadById(Long.parseLong(themeInfo.themeName));

            new ShareThemeDialog(getActivity()).shareTheme(customInfo);
        }

        /**
         * Copies a share link to the clipboard by one of three routes: the user's own custom theme
         * asks the store for a link, a community custom theme looks up its shared id, and any
         * other theme looks up its theme id or package name.
         */
        private void getShareLink(final ThemeInfo themeInfo) {
            themeId = themeInfo.themeId;
            if (themeInfo.isCustom()) {
                CustomizationDb customDb = CustomizationDb.getIntance(mActivity);
                final SharedCustomizationInfo customInfo = customDb.customThemes.loadByIdWithSharingInfo(Long.parseLong(themeInfo.themeName));
                // Shared ids that fail isThemeId are cut before their last '-'; for example
                // "abc-2" becomes "abc". Such ids must contain a '-' for substring to succeed.
                if (customInfo.sharedId != null && !Utils.isThemeId(customInfo.sharedId)) {
                    customInfo.sharedId = customInfo.sharedId.substring(0, customInfo.sharedId.lastIndexOf('-'));
                }
                if (!themeInfo.isCommunity) {
                    // The ProgressResponseListener shows its progress dialog as soon as it is
                    // created, before the request starts.
                    StoreApi.CustomTheme.getShareLinkAsync(mActivity, customInfo,
                            new ProgressResponseListener() {

                                @Override
                                public void onResponsed(String result) {
                                    super.onResponsed(result);

                                    ClipboardManager clipboard = (ClipboardManager)
                                            mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                    if (result != null) {
                                        // The link is used as both the clip label and the clip
                                        // text.
                                        ClipData clip = ClipData.newPlainText(result, result);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(mActivity, R.string.copied_download_link, Toast.LENGTH_SHORT).show();
                                    } else {
                                        Toast.makeText(mActivity, getString(R.string.not_shared_theme), Toast.LENGTH_SHORT).show();
                                    }
                                }
                            });
                } else {
                    // An empty sharedName selects the social lookup; any other value uses the
                    // regular store lookup with the same shared id.
                    new GetThemeInfo(customInfo.sharedId) {
                        @Override
                        protected DownloadableTheme doInBackground(Void... params) {
                            return customInfo.sharedName.equals("") ? StoreApi.ThemeStore.getThemeInfoFromSocial(mActivity, customInfo.sharedId) :
                                    StoreApi.ThemeStore.getThemeInfo(mActivity, customInfo.sharedId);
                        }

                        @Override
                        protected void onPostExecute(DownloadableTheme themeInfo) {
                            // The base class hides the loading view and, for a result with an
                            // empty download id, shows its own not-shared toast before this code
                            // runs.
                            super.onPostExecute(themeInfo);
                            if (themeInfo == null) {
                                return;
                            }
                            if (themeInfo.getShareLink() == null || (themeInfo.getShareLink() != null && TextUtils.isEmpty(themeInfo.getShareLink()))) {
                                Toast.makeText(mActivity, getString(R.string.not_shared_theme), Toast.LENGTH_SHORT).show();
                            } else {
                                ClipboardManager clipboard = (ClipboardManager)
                                        mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                                ClipData clip = ClipData.newPlainText(themeInfo.getShareLink(), themeInfo.getShareLink());
                                clipboard.setPrimaryClip(clip);
                                if (themeInfo.getShareLink() != null) {

                                    Toast.makeText(mActivity, R.string.copied_download_link, Toast.LENGTH_SHORT).show();
                                }
                            }

                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }

            } else {
                // Store themes without a theme id are looked up by package name instead.
                if (themeId == null) {
                    themeId = themeInfo.packageName;
                }
                // The constructor argument is not used here: the overriding doInBackground reads
                // the adapter's themeId field, which already holds the package-name fallback.
                new GetThemeInfo(themeInfo.themeId) {
                    @Override
                    protected DownloadableTheme doInBackground(Void... params) {
                        return StoreApi.ThemeStore.getThemeInfo(mActivity, themeId);
                    }

                    @Override
                    protected void onPostExecute(DownloadableTheme themeInfo) {
                        super.onPostExecute(themeInfo);
                        if (themeInfo == null) {
                            return;
                        }
                        if (themeInfo.getShareLink() != null && !TextUtils.isEmpty(themeInfo.getShareLink())) {
                            ClipboardManager clipboard = (ClipboardManager)
                                    mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
                            ClipData clip = ClipData.newPlainText(themeInfo.getShareLink(), themeInfo.getShareLink());
                            clipboard.setPrimaryClip(clip);
                            if (themeInfo.getShareLink() != null) {
                                Toast.makeText(mActivity, R.string.copied_download_link, Toast.LENGTH_SHORT).show();
                            }
                        } else {
                            Toast.makeText(mActivity, getString(R.string.not_shared_theme), Toast.LENGTH_SHORT).show();
                        }

                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * Uses the same three lookup routes as getShareLink, but sends the resulting link as plain
         * text through an ACTION_SEND intent instead of copying it.
         */
        private void shareThemeSocial(final ThemeInfo themeInfo) {
            themeId = themeInfo.themeId;
            if (themeInfo.isCustom()) {
                final CustomizationDb customDb = CustomizationDb.getIntance(mActivity);
                final SharedCustomizationInfo customInfo = customDb.customThemes.loadByIdWithSharingInfo(Long.parseLong(themeInfo.themeName));
                if (customInfo.sharedId != null && !Utils.isThemeId(customInfo.sharedId)) {
                    customInfo.sharedId = customInfo.sharedId.substring(0, customInfo.sharedId.lastIndexOf('-'));
                }
                if (!themeInfo.isCommunity) {
                    StoreApi.CustomTheme.getShareLinkAsync(mActivity, customInfo,
                            new ProgressResponseListener() {

                                @Override
                                public void onResponsed(String result) {
                                    super.onResponsed(result);
                                    // A null link only dismisses the progress dialog; no toast or
                                    // intent follows on this route.
                                    if (result != null) {
                                        Intent sendIntent = new Intent();

                                        sendIntent.setAction(Intent.ACTION_SEND);
                                        sendIntent.putExtra(Intent.EXTRA_TEXT, result);
                                        sendIntent.setType("text/plain");
                                        mActivity.startActivity(sendIntent);

                                    }
                                }
                            });
                } else {
                    new GetThemeInfo(customInfo.sharedId) {
                        @Override
                        protected DownloadableTheme doInBackground(Void... params) {
                            return customInfo.sharedName.equals("") ? StoreApi.ThemeStore.getThemeInfoFromSocial(mActivity, customInfo.sharedId) :
                                    StoreApi.ThemeStore.getThemeInfo(mActivity, customInfo.sharedId);
                        }

                        @Override
                        protected void onPostExecute(DownloadableTheme themeInfo) {
                            super.onPostExecute(themeInfo);
                            if (themeInfo == null) {
                                return;
                            }
                            if (themeInfo.getShareLink() == null || (themeInfo.getShareLink() != null && TextUtils.isEmpty(themeInfo.getShareLink()))) {
                                Toast.makeText(mActivity, getString(R.string.not_shared_theme), Toast.LENGTH_SHORT).show();
                            } else {
                                Intent sendIntent = new Intent();
                                sendIntent.setAction(Intent.ACTION_SEND);
                                sendIntent.putExtra(Intent.EXTRA_TEXT, themeInfo.getShareLink());
                                sendIntent.setType("text/plain");
                                mActivity.startActivity(sendIntent);
                            }

                        }

                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                }
            } else {
                if (themeId == null) {
                    themeId = themeInfo.packageName;
                }
                // Here the adapter field is passed, but as in getShareLink the overriding
                // doInBackground reads the field directly.
                new GetThemeInfo(themeId) {
                    @Override
                    protected DownloadableTheme doInBackground(Void... params) {
                        return StoreApi.ThemeStore.getThemeInfo(mActivity, themeId);
                    }

                    @Override
                    protected void onPostExecute(DownloadableTheme themeInfo) {
                        super.onPostExecute(themeInfo);
                        if (themeInfo == null) {
                            return;
                        }
                        if (themeInfo.getShareLink() == null || (themeInfo.getShareLink() != null && TextUtils.isEmpty(themeInfo.getShareLink()))) {
                            Toast.makeText(mActivity, getString(R.string.not_shared_theme), Toast.LENGTH_SHORT).show();
                        } else {
                            Intent sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.putExtra(Intent.EXTRA_TEXT, themeInfo.getShareLink());
                            sendIntent.setType("text/plain");
                            mActivity.startActivity(sendIntent);
                        }

                    }

                }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            }
        }

        /**
         * The dialog is created by a field initializer, so it appears when the listener is
         * constructed and both callbacks dismiss it. Subclasses must call super.onResponsed or the
         * dialog stays open.
         */
        private class ProgressResponseListener implements ResponseListener<String> {

            final ProgressDialog progress = ProgressDialog.show(
                    mActivity, null, getString(R.string.loading));

            @Override
            public void onResponsed(String result) {
                progress.dismiss();
            }

            @Override
            public void onFailed(Exception e) {
                progress.dismiss();

                // The exception's own message is shown as a long toast.
                Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }

        public void uninstallApp(String uninstallPakageName) {
            // ACTION_DELETE with a package: URI opens the system uninstall screen for that
            // package.
            Uri packageURI = Uri.parse("package:" + uninstallPakageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            // Started through the fragment, so the result comes back to this fragment's
            // onActivityResult with REQUEST_CODE_UNINSTALL_THEME.
            startActivityForResult(uninstallIntent, REQUEST_CODE_UNINSTALL_THEME);
        }


        /**
         * Looks up a theme's store record off the main thread and shows the shared loading view
         * while it runs; subclasses override doInBackground and onPostExecute and call super to
         * get the base toasts.
         */
        public class GetThemeInfo extends AsyncTask<Void, Void, DownloadableTheme> {

            private String themeId;

            public GetThemeInfo(String themeId) {
                this.themeId = themeId;
            }

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                // Runs on the main thread before doInBackground, so the loading view is visible
                // for the whole request.
                mLoadingView.setVisibility(View.VISIBLE);
            }

            @Override
            protected DownloadableTheme doInBackground(Void... params) {
                return StoreApi.ThemeStore.getThemeInfo(mActivity, themeId);
            }

            @Override
            protected void onPostExecute(DownloadableTheme themeInfo) {
                super.onPostExecute(themeInfo);
                mLoadingView.setVisibility(View.GONE);
                // A null result is reported as no network, and a record without a download id as
                // not shared.
                if (themeInfo != null) {
                    if (TextUtils.isEmpty(themeInfo.getDownloadId())) {
                        Toast.makeText(mActivity, getString(R.string.not_shared_theme), Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(mActivity, getString(R.string.themestore_no_network), Toast.LENGTH_SHORT).show();
                }

            }

        }

        public class ViewHolderNormal extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {

            /**
             * Menu ids need only be distinct within one popup; DELETE reuses ShareMenu's value, so
             * both menus can share the same constant.
             */
            protected static final int MENU_ID_DELETE = ShareMenu.MENU_ID_DELETE;
            protected static final int MENU_ID_EDIT = 101;
            protected static final int MENU_ID_MAKE_COPY = 102;

            TextView tvThemeTitle;
            ImageView ivTheme;
            View viewSelected;
            ImageView ivSelected;
            ImageView ivFavorite;
            ImageView ivMore;
            ThemeInfo themeInfo;
            /**
             * Rewritten on every bind, so it always matches the row this holder currently shows.
             */
            int absolutePosition;

            public ViewHolderNormal(View itemView) {
                super(itemView);
                tvThemeTitle = (TextView) itemView.findViewById(R.id.theme_title);
                ivTheme = (ImageView) itemView.findViewById(R.id.theme_image);
                ivFavorite = (ImageView) itemView.findViewById(R.id.ivFavorite);
                ivSelected = (ImageView) itemView.findViewById(R.id.ivSelected);
                viewSelected = itemView.findViewById(R.id.viewSelected);
                ivMore = (ImageView) itemView.findViewById(R.id.ivMore);
                ivMore.setOnClickListener(this);
                ivTheme.setOnClickListener(this);
                ivFavorite.setOnClickListener(this);
            }

            @Override
            public void onClick(View v) {
                if (v == ivFavorite) {
                    // Toggles the favorite: an existing key is deleted from the database,
                    // otherwise the theme is added if fewer than 15 favorites are stored.
                    // refreshAdapter then reloads the map so the icon updates.
                    if (mHashFavoriteTheme.containsKey(themeInfo.getThemeKey())) {
                        DBHelper.getInstance(getContext()).deleteFavoriteTheme(themeInfo);

                        Toast.makeText(getContext(), getString(R.string.themestore_removed_from_favorite), Toast.LENGTH_SHORT).show();
                        refreshAdapter();
                    } else {
                        int maxFavoriteTheme = 15;
                        // The limit is checked against the database count, not the in-memory map.
                        if (DBHelper.getInstance(getContext()).getCountFavoriteThemes() < maxFavoriteTheme) {
                            DBHelper.getInstance(getContext()).insertFavoriteTheme(themeInfo);

                            Toast.makeText(getContext(), getString(R.string.themestore_added_to_favorite), Toast.LENGTH_SHORT).show();
                            refreshAdapter();
                        } else {
                            Toast.makeText(getContext(),
                                    getString(R.string.themestore_limit_favorite, maxFavoriteTheme),
                                    Toast.LENGTH_SHORT).show();
                        }
                    }
                } else if (v == ivTheme) {
                    KeyboardTheme.ThemeId currentThemeId = SettingsValues.getThemeId(mActivity, mPrefs);
                    // The theme is applied only when it differs from the saved one in package or
                    // name; a null saved id means nothing is applied yet, so any tap applies.
                    if (currentThemeId == null ||
                            !TextUtils.equals(currentThemeId.packageName, themeInfo.packageName) ||
                            !TextUtils.equals(currentThemeId.themeName, themeInfo.themeName)) {

                        SettingsValues.setThemeInfo(mActivity, themeInfo);
                        // The highlight moves to this holder's absolute position; the
                        // refreshAdapter below redraws it.
                        selectItem(absolutePosition);
                        LbKeyDevicePerformanceConfigDetector.getInstance().setCurrentThemeName(themeInfo.themeName);
                        // Marks the host activity's result as OK so whatever started it can tell a
                        // theme was applied.
                        getActivity().setResult(Activity.RESULT_OK);
                        // track theme usage
                        String screen = getClass().getName();
                        ((LabanKeyApp) getActivity().getApplication()).trackingEvent(screen,
                                "themes",
                                "apply_theme",
                                themeInfo.themeName);

                        refreshAdapter();
                        CounterLogger.log(mActivity, "thmchg");
                        CounterLogger.log(mActivity, "lbk_amt");
                    }

                    // The slide-in animation plays only when the preview appears from hidden; a
                    // visible preview is just redrawn.
                    if (mKeyboardViewFrame.getVisibility() == View.GONE) {
                        mKeyboardViewFrame.setVisibility(View.VISIBLE);

                        mKeyboardViewFrame.setAnimation(AnimationUtils.loadAnimation(mActivity, R.anim.in_from_top));

                    }
                    // Runs after setThemeInfo, so the preview reads back the newly applied theme;
                    // it also runs when the tapped theme was already applied.
                    showDemoKeyboard();
                } else {
                    // Only ivMore is left as a click source. Copy is offered for community custom
                    // themes and edit for the user's own custom themes, and delete is always
                    // offered.
                    PopupMenu popupMenu = new PopupMenu(mActivity, v);
                    if (themeInfo.isCustom() && themeInfo.isCommunity) {
                        popupMenu.getMenu().add(Menu.NONE,
                                MENU_ID_MAKE_COPY, Menu.NONE, R.string.copy_theme);
                    }
                    if (themeInfo.isCustom() && !themeInfo.isCommunity) {
                        popupMenu.getMenu().add(Menu.NONE,
                                MENU_ID_EDIT, Menu.NONE, R.string.edit);
                    }
                    popupMenu.getMenu().add(Menu.NONE,
                            MENU_ID_DELETE, Menu.NONE, R.string.delete);
                    popupMenu.setOnMenuItemClickListener(this);

                    popupMenu.show();
                }
            }

            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {
                    case MENU_ID_DELETE:
                        deleteTheme(themeInfo);
                        break;
                    case MENU_ID_MAKE_COPY:
                        makeAClone(themeInfo);
                        break;
                    case MENU_ID_EDIT:
                        if (themeInfo.isCustom()) {
                        }
                        // The edit item only hides the preview.
                        hideDemoKeyboard();
                        break;
                }
                // Returning true marks the click as handled for every item, including unknown ids.
                return true;
            }
        }

        /**
         * Holds the title, overflow button and update label of a section header;
         * onBindHeaderViewHolder sets the visibility and listeners each time it binds.
         */
        public class ViewHolderHeader extends RecyclerView.ViewHolder {

            TextView tvTitle;
            ImageView ivbMore;
            TextView update;

            public ViewHolderHeader(View itemView) {
                super(itemView);
                tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
                ivbMore = (ImageView) itemView.findViewById(R.id.ivbMore);
                update = (TextView) itemView.findViewById(R.id.text_update);
            }
        }
    }

    /**
     * Full-screen, transparent action sheet for a theme; each button closes the dialog and reports
     * a menu id to the listener given to show.
     */
    private static class ShareMenu extends Dialog implements View.OnClickListener {

        static final int MENU_ID_DELETE = 100;
        static final int MENU_ID_SHARE_LINK = 103;
        static final int MENU_ID_SHARE = 102;
        static final int MENU_ID_SHARE_GET_LINK = 104;

        private DialogInterface.OnClickListener mListener;

        public ShareMenu(Context context, ThemeInfo theme) {
            super(context);
            // The no-title feature must be requested before setContentView, or Android throws.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_theme_actions);
            setCanceledOnTouchOutside(true);

            // fullscreen transparent dialog
            Window window = getWindow();
            // Matching the parent in both directions makes the transparent window cover the
            // screen, so a tap on the backdrop layout reaches onClick.
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getAttributes().windowAnimations = R.style.themeActionDialogAnim;

            findViewById(R.id.btn_share_store).setOnClickListener(this);
            findViewById(R.id.btn_share_link).setOnClickListener(this);
            findViewById(R.id.btn_copy_link).setOnClickListener(this);
            findViewById(R.id.btn_share_image).setOnClickListener(this);
            findViewById(R.id.layout_dialog).setOnClickListener(this);

            // Sharing to the store is offered only for the user's own custom themes.
            if (!theme.isCommunity && theme.isCustom()) {
                findViewById(R.id.btn_share_store).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_share_store).setVisibility(View.GONE);
            }

            // This only hides the image button; otherwise the layout's default visibility applies.
            if (!theme.isCommunity && theme.themeId != null) {
                // hide share image for non-community themes with a theme id
                findViewById(R.id.btn_share_image).setVisibility(View.GONE);
            }
        }

        public static void show(Context context, ThemeInfo theme, DialogInterface.OnClickListener listener) {
            ShareMenu shareMenu = new ShareMenu(context, theme);
            // The listener is set before show, and onClick calls it without a null check, so
            // callers must pass a non-null listener.
            shareMenu.mListener = listener;
            shareMenu.show();
        }

        @Override
        public void onClick(View v) {
            // Dismisses before dispatching, so the dialog is already closing when the listener
            // starts share work. The backdrop and image buttons match no branch and only close the
            // dialog.
            dismiss();
            if (v.getId() == R.id.btn_share_link) {
                CounterLogger.log(getContext(), "lbk_sh_lnk");
                mListener.onClick(this, MENU_ID_SHARE_LINK);
            } else if (v.getId() == R.id.btn_copy_link) {
                CounterLogger.log(getContext(), "lbk_cp_lnk");
                mListener.onClick(this, MENU_ID_SHARE_GET_LINK);
            } else if (v.getId() == R.id.btn_share_store) {
                CounterLogger.log(getContext(), "lbk_sh_st");
                mListener.onClick(this, MENU_ID_SHARE);
            }
        }
    }

    /**
     * Rebuilds the grouped theme list on a worker thread into its own collections and publishes
     * them on the main thread, so the adapter's lists are never changed while being read.
     */
    private class LoadAllThemes extends AsyncTask<Void, Void, Void> {

        private ArrayList<String> headers = new ArrayList<>();
        private HashMap<String, ArrayList<ThemeInfo>> hashThemes = new HashMap<>();

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            headers.clear();
            hashThemes.clear();
            // The loading view appears only when the grid is empty; reloads over existing content
            // show no spinner.
            if (mThemeSelectedAdapter.getItemCount() == 0) {
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            loadThemesAndCheckCurrentTheme();
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            mLoadingView.setVisibility(View.GONE);

            // An empty result leaves the previous data on screen rather than blanking the grid.
            if (headers.size() > 0 && hashThemes.size() > 0) {
                // update mHeader & mHashThemes
                mHeaders.clear();
                // The old list is emptied first, then replaced by the new list object; the map is
                // swapped the same way.
                mHeaders = headers;
                mHashThemes.clear();
                mHashThemes = hashThemes;
                mThemeSelectedAdapter.refreshAdapter();
                if (mIsFirstLoad) {
                    mIsFirstLoad = false;
                }
            }
        }

        private void loadThemesAndCheckCurrentTheme() {
            // Groups themes by groupName in order of first appearance, with the HashSet making
            // each check constant time. A theme joins its group's list even when earlier themes of
            // other groups came between them.
            ArrayList<ThemeInfo> themeInfos = ThemeInfo.getThemeList(mActivity);
            KeyboardTheme.ThemeId currentThemeId = SettingsValues.getThemeId(mActivity, mPrefs);
            HashSet<String> headerSet = new HashSet<>();

            for (int i = 0; i < themeInfos.size(); i++) {
                ThemeInfo thInfo = themeInfos.get(i);

                String title = thInfo.groupName;
                if (!headerSet.contains(title)) {
                    headers.add(title);
                    ArrayList<ThemeInfo> themeInfos1 = new ArrayList<ThemeInfo>();
                    hashThemes.put(title, themeInfos1);
                    headerSet.add(title);
                }
                if (TextUtils.equals(thInfo.themeName, currentThemeId.themeName) &&
                        TextUtils.equals(thInfo.packageName, currentThemeId.packageName)) {
                    // Marks the theme that matches the saved theme id by its adapter position:
                    // getThemeList keeps each group together, so the headers before it are those
                    // added so far, its own included.
                    mThemeSelectedAdapter.selectItem(i + headers.size());
                }
                // Looked up by groupName, which equals title, so this always finds the list
                // created above.
                hashThemes.get(thInfo.groupName).add(thInfo);
            }
        }
    }
}
