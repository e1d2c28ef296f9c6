/*
 * Runs the main sticker browser: a ViewPager of sticker packs with a matching horizontal tab
 * strip, fed from a local pack store and a remote sticker API. At startup, users who have not
 * finished setup or whose stored login is stale are sent to other screens. Otherwise a chain of
 * background tasks fetches the promoted packs, first exchanging an OAuth code for a token when
 * needed, and loadStickers then reads the store, reorders packs by a saved id list and attaches
 * both adapters. Pager and tab positions share one mapping: when promoted packs exist, position 0
 * is the promoted page and every pack moves one position later. Static flags let other screens
 * request a reload, a cache wipe or a re-sort, which onResume and onActivityResult act on.
 */
package com.quadeno.laban.gif;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.DataSetObserver;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.labankey.report.KeyLogger;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.api.StickerConfig;
import com.quadeno.laban.gif.event.AppUpdateEvent;
import com.quadeno.laban.gif.persistent.RecentStickerProvider;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;
import com.quadeno.laban.gif.utils.DeviceUtils;
import com.quadeno.laban.gif.view.OnStickerClickListener;
import com.quadeno.laban.gif.view.PromoteStickersAdapter;
import com.quadeno.laban.gif.view.RecentSectionRecyclerAdapter;
import com.quadeno.laban.gif.view.StickerSectionRecyclerAdapter;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;
import com.zing.zalo.zalosdk.oauth.ValidateOAuthCodeCallback;
import com.zing.zalo.zalosdk.oauth.ZaloOpenAPICallback;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements its own callbacks: view clicks for search and camera, sticker taps from the grid
 * adapters, recent-sticker change notices (registered only between onResume and onPause), and the
 * OAuth validation callback, which it leaves empty.
 */
public class MainActivity extends TransitionActivity implements View.OnClickListener,
        OnStickerClickListener,
        RecentStickerProvider.OnRecentChangedListener,
        ValidateOAuthCodeCallback {
    /**
     * Preference key for the setup flag, stored as an int: 0 means not set up and 1 means set up.
     * The three static helpers below read and write it.
     */
    public static final String FIRST_LOAD_PHOTO = "FIRST_LOAD_PHOTO";
    /**
     * Preference key for a long timestamp. onCreate seeds savedUpdatedTime from it, and the pack
     * fetch in loadStickers raises the field to the stored value when the stored one is larger.
     */
    public static final String LAST_UPDATED_TIME = "LAST_UPDATED_TIME";

    /**
     * Request codes that tell apart the camera result, the change-face result and the camera
     * permission answer. onActivityResult ignores any result that is not RESULT_OK.
     */
    private static final int REQUEST_TAKE_NEW_PHOTO = 1;
    private static final int REQUEST_CHANGE_ALL_FACE = 2;
    private static final int REQUEST_PERMISSION_CAMERA = 7;

    /**
     * Page kinds returned by getPageType. instantiateItem builds a different layout for each, and
     * the default case falls back to the plain sticker grid.
     */
    private static final int TYPE_STICKER = 0;
    private static final int TYPE_PROMOTED = 1;
    private static final int TYPE_RECENT = 2;

    /**
     * Both adapters read mStickers and mPromotedPacks directly, so after either list changes, the
     * adapters must be notified or re-attached to recount.
     */
    private StickerPagerAdapter mStickerAdapter = new StickerPagerAdapter();
    private StickerTabAdapter mStickerTabAdapter = new StickerTabAdapter();

    /**
     * Static so other screens can set them without a reference to this activity. mShouldReload
     * starts a server check on the next onResume or change-face result, and mShouldClearData makes
     * a resume-triggered check wipe the pack cache first.
     */
    public static boolean mShouldReload = false;
    public static boolean mShouldClearData = false;

    private String userSettingLanguage;
    private SharedPreferences mPrefs;

    private ViewPager mStickerPackPager;
    /**
     * Packs from the local store, reordered by sortStickers. Element 0 is put back in front and is
     * not part of the saved order.
     */
    private List<Pack> mStickers;
    /**
     * Promoted packs for the leading page. A non-empty list adds that page and shifts every pack
     * one position later; null or empty means no promoted page.
     */
    private List<Pack> mPromotedPacks;
    /**
     * Kept so loadStickers can remove the previous listener before adding a new one; otherwise
     * each rebuild would stack another listener on the pager.
     */
    private ViewPager.OnPageChangeListener mPageChangeListener;

    /**
     * Sorted packs without element 0, as a subList view of the list sortStickers built. The
     * arrange tab opens the sorting screen only when this is non-empty.
     */
    public static List<Pack> mSortedStickers;
    /**
     * Last selected pager position. It is static, so it outlives this activity instance within the
     * process, and each rebuild restores it with setCurrentItem.
     */
    public static int mCurrentPack = 0;

    private TextView mEmptyText;
    private TextView mEmptyContent;
    private View mEmptyView;
    /**
     * Assigned when a recent page is instantiated and null until then, which is why
     * updateWithNewLocale checks it before relabeling.
     */
    private TextView mRecentEmpty;
    private ImageView mIvSearch;
    private TextView mEditSearch;

    /**
     * Semicolon-separated pack ids in display order, read from and written back to StickerConfig
     * under SortStickersActivity.SORT_LIST_STICKERS.
     */
    private String sortList;

    private Button mBtnRetry;

    /**
     * Timestamp read from LAST_UPDATED_TIME in onCreate; the background fetch in loadStickers only
     * ever raises it.
     */
    private long savedUpdatedTime;

    /**
     * Set elsewhere to request a full reload on the next onResume. It is ignored during a resume
     * where mShouldReload is also set, because that branch is checked first.
     */
    public static boolean mShouldSortTab = false;

    /**
     * Any stored value other than 0 counts as set up; when nothing is stored the default 0
     * applies.
     */
    public static boolean isStickerSetup(Context context) {
        return PrefUtils.getIntPreference(context, FIRST_LOAD_PHOTO, 0) != 0;
    }

    public static void markStickerSetup(final Context context) {
        PrefUtils.setIntPreference(context, FIRST_LOAD_PHOTO, 1);
    }

    /**
     * Resetting the flag sends the next onCreate down the welcome or login path again.
     */
    public static void markStickerNotSetup(final Context context) {
        PrefUtils.setIntPreference(context, FIRST_LOAD_PHOTO, 0);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // There are three start paths. If setup has not been done, go to the welcome flow, through
        // the login screen when there is no login yet (the first upload needs one). If a
        // Zalo login is stored but the SDK no longer has a session, drop the saved login and go to
        // login. Otherwise, build the sticker screen.
        if (!isStickerSetup(this)) {
            // finish is called before startActivity; the new screen still starts, and this
            // activity does not remain behind it.
            finish();
            startActivity(new Intent(this, LoginManager.hasLoginZalo(this) || LoginManager.hasLoginFacebook(this)
                    || LoginManager.hasLoginAndroidId(this) ? WelcomeActivity.class : LoginActivity.class));
        } else if (LoginManager.hasLoginZalo(this) && !ZaloSDK.Instance.isAuthenticate(this)) {
            // logout old
            LoginManager.clearLoginPref(this, LoginManager.LOGIN_ZALO_PREF);
            LoginManager.clearLoginPref(this, LoginManager.LOGIN_ZALO_PROFILE_PREF);
            finish();
            startActivity(new Intent(this, LoginActivity.class));
        } else {
            // Read before any pack fetch so the background task in loadStickers has a starting
            // value to compare against.
            savedUpdatedTime = PrefUtils.getLongPreference(this, LAST_UPDATED_TIME, 0L);
            setContentView(R.layout.activity_sticker_main);

            Toolbar toolbarTop = (Toolbar) findViewById(R.id.actionbar);
            setSupportActionBar(toolbarTop);
            getSupportActionBar().setTitle("");

            mStickerPackPager = (ViewPager) findViewById(R.id.pager_sticker_pack);

            findViewById(R.id.btn_camera).setOnClickListener(this);
            mIvSearch = (ImageView)findViewById(R.id.iv_search);
            mIvSearch.setOnClickListener(this);
            mEditSearch = (TextView)findViewById(R.id.edit_search);
            mEditSearch.setOnClickListener(this);

            mEmptyView = findViewById(R.id.empty_view);
            mEmptyView.setVisibility(View.GONE);

            mEmptyText = (TextView) mEmptyView.findViewById(R.id.tvEmptyTitle);
            mEmptyContent = (TextView) mEmptyView.findViewById(R.id.tvEmptyContent);
            mBtnRetry = (Button) mEmptyView.findViewById(R.id.btnRetry);
            // The retry button repeats the online branch of startup: spinner, promoted-pack fetch
            // and a visible camera button. When offline it keeps the empty view up and the camera
            // button hidden.
            mBtnRetry.setVisibility(View.VISIBLE);
            mBtnRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
                        findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
                        new DoGetPromotedPacks().execute();
                        findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
                    } else {
                        mEmptyView.setVisibility(View.VISIBLE);
                        findViewById(R.id.btn_camera).setVisibility(View.GONE);
                    }
                }
            });

            // The profile is imported only when none is stored; the SDK delivers it through a
            // callback and it is saved there.
            if (!LoginManager.hasProfileZalo(this)) {
                importZaloProfile();
            }

            if (NetworkUtils.isNetworkConnected(this)) {

                // With a Zalo login but no stored token, the server check and the token exchange
                // are both started. DoGetTokenZalo starts DoGetPromotedPacks itself when it
                // finishes, so the promoted fetch is not started directly in this branch.
                if (LoginManager.hasLoginZalo(this) && LoginManager.getString(this, LoginManager.LOGIN_ZALO_TOKEN_PREF) == null) {
                    new CheckServerWorking(true).execute();
                    new DoGetTokenZalo(ZaloSDK.Instance.getOAuthCode()).execute();
                } else {
                    findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
                    new DoGetPromotedPacks().execute();
                    findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
                }
            } else {
                // Offline, cached packs are shown only when the store holds more than one pack;
                // otherwise the empty view replaces the content and the camera button is hidden.
                if (Stickers.getInstance(MainActivity.this).getStickerPacks().size() > 1) {
                    loadStickers();
                } else {
                    mEmptyView.setVisibility(View.VISIBLE);
                    findViewById(R.id.btn_camera).setVisibility(View.GONE);
                }
            }

            //Check new version app
            AppUpdateEvent.checkUpdate(this, new AppUpdateEvent.OnUpdatedCallback() {
                @Override
                public void onUpdated(AppUpdateEvent update) {
                    // After the update dialog is shown, a forced update finishes this activity so
                    // the sticker screen cannot be used.
                    update.showUpdateDialog(MainActivity.this);
                    //ForceUpdate
                    if(update.forceUpdate)
                    {
                        MainActivity.this.finish();
                    }
                }
            });
            // Both preference flags are written before the keyboard setup screen starts. The
            // screen is skipped entirely when shouldShowSetup finds one of the known keyboards
            // already set as default.
            if (shouldShowSetup() && !KeyboardWelcomeActivity.isHide(this)){
                PrefUtils.setBooleanPreference(this, "KeyboardWelcomeActivity.SHOULD_SHOW", false);
                PrefUtils.setBooleanPreference(this, "KeyboardWelcomeActivity.HIDE", true);
                startActivity(new Intent(this, KeyboardWelcomeActivity.class));
            }
        }
    }

    private boolean shouldShowSetup() {
        // We don't need to show the setup if the input method is already
        // set as default.
        final String defaultIMEName = DeviceUtils.getDefaultKeyboard(this);
        // Two input-method component names in flattened package/class form. If either equals the
        // current default keyboard, setup is not offered.
        final String componentFlattenName = "com.quadeno.laban.gif/.keyboard.StickerLatinIME";
        final String componentFlattenNameLatinKeyIME = "com.quadeno.inputmethod.labankey/.LatinIME";
        if (componentFlattenName.equals(defaultIMEName) || componentFlattenNameLatinKeyIME.equals(defaultIMEName)) {
            return false;
        }

        // In every other case the decision is delegated to KeyboardWelcomeActivity.
        return KeyboardWelcomeActivity.shouldShowSetup(this);
    }


    @Override
    protected void onStop() {
        super.onStop();
        // Flushes the recent-sticker provider every time the activity stops.
        RecentStickerProvider.getInstance(this).flushStickers(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The locale is reapplied on every resume, so a language changed in settings takes effect
        // on return. The default is "vi" when nothing is stored.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(this);
        userSettingLanguage = mPrefs.getString("pref_user_settings_language", "vi");
        updateWithNewLocale(userSettingLanguage);
        // The listener is added here and removed in onPause, so onRecentChanged refreshes the
        // pager only while this screen is in front. notifyChanged then pushes the current recent
        // state once.
        RecentStickerProvider.getInstance(this).addOnChangedListener(this);
        RecentStickerProvider.getInstance(this).notifyChanged();

        // mShouldReload is cleared only when online. Offline it stays set, so the next resume
        // tries again, and the empty view is shown meanwhile. A sort request is handled only when
        // no reload is pending.
        if(mShouldReload) {
            if (NetworkUtils.isNetworkConnected(this)) {
                mShouldReload = false;
                new CheckServerWorking(true).execute();
            } else {
                mEmptyView.setVisibility(View.VISIBLE);

                findViewById(R.id.btn_camera).setVisibility(View.GONE);
            }
        } else if (mShouldSortTab){
            mShouldSortTab = false;
            reloadAll();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        RecentStickerProvider.getInstance(this).removeOnChangedListener(this);
    }

    @Override
    public void onRecentChanged(RecentStickerProvider recent) {
        // Recent pages register DataSetObservers on this adapter in instantiateItem, so this call
        // refreshes their grids in place.
        mStickerAdapter.notifyDataSetChanged();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        // Posted so the lookup runs after the current message, once the toolbar has created the
        // menu item views. Either view may still be missing, hence the null checks. Returning
        // false leaves each long click unconsumed.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                View v = findViewById(R.id.item_account);
                if (v != null) {
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            return false;
                        }
                    });
                }

                v = findViewById(R.id.item_keyboard);
                if (v != null) {
                    v.setOnLongClickListener(new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(final View v) {
                            return false;
                        }
                    });
                }
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the keyboard and account items are handled here. Any other item goes to the
        // superclass, and its answer is returned.
        boolean consumed = true;
        if (item.getItemId() == R.id.item_keyboard) {
            CounterLogger.log(this, "op_set");
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        } else if (item.getItemId() == R.id.item_account) {
            Intent intent = new Intent(this, ChangeFaceActivity.class);
            // Started for a result so that, on return, onActivityResult can run a server check if
            // mShouldReload is set.
            startActivityForResult(intent, REQUEST_CHANGE_ALL_FACE);
        } else {
            consumed = super.onOptionsItemSelected(item);
        }

        return consumed;
    }

    @Override
    public void onClick(View view) {
        // The search field and the search icon open the same search screen. The camera button
        // first goes through the camera permission check.
        if (view.getId() == R.id.edit_search || view.getId() == R.id.iv_search) {
            startActivity( new Intent(this, SearchStickerActivity.class));
        }  else if (view.getId() == R.id.btn_camera) {
            CounterLogger.log(this, "t_ca_home");
            startCheckCameraPermission();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case REQUEST_TAKE_NEW_PHOTO:
                    Face face = new Face();
                    // The camera screen returns the saved image path as an extra. The path is
                    // wrapped as a URL image in a new Face and uploaded with applyAll set to
                    // false.
                    face.image = new Image.UrlImage(data.getStringExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH));
                    new DoUpdateSticker(face, false).execute();
                    break;
                case REQUEST_CHANGE_ALL_FACE:
                    // The flag is cleared whether or not the device is online. The false argument
                    // makes a successful check wipe the cache and reload everything.
                    if (mShouldReload){
                        mShouldReload = false;
                        if (NetworkUtils.isNetworkConnected(this))               {
                            new CheckServerWorking(false).execute();
                        }
                    }
                    break;
            }
        }
    }

    @Override
    public void onValidateComplete(boolean isValidated, int errorCode, long userId, String oauthCode) {
    }

    @Override
    public void onClick(Sticker sticker, Pack pack) {


        // Logs the tap and flushes the per-template counter straight away.
        CounterLogger.log(this, "t_home");
        KeyLogger.instance().increaseStickerCounter(sticker.templateId);
        KeyLogger.instance().flushCounter(this);
        // When a reload is pending and ShareActivity still holds a sticker with the same template
        // id, the held sticker is shared instead of the tapped one.
        if (ShareActivity.mSticker != null && ShareActivity.mSticker.templateId.equals(sticker.templateId) && mShouldReload){
            ShareActivity.doShare(this, ShareActivity.mSticker);
        } else {
            ShareActivity.doShare(this, sticker);
        }
    }

    private void importZaloProfile() {
        // The callback data is expected to hold a "result" object, which is saved as a JSON
        // string. A parse failure is only printed and leaves no profile stored, so the next
        // onCreate tries the import again.
        ZaloSDK.Instance.getProfile(this, new ZaloOpenAPICallback() {

            @Override
            public void onResult(JSONObject data) {
                try {
                    JSONObject result = data.getJSONObject("result");
                    LoginManager.saveLoginPref(MainActivity.this, LoginManager.LOGIN_ZALO_PROFILE_PREF, result.toString());

                } catch (JSONException error) {
                    error.printStackTrace();
                }

            }
        });
    }

    private void reloadAllView(){
        // Refreshes the promoted packs, then rebuilds tabs and pager through loadStickers, which
        // also starts its own pack fetch.
        new AsyncTask<Void, Void, List<Pack>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

            }

            @Override
            protected List<Pack> doInBackground(Void... params) {
                try {
                    return StickerAPI.getPromotedPacks(MainActivity.this);

                } catch (APIException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Any failure returns the current promoted list, so the page keeps what it already
                // shows. A null result leaves mPromotedPacks untouched.
                return mPromotedPacks;
            }

            @Override
            protected void onPostExecute(List<Pack> packs) {
                if (packs != null) {
                    mPromotedPacks = packs;
                    mStickerAdapter.notifyDataSetChanged();
                }

                loadStickers();
            }

        }.execute();
    }

    private void reloadAll() {

        // Full reload: fetch and store every pack, then the promoted packs, with the loading
        // layout visible for the whole run.
        new AsyncTask<Void, Void, List<Pack>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

            }

            @Override
            protected List<Pack> doInBackground(Void... params) {
                try {
                    // Packs are inserted one at a time. If the promoted fetch then fails, the
                    // inserted packs stay in the store and the current promoted list is returned.
                    List<Pack> list = StickerAPI.getStickerPack(MainActivity.this);
                    if (list != null) {
                        for (Pack pack: list) {
                            Stickers.getInstance(MainActivity.this).insert(pack);
                        }
                    }
                    return StickerAPI.getPromotedPacks(MainActivity.this);
                } catch (APIException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                return mPromotedPacks;
            }

            @Override
            protected void onPostExecute(List<Pack> packs) {
                findViewById(R.id.layout_loading).setVisibility(View.GONE);

                if (packs != null) {
                    mPromotedPacks = packs;
                    mStickerAdapter.notifyDataSetChanged();
                }

                // The rest matches the synchronous half of loadStickers: build a default order if
                // none is saved, sort, attach both adapters and restore mCurrentPack. No
                // page-change listener is added here and no further fetch starts.
                mStickers = Stickers.getInstance(MainActivity.this).getStickerPacks();
                if (mStickers.size() > 1) {
                    sortList = StickerConfig.getStringPref(MainActivity.this, SortStickersActivity.SORT_LIST_STICKERS, "");

                    // With no saved order, the default is the store order without the "recent"
                    // pack. For example, packs recent, A, B give "A;B".
                    if (TextUtils.isEmpty(sortList)){
                        for (Pack p: mStickers){
                            if (!p.id.equals("recent")){
                                if (sortList.equals("")){
                                    sortList = p.id;
                                } else {
                                    sortList += ";" +p.id;
                                }

                            }
                        }
                        StickerConfig.setStringPref(MainActivity.this, SortStickersActivity.SORT_LIST_STICKERS, sortList);
                    }

                    sortStickers();


                }

                RecyclerView mStickerTabs = (RecyclerView) findViewById(R.id.recycler_sticker_tabs);
                mStickerTabs.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
                mStickerTabs.setAdapter(mStickerTabAdapter);

                mStickerPackPager.setAdapter(mStickerAdapter);
                mStickerPackPager.setCurrentItem(mCurrentPack);

                // Recent stickers are reloaded only after the pager has been rebuilt.
                RecentStickerProvider.getInstance(MainActivity.this).reloadStickers(MainActivity.this);
            }

        }.execute();
    }

    private void updateWithNewLocale(String userSettingLanguage) {
        Resources res = getResources();
        Configuration conf = res.getConfiguration();
        // Setting Configuration.locale on the shared resources makes later getString calls return
        // text in the chosen language.
        conf.locale = new Locale(userSettingLanguage);
        res.updateConfiguration(conf, null); // second argument is DisplayMetrics which can be null

        // Views inflated earlier keep their old text, so the search text, the recent title and the
        // recent empty text are set again. Notifying the pager adapter lets recent pages rebind
        // through their observers.
        mEditSearch.setText(res.getString(R.string.search));

        RecentStickerProvider.getInstance(this).resetTitle(userSettingLanguage);

        if (mRecentEmpty != null) {
            mRecentEmpty.setText(res.getString(R.string.empty_recent));
        }
        mStickerAdapter.notifyDataSetChanged();
    }

    public void scrollToPack(Pack pack) {
        // Selects pager item i + 1 with smooth scrolling for the first pack whose id matches. A
        // pack that is not in mStickers leaves the pager unchanged.
        for (int i = 0; i < mStickers.size(); i++) {
            if (pack.id.equals(mStickers.get(i).id)) {
                mStickerPackPager.setCurrentItem(i + 1, true);
                break;
            }
        }
    }

    /**
     * Works in two halves: a synchronous rebuild from the local store, then a background fetch
     * whose success runs this whole method again with the updated store.
     */
    private void loadStickers() {
        RecyclerView mStickerTabs;
        mStickers = Stickers.getInstance(MainActivity.this).getStickerPacks();
        // Sorting needs more than one pack, because sortStickers reads mStickers.get(0) and keeps
        // it in front.
        if (mStickers.size() > 1) {

            sortList = StickerConfig.getStringPref(MainActivity.this, SortStickersActivity.SORT_LIST_STICKERS, "");

            if (TextUtils.isEmpty(sortList)){
                for (Pack p: mStickers){
                    if (!p.id.equals("recent")){
                        if (sortList.equals("")){
                            sortList = p.id;
                        } else {
                            sortList += ";" +p.id;
                        }

                    }
                }
                StickerConfig.setStringPref(MainActivity.this, SortStickersActivity.SORT_LIST_STICKERS, sortList);
            }

            sortStickers();
        }

        mStickerTabs = (RecyclerView) findViewById(R.id.recycler_sticker_tabs);
        mStickerTabs.setLayoutManager(new LinearLayoutManager(MainActivity.this, LinearLayoutManager.HORIZONTAL, false));
        mStickerTabs.setAdapter(mStickerTabAdapter);

        mStickerPackPager.setAdapter(mStickerAdapter);
        // Removing the old listener first leaves exactly one listener on the pager, however often
        // this method runs.
        if (mPageChangeListener != null) {
            mStickerPackPager.removeOnPageChangeListener(mPageChangeListener);
        }
        mPageChangeListener = new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // mCurrentPack is updated only when there is more than one pack. The tab strip
                // scrolls to the same position and is redrawn so that setSelected moves to the new
                // tab.
                if (mStickers.size() > 1){
                    mCurrentPack = position;
                }

                mStickerTabs.scrollToPosition(position);
                mStickerTabAdapter.notifyDataSetChanged();
            }
        };
        mStickerPackPager.addOnPageChangeListener(mPageChangeListener);
        mStickerPackPager.setCurrentItem(mCurrentPack);


        // The task captures mStickerTabs. The spinner and hidden tabs apply only when the store
        // held at most one pack, so a refresh over existing content runs without blocking the
        // view.
        new AsyncTask<Void, Void, List<Pack>>() {

            @Override
            protected void onPreExecute() {
                if (mStickers.size() <= 1) {
                    findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);
                    mStickerTabs.setVisibility(View.INVISIBLE);
                }
            }

            @Override
            protected List<Pack> doInBackground(Void... params) {
                List<Pack> list = null;
                try
                {
                    list = StickerAPI.getStickerPack(MainActivity.this);
                    if (list != null) {

                        // savedUpdatedTime only moves forward: it takes the stored value when that
                        // value is larger.
                        if (savedUpdatedTime < PrefUtils.getLongPreference(MainActivity.this, LAST_UPDATED_TIME, 0L))
                            savedUpdatedTime = PrefUtils.getLongPreference(MainActivity.this, LAST_UPDATED_TIME, 0L);
                        for (Pack pack: list) {
                            Stickers.getInstance(MainActivity.this).insert(pack);
                        }
                    }
                }
                catch (APIException | IOException | JSONException e)
                {
                    // Any failure returns null, so onPostExecute skips the rebuild but still hides
                    // the spinner and shows the tabs.
                    e.printStackTrace();
                    list = null;
                }
                return list;
            }

            @Override
            protected void onPostExecute(List<Pack> packs) {
                if (packs != null) {
                    // On success, recent stickers are reloaded and loadStickers runs again. That
                    // rebuilds from the updated store and starts another fetch.
                    RecentStickerProvider.getInstance(MainActivity.this).loadStickers(MainActivity.this);
                    loadStickers();
                }
                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                mStickerTabs.setVisibility(View.VISIBLE);
            }

        }.execute();
    }

    public void startCheckCameraPermission(){
        // Each outcome of the check leads to one action. Asking, including after an earlier
        // denial, sends the system request. The disabled case shows a guide to app settings. An
        // existing grant opens the camera for a result.
        PermissionUtil.checkPermission(this, Manifest.permission.CAMERA,
                new PermissionUtil.PermissionAskListener() {
                    @Override
                    public void onPermissionAsk() {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA
                        );
                    }
                    @Override
                    public void onPermissionPreviouslyDenied() {
                        ActivityCompat.requestPermissions(
                                MainActivity.this,
                                new String[]{Manifest.permission.CAMERA},
                                REQUEST_PERMISSION_CAMERA
                        );
                    }
                    @Override
                    public void onPermissionDisabled() {
                        // The message resource and its two literal arguments are chosen by whether
                        // the system language is "vi"; every other language gets the other
                        // resource.
                        if(Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi")){
                            showGuideOpenSetting(getResources().getString(R.string.permission_force_camera,"Quyền/Cho phép","Máy ảnh"));
                        }
                        else{
                            showGuideOpenSetting(getResources().getString(R.string.permission_force,"Permissions","Camera"));
                        }
                    }
                    @Override
                    public void onPermissionGranted() {
                        startActivityForResult(new Intent(MainActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                    }
                });
    }
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        switch (requestCode) {
            case REQUEST_PERMISSION_CAMERA: {
                try {
                    // grantResults can be empty when the request is interrupted, and that would
                    // throw here; the catch only prints it. A denial shows a message dialog.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        startActivityForResult(new Intent(MainActivity.this, CameraActivity.class), REQUEST_TAKE_NEW_PHOTO);
                    } else {
                        showMessageAndFinish(getResources().getString(R.string.permission_camera));
                    }
                } catch(Exception e) {
                    e.printStackTrace();
                }
            } break;
        }
    }
    /**
     * Inflates the open-settings layout into a CustomDialog with the given message and a camera
     * icon. Its button opens this app's details page in system settings and then closes the
     * dialog.
     */
    private void showGuideOpenSetting(String message){
        final CustomDialog customDialog = new CustomDialog(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View view = inflater.inflate(R.layout.dialog_open_setting, null);
        customDialog.setCustomContentView(view);
        TextView tvText = (TextView) view.findViewById(R.id.tvSum);
        tvText.setText(message);
        ImageView ivIcon = (ImageView) view.findViewById(R.id.ivIcon);
        ivIcon.setImageDrawable(getResources().getDrawable(R.drawable.camera));
        Button btnDone = (Button) view.findViewById(R.id.btn_open_settings);
        btnDone.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", getPackageName(), null));
                // NEW_TASK opens the settings screen in its own task.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
                customDialog.dismiss();
            }
        });
        customDialog.show();
    }

    private void showMessageAndFinish(String message){
        // The dialog has a single positive button with an empty handler, so pressing it only
        // closes the dialog.
        new AlertDialog.Builder(MainActivity.this, R.style.PermissionDialogTheme)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                            }
                        }).show();
    }

    /**
     * Rebuilds mStickers in the saved order. Example: with mStickers recent, A, B, C, D and
     * sortList "C;X;A", the first loop collects C, A, because X matches nothing. The second loop
     * inserts each unsorted non-recent pack at the front, giving D, B, C, A. Element 0 is then
     * added back, giving recent, D, B, C, A, and sortList becomes "D;B;C;A". New packs therefore
     * appear first, in reverse store order.
     */
    private void sortStickers(){
        List<Pack> tempPacks = new ArrayList<>();
        List<String> tempList = new ArrayList<>();
        List<String> sortedList = new ArrayList<>(Arrays.asList(sortList.split(";")));
        for (String sortedId :sortedList){
            for (Pack p : mStickers) {
                if (sortedId.equals(p.id)) {
                    tempList.add(sortedId);
                    tempPacks.add(p);
                    break;
                }
            }
        }

        for (Pack p : mStickers) {
            // contains compares with Pack.equals. A pack with id "recent" is never added here;
            // element 0 is added separately below.
            if (!tempPacks.contains(p) && !p.id.equals("recent")) {
                tempPacks.add(0, p);
                tempList.add(0, p.id);
            }
        }

        tempPacks.add(0, mStickers.get(0));
        mStickers = tempPacks;
        // mSortedStickers is a subList view of tempPacks, so it excludes element 0 and shares its
        // backing list.
        mSortedStickers = tempPacks.subList(1,tempPacks.size());

        sortList = "";
        for (String id :tempList){
            if(sortList.equals("")){
                sortList = id;
            } else {
                sortList += ";" +id;
            }
        }
        // Writing the normalized order back drops ids that matched no pack and records the newly
        // placed ones.
        StickerConfig.setStringPref(MainActivity.this, SortStickersActivity.SORT_LIST_STICKERS, sortList);
    }

    /**
     * Tab strip with one tab per pager page plus a trailing arrange tab, so tab and pager
     * positions match everywhere except the last tab.
     */
    private class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabHolder> {
        @Override
        public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TabHolder(LayoutInflater.from(MainActivity.this).inflate(R.layout.item_sticker_tab, parent, false));
        }

        @Override
        public void onBindViewHolder(TabHolder holder, int position) {
            // The arrange check comes first, so the last tab never shows a pack icon. With
            // promoted packs, position 0 is the home icon. Other positions load the pack icon
            // through the same getPack mapping the pager uses.
            if (position == getItemCount() - 1){
                holder.view.setImageDrawable(getResources().getDrawable(R.drawable.ic_arrange_menu));
            } else if (position == 0 && hasPromoted()) {
                holder.view.setImageDrawable(getResources().getDrawable(R.drawable.icon_home));
            } else {
                StickerImageLoader.loadTo(MainActivity.this, getPack(position), holder.view);
            }
            holder.view.setSelected(position == mStickerPackPager.getCurrentItem());
        }

        @Override
        public int getItemCount() {
            // No tabs when mStickers is null or holds exactly one pack. Otherwise the count is
            // packs + 1 arrange tab, plus 1 home tab when promoted packs exist. For example, 4
            // packs with promoted packs give 6 tabs, and position 5 is the arrange tab.
            if(mStickers == null || mStickers.size() == 1) return 0;
            int count = mStickers.size() + 1;
            if (hasPromoted()) {
                count++;
            }
            return count;
        }

        class TabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView view;

            TabHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                view = (ImageView) itemView;
            }

            @Override
            public void onClick(View v) {
                // The last tab opens the sorting screen only when mSortedStickers has entries. Any
                // other tab selects the pager page at the same position.
                final int pos = getAdapterPosition();
                if (pos == getItemCount() - 1){
                    if (mSortedStickers != null && mSortedStickers.size()>0){
                        startActivity(new Intent(MainActivity.this, SortStickersActivity.class));
                    }
                } else {
                    mStickerPackPager.setCurrentItem(pos);
                }
            }
        }
    }

    /**
     * Pages are an optional promoted page at position 0, then one page per pack in mStickers;
     * getPageType chooses each layout.
     */
    private class StickerPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            if(mStickers == null) return 0;
            if (!hasPromoted()) {
                return mStickers.size();
            } else {
                // One extra page when promoted packs exist. For example, 4 packs give 5 pages at
                // positions 0 to 4.
                return mStickers.size() + 1;
            }
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view;
            final int vt = getPageType(position);
            switch (vt) {
                case TYPE_PROMOTED:
                    // The promoted page is a vertical list of promoted packs, built from
                    // mPromotedPacks as it stands when the page is instantiated.
                    view = getLayoutInflater().inflate(R.layout.view_promote_tab, container, false);

                    // Now find the SwipeRefreshLayout to setup
                    final SwipeRefreshLayout mSwipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
                    mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshItems();
                            // Each page's pull-to-refresh stops its spinner at once. The reload
                            // itself runs through CheckServerWorking, which shows the loading
                            // layout on its own when it reloads.
                            mSwipeRefreshLayout.setRefreshing(false);
                        }
                    });
                    final RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.grid_sticker);
                    recyclerView.setLayoutManager(new LinearLayoutManager(MainActivity.this));
                    final PromoteStickersAdapter promoteStickersAdapter = new PromoteStickersAdapter(MainActivity.this);
                    promoteStickersAdapter.setListPack(mPromotedPacks);
                    recyclerView.setAdapter(promoteStickersAdapter);
                    break;
                case TYPE_RECENT:
                    view = getLayoutInflater().inflate(R.layout.pager_item_sticker_pack_main_recent, container, false);

                    // Now find the SwipeRefreshLayout to setup
                    final SwipeRefreshLayout mSwipeRefreshLayout1 = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
                    mSwipeRefreshLayout1.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshItems();
                            mSwipeRefreshLayout1.setRefreshing(false);
                        }
                    });

                    final RecyclerView recyclerView1 = (RecyclerView)view.findViewById(R.id.grid_sticker);
                    // Three-column grid. Motion-event splitting is off, so one touch sequence is
                    // not dispatched to two stickers at once.
                    GridLayoutManager layoutManager = new GridLayoutManager(MainActivity.this, 3);
                    recyclerView1.setLayoutManager(layoutManager);
                    recyclerView1.setMotionEventSplittingEnabled(false);

                    final RecentSectionRecyclerAdapter adapter = new RecentSectionRecyclerAdapter(MainActivity.this);
                    adapter.setLayoutManager(layoutManager);
                    adapter.setOnClickListener(MainActivity.this);
                    recyclerView1.setAdapter(adapter);

                    // This Pack object is kept and re-applied by the observer below, so later
                    // changes to that same object reach this page.
                    final Pack pack = getPack(position);
                    adapter.setSticker(pack);

                    final RelativeLayout mViewEmpty = (RelativeLayout)view.findViewById(R.id.view_empty);
                    // Exactly one of the empty view and the grid is visible, depending on whether
                    // the pack is empty.
                    mViewEmpty.setVisibility(pack.isEmpty() ? View.VISIBLE : View.GONE);
                    recyclerView1.setVisibility(pack.isEmpty() ? View.GONE : View.VISIBLE);
                    mRecentEmpty = (TextView) mViewEmpty.findViewById(R.id.text_empty);

                    final View pageView = view;
                    // The observer runs on each notifyDataSetChanged of this adapter, for example
                    // from onRecentChanged or updateWithNewLocale, and refreshes the grid and
                    // empty view without rebuilding the page. It is stored as the view's tag so
                    // destroyItem can unregister it.
                    DataSetObserver obs = new DataSetObserver() {
                        @Override
                        public void onChanged() {
                            adapter.setSticker(pack);
                            pageView.findViewById(R.id.view_empty).setVisibility(pack.isEmpty() ? View.VISIBLE : View.GONE);
                            recyclerView1.setVisibility(pack.isEmpty() ? View.GONE : View.VISIBLE);
                        }
                    };
                    registerDataSetObserver(obs);
                    view.setTag(obs);
                    break;

                case TYPE_STICKER:
                default:
                    view = getLayoutInflater().inflate(R.layout.pager_item_sticker_pack_main_pack, container, false);

                    // Now find the SwipeRefreshLayout to setup
                    final SwipeRefreshLayout mSwipeRefreshLayout2 = (SwipeRefreshLayout) view.findViewById(R.id.swipeRefreshLayout);
                    mSwipeRefreshLayout2.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                        @Override
                        public void onRefresh() {
                            refreshItems();
                            mSwipeRefreshLayout2.setRefreshing(false);

                        }
                    });

                    RecyclerView recyclerView2 = (RecyclerView)view.findViewById(R.id.grid_sticker);
                    GridLayoutManager layoutManager2 = new GridLayoutManager(MainActivity.this, 3);
                    recyclerView2.setLayoutManager(layoutManager2);
                    recyclerView2.setMotionEventSplittingEnabled(false);

                    StickerSectionRecyclerAdapter adapter1 = new StickerSectionRecyclerAdapter(MainActivity.this);
                    adapter1.setLayoutManager(layoutManager2);
                    adapter1.setOnClickListener(MainActivity.this);
                    recyclerView2.setAdapter(adapter1);
                    // A plain pack page uses the same three-column grid and click routing and
                    // shows the pack at this position. It has no observer, so it is not refreshed
                    // in place.
                    adapter1.setSticker(getPack(position));

                }
            container.addView(view);
            return view;
        }

        /**
         * Online, it runs a server check that, on success, wipes the pack cache and reloads
         * everything. Offline, it only shows a toast.
         */
        void refreshItems() {
            if (NetworkUtils.isNetworkConnected(MainActivity.this)) {
                new CheckServerWorking(false).execute();
            } else {
                Toast.makeText(MainActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // Each page's key object is its root view, exactly as instantiateItem returns it.
            return view == object;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View pageView = (View)object;
            container.removeView(pageView);

            // Only recent pages carry an observer tag. The tag itself identifies the page, since
            // the position may map to a different type by the time the page is destroyed.
            if(pageView.getTag() instanceof DataSetObserver) {
                unregisterDataSetObserver((DataSetObserver)pageView.getTag());
            }
        }
    }

    /**
     * The promoted page takes position 0 when present. Otherwise a pack whose id is "recent" gets
     * the recent layout. Everything else, including out-of-range positions, is a sticker page.
     */
    private int getPageType(int pos) {

		if (hasPromoted() && pos == 0) {
			return TYPE_PROMOTED;
		} else if (getPack(pos) != null && "recent".equals(getPack(pos).id)) {
			return TYPE_RECENT;
		}

		return TYPE_STICKER;
	}

    /**
     * Maps a pager or tab position to a pack. With promoted packs, position 0 has no pack and the
     * rest shift down by one, so position 3 returns mStickers.get(2); without them, position 3
     * returns mStickers.get(3). Out-of-range positions give null.
     */
    private Pack getPack(int pos) {
		if (hasPromoted()) {
			if (pos == 0) {
				return null;
			}
			pos = pos - 1;
		}

		if (pos < 0 || pos >= mStickers.size()) {
			return null;
		}
		return mStickers.get(pos);
	}

    private boolean hasPromoted() {
        return mPromotedPacks != null && !mPromotedPacks.isEmpty();
    }

    /**
     * Builds a confirmation dialog for a new face. The checkbox starts unchecked, and its state is
     * passed to DoUpdateSticker as applyAll when OK is pressed; Cancel only dismisses.
     */
    private void showChangeFaceDialogConfirm(final Face face) {
        android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(this);
        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_changeface, null);
        dialogBuilder.setView(dialogView);

        final android.support.v7.app.AlertDialog alertDialog = dialogBuilder.create();

        final CheckBox cbApply = (CheckBox) dialogView.findViewById(R.id.cbApplyAll);
        cbApply.setChecked(false);

        Button btnCancel = (Button) dialogView.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
            }
        });

        Button btnOk = (Button) dialogView.findViewById(R.id.btnOk);
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                alertDialog.dismiss();
                if(cbApply.isChecked())
                {
                    new DoUpdateSticker(face, true).execute();
                } else{
                    new DoUpdateSticker(face, false).execute();
                }
            }
        });

        alertDialog.show();
    }

    /**
     * Pings the server, then picks a reload depth from mFromResume. onCreate and onResume pass
     * true; pull-to-refresh and the change-face result pass false.
     */
    private class CheckServerWorking extends StatedAsyncTask<Void, Void, Void> {
        boolean  mFromResume = false;
        CheckServerWorking(boolean isFromResume) {
            mFromResume = isFromResume;
        }
        @Override
        protected void onPreExecute() {
        }

        @Override
        protected Void doInBackground(Void... params)
        {
            try {

                // Only thrown exceptions matter here. Each one is passed to fail, and the outcome
                // is handled in onFailed or onSuccess.
                StickerAPI.isServerWorking(MainActivity.this);
            } catch (APIException e) {
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }

            return null;
        }

        @Override
        public void onFailed(Throwable e)  {
            // An API error is reported as a server error; network and parse errors both show the
            // no-connection message.
            if(e instanceof APIException)
                Toast.makeText(MainActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(MainActivity.this, R.string.no_internet_connection, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onSuccess(Void object)
        {
            // From resume, a pending clear request wipes the cache and runs a full reload;
            // otherwise only the recent stickers and the promoted list are refreshed before
            // loadStickers. Not from resume, the cache is always wiped and everything is reloaded.
            if (mFromResume) {
                if (mShouldClearData) {
                    mShouldClearData = false;
                    Stickers.getInstance(MainActivity.this).cleanCache();
                    reloadAll();
                } else {
                    RecentStickerProvider.getInstance(MainActivity.this).reloadStickers(MainActivity.this);
                    reloadAllView();
                }
            } else {
                Stickers.getInstance(MainActivity.this).cleanCache();
                mStickerAdapter.notifyDataSetChanged();
                reloadAll();
            }
        }
    }

    /**
     * Uploads the new face through StickerAPI.updateSticker using the constructor fields; the
     * execute parameters are not read.
     */
    private class DoUpdateSticker extends StatedAsyncTask<Face, Void, Void> {
        boolean  isApplyAll = false;
        Face newFace = null;
        DoUpdateSticker(Face face, boolean applyAll) {
            isApplyAll = applyAll;
            newFace = face;
        }
        @Override
        protected void onPreExecute() {
            findViewById(R.id.layout_loading).setVisibility(View.VISIBLE);

        }

        @Override
        protected Void doInBackground(Face... params)
        {
            try {

                StickerAPI.updateSticker(MainActivity.this, null, "", newFace, "0", null, isApplyAll);
            } catch (APIException e) {
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }

            return null;
        }

        @Override
        public void onFailed(Throwable e)  {
            findViewById(R.id.layout_loading).setVisibility(View.GONE);

            // API errors show the server message; any other failure shows the change-face error.
            if(e instanceof APIException)
                Toast.makeText(MainActivity.this, R.string.login_server_error, Toast.LENGTH_SHORT).show();
            else
                Toast.makeText(MainActivity.this, R.string.changeface_error, Toast.LENGTH_SHORT).show();

        }

        @Override
        public void onSuccess(Void object)
        {
            findViewById(R.id.layout_loading).setVisibility(View.GONE);
            // After a successful upload the cache is wiped and the promoted fetch runs again; its
            // success then calls loadStickers to rebuild from the server.
            Stickers.getInstance(MainActivity.this).cleanCache();
            new DoGetPromotedPacks().execute();
        }
    }

    /**
     * Fetches the promoted packs and is the usual entry into loadStickers. An API error with code
     * -2 marks the session token for renewal.
     */
    private class DoGetPromotedPacks extends StatedAsyncTask<Void, Void, List<Pack>> {
        boolean shouldReloadToken = false;
        @Override
        protected List<Pack> doInBackground(Void... params) {
            List<Pack> listPacks = null;
            try {
                listPacks =  StickerAPI.getPromotedPacks(MainActivity.this);

            } catch (APIException e) {
                // -2: the session token is no longer valid
                if (e.code == -2){
                    shouldReloadToken = true;
                }
                fail(e);
            } catch (IOException e) {
                fail(e);
            } catch (JSONException e) {
                fail(e);
            }
            if (listPacks == null) {
                // On failure the current list is returned, and onPreExecute has just replaced it
                // with an empty list.
                return mPromotedPacks;
            }
            return listPacks;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Clearing the promoted list first removes the promoted page while loading, so every
            // page moves back one position until the result arrives.
            mPromotedPacks = new ArrayList<>();
            mStickerAdapter.notifyDataSetChanged();
            mEmptyView.setVisibility(View.GONE);

            shouldReloadToken = false;

        }

        @Override
        public void onSuccess(List<Pack> objects) {
            mPromotedPacks = objects;
            mStickerAdapter.notifyDataSetChanged();
            findViewById(R.id.btn_camera).setVisibility(View.VISIBLE);
            // When the token must be renewed, the spinner stays visible, and DoGetTokenZalo starts
            // a fresh DoGetPromotedPacks after the exchange. Otherwise the spinner is hidden and
            // the pack pager is rebuilt.
            if (shouldReloadToken){
                new DoGetTokenZalo(ZaloSDK.Instance.getOAuthCode()).execute();
            } else {
                findViewById(R.id.layout_loading).setVisibility(View.GONE);
                loadStickers();

            }

        }

        @Override
        public void onFailed(Throwable e) {
            // An API error shows only the server-error title. Other errors show the no-connection
            // title together with its extra content line. The camera button stays hidden until a
            // later fetch succeeds.
            findViewById(R.id.layout_loading).setVisibility(View.GONE);
            findViewById(R.id.btn_camera).setVisibility(View.GONE);
            if (e instanceof APIException){
                mEmptyText.setText(R.string.login_server_error);
                mEmptyContent.setVisibility(View.GONE);
            } else {
                mEmptyText.setText(R.string.no_internet_connection);
                mEmptyContent.setVisibility(View.VISIBLE);
            }
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Exchanges the SDK's OAuth code for a server token, then starts the promoted fetch whether or
     * not the exchange worked.
     */
    private class DoGetTokenZalo extends AsyncTask<Void, List<? extends String>, Void>
    {
        private String oauthCode;
        private String token;

        public DoGetTokenZalo(String code){
            oauthCode = code;
        }
        @Override
        protected Void doInBackground(Void... params) {
            try {
                token = StickerAPI.getZaloToken(MainActivity.this, oauthCode);
            } catch (APIException | IOException | JSONException e) {
                // On any error, token stays null.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Only a non-empty token is saved. Otherwise no token is stored, so the next online
            // onCreate with a Zalo login runs the exchange again.
            if (!TextUtils.isEmpty(token))
                LoginManager.saveLoginPref(MainActivity.this, LoginManager.LOGIN_ZALO_TOKEN_PREF, token);
            new DoGetPromotedPacks().execute();
        }
    }
}
