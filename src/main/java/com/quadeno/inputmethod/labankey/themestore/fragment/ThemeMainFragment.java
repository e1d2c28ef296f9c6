/*
 * Runs the main theme store screen. It fetches the store JSON from the GET_STORE request URL,
 * parses it into named groups of downloadable themes plus a banner list, and gives them to a
 * ThemeStoreAdapter in a vertical RecyclerView. startGet is called once the view exists and again
 * from the retry button. onGetStart shows the loading view, onDoGet fills mGroups, mHashGroups and
 * mBanners, and onGetCompleted then builds the adapter from those fields or shows the empty view.
 * Install states are recomputed off the UI thread on resume, on most broadcasts and on request
 * code 9004, and the list is then redrawn on the UI thread.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.adapter.ThemeStoreAdapter;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.EventBanner;
import com.quadeno.inputmethod.labankey.themestore.model.Group;
import com.quadeno.labankey.billing.BillingHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ThemeMainFragment extends BaseThemeFragment {

    /**
     * Groups in the order the response lists them, one per "data" element of any type. Each name
     * is the key into mHashGroups. It starts empty, so updateThemeStatus can loop over it before
     * any load.
     */
    private ArrayList<Group> mGroups = new ArrayList<>();
    /**
     * Maps a localized group name to its parsed themes, for theme-type groups only. A second group
     * with the same name replaces the first entry. It stays null until onDoGet gets a non-null
     * response.
     */
    private HashMap<String, ArrayList<? extends DownloadableTheme>> mHashGroups;
    private ArrayList<EventBanner> mBanners;
    private RecyclerView mRecyclerView;
    private ThemeStoreAdapter mThemeAdapter;
    private View mEmptyView;
    private View mLoadingView;
    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Theme from the latest broadcast that carried "extra_purchase_theme". It is downloaded after
     * a successful purchase result with request code 100.
     */
    private DownloadableTheme mPurchaseTheme;

    public static ThemeMainFragment newInstance() {
        return new ThemeMainFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the returned view is attached by the fragment machinery,
        // not by inflate.
        View view = inflater.inflate(R.layout.themestore_main, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Started here rather than in onCreateView so the loading, empty and list views set by
        // initView exist before onGetStart touches them.
        startGet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter exists only after a load that produced at least one theme group, so earlier
        // configuration changes are not forwarded.
        if (mThemeAdapter != null) {
            mThemeAdapter.setConfiguration(newConfig);
        }
    }

    private void initView(View view) {
        mEmptyView = view.findViewById(R.id.emptyView);
        mLoadingView = view.findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity, LinearLayoutManager.VERTICAL, false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        View btnRetry = view.findViewById(R.id.btnRetry);
        btnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGet();
            }
        });
    }

    @Override
    protected RecyclerView.Adapter initAdapter() {
        mThemeAdapter = new ThemeStoreAdapter(mActivity);
        mThemeAdapter.setBillingHelper(mBillingHelper);
        return mThemeAdapter;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Install states are recomputed every time the screen comes back, but only once a store
        // list has been shown.
        if (mThemeAdapter != null) {
            mThemeAdapter.onResume();
            updateThemeStatus();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (mThemeAdapter != null) {
            mThemeAdapter.onPause();
        }
    }

    @Override
    void onGetStart() {
        // Hiding the empty view matters for retries, which start while the empty view with its
        // retry button is visible.
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected Object onDoGet(JSONObject jsonObject) {
        if (jsonObject != null) {
            mHashGroups = new HashMap<>();
            mGroups = new ArrayList<>();
            try {
                JSONArray data = jsonObject.getJSONArray("data");
                for (int i = 0; i < data.length(); i++) {
                    JSONObject objData = data.getJSONObject(i);
                    // getInt and getString throw JSONException when a key is missing, which aborts
                    // the rest of the parse.
                    int typeGroup = objData.getInt("type");
                    // Group name in the current settings language
                    String groupName;
                    if (SettingsValues.isVietnamese(mActivity)) {
                        groupName = objData.getString("name_vi");
                    } else {
                        groupName = objData.getString("name_en");
                    }
                    String id = objData.getString("id");
                    if (typeGroup == DownloadableTheme.TYPE_NORMAL_THEME) {
                        mHashGroups.put(groupName, StoreApi.ThemeStore.parseThemes(objData));
                    } else if (typeGroup == DownloadableTheme.TYPE_SHARED_THEME) {
                        mHashGroups.put(groupName, StoreApi.CustomTheme.parseResult(objData));
                    } else if (typeGroup == 1) {
                        // banner group
                        mBanners = StoreApi.ThemeStore.parseBaners(mActivity, objData);
                    }
                    // Added for every element, including banner and unknown types, so mGroups can
                    // hold groups with no entry in mHashGroups.
                    Group group = new Group();
                    group.setId(id);
                    group.setName(groupName);
                    group.setGroupType(typeGroup);
                    mGroups.add(group);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    void onGetCompleted(Object result) {
        mLoadingView.setVisibility(View.GONE);
        // Needs at least one theme group: a response with only a banner group, or none at all,
        // shows the empty view.
        if (mHashGroups != null && mHashGroups.size() > 0) {
            mRecyclerView.setAdapter(initAdapter());
            mThemeAdapter.setRecyclerViewMain(mRecyclerView);
            mThemeAdapter.setGroups(mGroups);
            mThemeAdapter.setConfiguration(getResources().getConfiguration());
            mThemeAdapter.setHashGroups(mHashGroups);
            mThemeAdapter.setBanners(mBanners);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    String getRequestUrl() {
        return StoreApi.ThemeStore.GET_STORE;
    }

    @Override
    HashMap<String, String> getHashParam() {
        return null;
    }

    @Override
    BroadcastReceiver getDownloadReceiver() {
        // Created lazily once, so every call returns the same receiver instance.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A purchase broadcast only records the theme and does not refresh status. Any
                    // other intent refreshes install states whatever its action.
                    if (intent.hasExtra("extra_purchase_theme")) {
                        mPurchaseTheme = (DownloadableTheme) intent.getExtras().getParcelable("extra_purchase_theme");
                    } else {
                        String action = intent.getAction();
                        if ("com.quadeno.labankey.action.download.completed".equals(action)) {

                        } else if ("com.quadeno.labankey.action.download.start".equals(action)) {

                        } else if ("com.quadeno.labankey.action.deleted".equals(action)) {

                        }
                        updateThemeStatus();
                    }
                }
            };
        }
        return mBroadcastReceiver;
    }

    private void updateThemeStatus() {
        // Install states are updated on a new background thread, and the adapter is notified only
        // afterwards, on the UI thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mThemeAdapter != null) {
                    for (int i = 0; i < mGroups.size(); i++) {
                        Group group = mGroups.get(i);
                        // Banner groups are skipped because they have no theme list.
                        if (group.getGroupType() != 1) {
                            // Reads the adapter's map, so the themes updated are the ones the
                            // adapter is showing.
                            HashMap<String, ArrayList<? extends DownloadableTheme>> hashGroups = mThemeAdapter.getHashGroups();
                            ArrayList<? extends DownloadableTheme> themes = hashGroups.get(group.getName());
                            // The null check skips groups whose name has no theme list, such as
                            // unknown types.
                            for (int j = 0; themes != null && j < themes.size(); j++) {
                                DownloadableTheme theme = themes.get(j);
                                theme.updateInstallStatus(mActivity);
                            }
                        }
                    }
                    onUpdateStatusCompleted();
                }
            }
        }).start();

    }

    private void onUpdateStatusCompleted() {
        // getActivity is null once the fragment is detached, and then the redraw is dropped.
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    mThemeAdapter.notifyDataSetChanged();
                }
            });
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // After RESULT_OK, purchases are rechecked first, and the remembered theme is
            // downloaded only in the recheck's callback. Nothing happens if no purchase broadcast
            // set mPurchaseTheme.
            case 100:
                if (resultCode == Activity.RESULT_OK) {
                    BillingHelper.recheckPurchase(mActivity, new Runnable() {
                        @Override
                        public void run() {
                            if (mPurchaseTheme != null) {
                                mThemeDownloadManager.downloadTheme(mPurchaseTheme);
                            }
                        }
                    });
                }
                break;
            case 9004:{
                // Install states are refreshed for this request code whatever the result code.
                updateThemeStatus();
            }
        }
    }
}
