/*
 * Loads the social section of the theme store as a list of groups and shows it in a vertical
 * RecyclerView. onViewCreated starts the fetch. onDoGet turns the response's data array into an
 * ordered group list plus a map from group name to parsed themes. onGetCompleted builds the
 * adapter only if that map has entries, and otherwise shows the empty view. Download broadcasts,
 * request 9004 returning and onResume each refresh every theme's install status on a background
 * thread and then redraw the list on the UI thread.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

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
import com.quadeno.inputmethod.labankey.themestore.model.Group;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SocialThemeFragment extends BaseThemeFragment {
    /**
     * Keys are the groups' display names, so two groups with the same name in one response keep
     * only the later list.
     */
    private HashMap<String, ArrayList<? extends DownloadableTheme>> mHashGroups;
    /**
     * The adapter's rows in order, including groups that have no entry in mHashGroups.
     */
    private ArrayList<Group> mGroups = new ArrayList<>();
    private View mEmptyView;
    private View mLoadingView;
    private RecyclerView mRecyclerView;
    private ThemeStoreAdapter mThemeAdapter;
    private BroadcastReceiver mBroadcastReceiver;


    public static SocialThemeFragment newInstance() {
        return new SocialThemeFragment();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.themestore_main, container, false);
        initView(view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A fetch starts every time the view is created, so recreating the view reloads the data.
        startGet();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // The adapter is null until the first successful load, so the check is needed before it
        // exists.
        if (mThemeAdapter != null) {
            mThemeAdapter.setConfiguration(newConfig);
        }
    }

    private void initView(View view) {
        mEmptyView = view.findViewById(R.id.emptyView);
        mLoadingView = view.findViewById(R.id.loadingView);
        mRecyclerView = (RecyclerView) view.findViewById(R.id.recycleView);
        // Fixed size lets the RecyclerView skip measuring itself again when its contents change.
        mRecyclerView.setHasFixedSize(true);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(mActivity,
                LinearLayoutManager.VERTICAL,false));
        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        view.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry repeats the same request, which shows the loading view again through
                // onGetStart.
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
        // Before the first successful load there is no adapter, so no status refresh runs.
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
        mLoadingView.setVisibility(View.VISIBLE);
        mEmptyView.setVisibility(View.GONE);
    }

    @Override
    protected Object onDoGet(JSONObject jsonObject) {
        if (jsonObject != null) {
            // Both collections are replaced rather than cleared, so a new response never mixes
            // with the previous one; a null response keeps the earlier data.
            mHashGroups = new HashMap<>();
            mGroups = new ArrayList<>();
            try {
                JSONArray jsonArrayData = jsonObject.getJSONArray("data");
                for (int i = 0; i < jsonArrayData.length(); i++) {
                    JSONObject jsonGroup = jsonArrayData.getJSONObject(i);
                    int type = jsonGroup.getInt("type");
                    String groupName;
                    // The name follows the current language setting and also serves as the map
                    // key, so switching language gives different keys.
                    if (SettingsValues.isVietnamese(mActivity)) {
                        groupName = jsonGroup.getString("name_vi");
                    } else {
                        groupName = jsonGroup.getString("name_en");
                    }
                    String groupId = jsonGroup.getString("id");
                    // Only types 2 and 3 get a theme list; groups of any other type are still
                    // added to mGroups, but without one.
                    if (type == 2) {
                        mHashGroups.put(groupName, StoreApi.ThemeStore.parseThemes(jsonGroup));
                    } else if (type == 3) {
                        mHashGroups.put(groupName, StoreApi.CustomTheme.parseResult(jsonGroup));
                    }
                    Group group = new Group();
                    group.setId(groupId);
                    group.setName(groupName);
                    group.setGroupType(type);
                    mGroups.add(group);
                    // A blank group follows the first group
                    if (i == 0) {
                        // The blank group has type 4 and no id or name. With groups A, B and C,
                        // the list becomes A, blank, B, C.
                        type = 4;
                        Group make = new Group();
                        make.setGroupType(type);
                        mGroups.add(make);
                    }
                }
            } catch (JSONException e) {
                // A JSON error ends the loop but keeps the groups parsed before it, so a partly
                // read response can still be shown.
                e.printStackTrace();
            }
        }
        // Returns null because the results live in fields, not in the value passed to
        // onGetCompleted.
        return null;
    }

    @Override
    void onGetCompleted(Object object) {
        mLoadingView.setVisibility(View.GONE);
        // Success is judged by the map alone, so a response with only groups of other types shows
        // the empty view.
        if (mHashGroups != null && mHashGroups.size() > 0) {
            // Each successful load builds a new adapter that replaces the old one, and only then
            // gets the groups, configuration and map.
            mRecyclerView.setAdapter(initAdapter());
            mThemeAdapter.setRecyclerViewMain(mRecyclerView);
            mThemeAdapter.setGroups(mGroups);
            mThemeAdapter.setConfiguration(getResources().getConfiguration());
            mThemeAdapter.setHashGroups(mHashGroups);
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    String getRequestUrl() {
        return StoreApi.ThemeStore.GET_SOCIAL;
    }

    @Override
    HashMap<String, String> getHashParam() {
        // This request sends no parameters.
        return null;
    }

    @Override
    BroadcastReceiver getDownloadReceiver() {
        // Created lazily once, so every call returns the same receiver instance.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    String action = intent.getAction();
                    // Every action, listed or not, ends in the same updateThemeStatus call below.
                    if ("com.quadeno.labankey.action.download.completed".equals(action)) {
                    } else if ("com.quadeno.labankey.action.download.start".equals(action)) {
                    } else if ("com.quadeno.labankey.action.deleted".equals(action)) {
                    }
                    updateThemeStatus();
                }
            };
        }
        return mBroadcastReceiver;
    }

    private void updateThemeStatus() {
        // The status checks run on a new thread, and only the redraw is posted back to the UI
        // thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mThemeAdapter != null) {
                    for (int i = 0; i < mGroups.size(); i++) {
                        Group group = mGroups.get(i);
                        // Types 1 and 4 have no theme list
                        if (group.getGroupType() == 1
                                || group.getGroupType() == 4) {
                            continue;
                        }

                        HashMap<String, ArrayList<? extends DownloadableTheme>> hashGroups =
                                mThemeAdapter.getHashGroups();
                        // A group not of type 1 or 4 may still have no list under its name; such
                        // a group is skipped.
                        ArrayList<? extends DownloadableTheme> themeInfos
                                = hashGroups.get(group.getName());
                        if (themeInfos == null) {
                            continue;
                        }
                        for (int j = 0; j < themeInfos.size(); j++) {
                            DownloadableTheme themeInfo = themeInfos.get(j);
                            themeInfo.updateInstallStatus(mActivity);
                        }
                    }

                    // Reached after every theme in every listed group has had its status updated.
                    onUpdateStatusCompleted();
                }
            }
        }).start();
    }

    private void onUpdateStatusCompleted() {
        // If the fragment is no longer attached, getActivity returns null and the redraw is
        // skipped.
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
            // When request 9004 returns, the statuses are refreshed whatever the result code.
            case 9004:
                updateThemeStatus();
                break;
        }
    }
}
