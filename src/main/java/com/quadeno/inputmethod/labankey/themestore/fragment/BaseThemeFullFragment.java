/*
 * Shows a paged grid of store themes with a sort spinner, a full-screen loading view and an empty
 * view that has two states: no connection with a retry button, or no themes. initView builds the
 * grid and its listeners, and setSpanCount sets the column count from the screen orientation. A
 * scroll listener asks for the next page when the end of the list is reached, and onGetCompleted
 * appends each result or shows an empty state. Download broadcasts and onResume refresh install
 * status on a worker thread, then send adapter updates back to the UI thread. The subclasses shown
 * replace the adapter, request URL and parameters.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatSpinner;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.adapter.ThemeAdapter;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.HashMap;
import java.util.List;

public class BaseThemeFullFragment extends BaseThemeFragment implements AdapterView.OnItemSelectedListener {
    protected View mLoadingView;
    protected View mEmptyView;
    private TextView mTvEmptyTitle;
    private TextView mTvEmptySum;
    private ImageView mIvEmptyIcon;
    private Button mBtnRetry;
    /**
     * Current span count, read by the span size lookup so that full-width rows fill every column;
     * it is reassigned whenever setSpanCount sees a landscape or portrait configuration.
     */
    private int column;

    protected RecyclerView mRecyclerView;
    protected ThemeAdapter mThemeAdapter;
    private GridLayoutManager mGridLayoutManager;

    private BroadcastReceiver mBroadcastReceiver;
    /**
     * Theme taken from the purchase broadcast and kept until onActivityResult downloads it after a
     * successful purchase recheck.
     */
    private DownloadableTheme mPurchaseTheme;

    private AppCompatSpinner mSpinner;

    /**
     * Attaching the spinner listener causes one onItemSelected call during setup; this flag lets
     * that call set the sort type without clearing the list or starting a new request.
     */
    private boolean mIsFirstSelected = true;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Needed for onOptionsItemSelected to receive the home (up) item.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.themestore_full_fragment, container, false);
        initView(rootView);
        return rootView;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Home finishes the host activity; every item, including home, is still passed on
                // to super.
                mActivity.finish();
                break;
            default:
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onResume() {
        super.onResume();
        // An empty id takes the loop-all branch of updateThemeStatus, so each resume rechecks the
        // install status of every loaded theme.
        if (mThemeAdapter != null) {
            updateThemeStatus("");
        }
    }

    private void initView(View rootView) {
        mLoadingView = rootView.findViewById(R.id.loadingView);
        mEmptyView = rootView.findViewById(R.id.emptyView);
        mTvEmptyTitle = (TextView) rootView.findViewById(R.id.tvEmptyTitle);
        mTvEmptySum = (TextView) rootView.findViewById(R.id.tvEmptySum);
        mIvEmptyIcon = (ImageView) rootView.findViewById(R.id.ivEmptyIcon);
        mBtnRetry = (Button) rootView.findViewById(R.id.btnRetry);

        // init spinner
        rootView.findViewById(R.id.spinnerView).setVisibility(View.VISIBLE);
        // The spinner view was made visible on the line above. Registering this fragment as
        // listener leads to the setup-time onItemSelected call that mIsFirstSelected absorbs.
        mSpinner = (AppCompatSpinner) rootView.findViewById(R.id.spinner);
        mSpinner.setOnItemSelectedListener(this);

        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);

        // init GridLayoutManager
        column = mActivity.getResources().getInteger(R.integer.themeselect_column_number);
        // Starts with the portrait column count, then setSpanCount replaces it to match the real
        // orientation before the manager is attached.
        mGridLayoutManager = new GridLayoutManager(mActivity, column);
        setSpanCount(mActivity.getResources().getConfiguration());
        mRecyclerView.setLayoutManager(mGridLayoutManager);
        // initAdapter must assign mThemeAdapter, because the next line uses that field directly.
        mRecyclerView.setAdapter(initAdapter());
        mThemeAdapter.setBillingHelper(mBillingHelper);

        mRecyclerView.setItemAnimator(new DefaultItemAnimator());
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // View types 2 and 3 take a whole row and all others take one cell; with 3 columns
                // a type 2 row spans 3, and a theme item spans 1.
                return mThemeAdapter != null && (mThemeAdapter.getItemViewType(position) == 2 || mThemeAdapter.getItemViewType(position) == 3) ? column : 1;
            }
        });

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            int visibleItemCount,
                    totalItemCount,
                    pastVisiblesItems;

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // Only downward scrolling with a network connection can start a load.
                if (dy > 0) // check for scroll down
                    if(NetworkUtils.isNetworkConnected(getContext())) {
                        visibleItemCount = mGridLayoutManager.getChildCount();
                        totalItemCount = mGridLayoutManager.getItemCount();
                        pastVisiblesItems = mGridLayoutManager.findFirstVisibleItemPosition();

                        if (!isLoading() && !isEndPage()) {
                            // Example: 6 children visible from position 14 with 20 items gives 6 +
                            // 14 = 20 >= 20, so the next page is requested. setLoading(true) comes
                            // first so that later scroll events do not start a second request
                            // while this one is pending.
                            if ((visibleItemCount + pastVisiblesItems) >= totalItemCount) {
                                setLoading(true);

                                startGetMore();
                            }
                        }
                    }
            }
        });

        mBtnRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry calls startGet with whatever page and sort state is current.
                startGet();
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Rebuilds the column count and the span lookup for the new orientation.
        setSpanCount(newConfig);
    }

    private void setSpanCount(Configuration configuration) {
        // Orientations other than landscape or portrait keep the previous column value, but the
        // lookup is still installed again.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            column = getResources().getInteger(R.integer.themeselect_column_number_land);
            mGridLayoutManager.setSpanCount(column);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            column = getResources().getInteger(R.integer.themeselect_column_number);
            mGridLayoutManager.setSpanCount(column);
        }

        // This reinstalls the same rule as in initView; it reads the column field when called, so
        // the new count applies to full-width rows.
        mGridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                return mThemeAdapter != null && (mThemeAdapter.getItemViewType(position) == 2 || mThemeAdapter.getItemViewType(position) == 3) ? column : 1;
            }
        });
    }

    @Override
    protected RecyclerView.Adapter initAdapter() {
        // The base grid uses a plain ThemeAdapter; subclasses return their own ThemeAdapter
        // subtype and must also assign mThemeAdapter.
        mThemeAdapter = new ThemeAdapter(mActivity);
        return mThemeAdapter;
    }


    @Override
    public void onStart() {
        super.onStart();
        // only do the first request
        if (mThemeAdapter == null || mThemeAdapter.getItemCount() == 0) {
            startGet();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Any pending request is cancelled when the fragment stops.
        cancelGet();
    }

    @Override
    void onGetStart() {
        mEmptyView.setVisibility(View.GONE);
        if (mThemeAdapter != null) {
            // Pages after the first show the adapter's load-more footer and report an insert at
            // the end, instead of the full-screen loading view.
            if (getPage() > 1) {
                mThemeAdapter.setLoadMore(true);
                mThemeAdapter.notifyItemInserted(mThemeAdapter.getItemCount());
            } else {
                // show loadingView if it is the first page
                mLoadingView.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    void onGetCompleted(Object object) {
        mLoadingView.setVisibility(View.GONE);
        mSpinner.setVisibility(View.VISIBLE);
        // The load-more footer is cleared on every completion, whether or not data arrived.
        mThemeAdapter.setLoadMore(false);
        if (object != null) {
            // The result must be a List of DownloadableTheme. A non-empty list is appended; an
            // empty list shows the no-theme state whatever the page number; null shows the
            // no-connection state.
            List<DownloadableTheme> themeInfos = (List<DownloadableTheme>) object;
            if (themeInfos.size() > 0) {
                mThemeAdapter.addThemes(themeInfos);
            } else {
                initEmptyTheme();
            }
        } else {
            initNoInternet();
        }
    }

    /**
     * No-connection state: shows the summary text and the retry button, and hides the sort
     * spinner.
     */
    private void initNoInternet() {
        mEmptyView.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
        mTvEmptyTitle.setText(R.string.no_internet_connection);
        mTvEmptySum.setText(R.string.cannot_connect_store);
        mTvEmptySum.setVisibility(View.VISIBLE);
        mBtnRetry.setVisibility(View.VISIBLE);
        mIvEmptyIcon.setImageResource(R.drawable.ic_no_internet);
    }

    /**
     * No-theme state: hides the summary and the retry button, so the user is given no retry from
     * this screen.
     */
    private void initEmptyTheme() {
        mEmptyView.setVisibility(View.VISIBLE);
        mSpinner.setVisibility(View.GONE);
        mTvEmptyTitle.setText(R.string.no_theme);
        mTvEmptySum.setVisibility(View.GONE);
        mBtnRetry.setVisibility(View.GONE);
        mIvEmptyIcon.setImageResource(R.drawable.ic_no_theme);
    }

    @Override
    public String getRequestUrl() {
        // The base grid has no URL or parameters of its own; CommunityThemeFragment and
        // MyDownloadedThemeFragment override both.
        return null;
    }

    @Override
    HashMap<String, String> getHashParam() {
        return null;
    }

    @Override
    BroadcastReceiver getDownloadReceiver() {
        // The receiver is built on the first call and cached, so every later call returns the same
        // instance.
        if (mBroadcastReceiver == null) {
            mBroadcastReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // A purchase intent only stores the theme; it does not refresh any install
                    // status.
                    if (intent.hasExtra("extra_purchase_theme")) {
                        mPurchaseTheme = intent.getExtras().getParcelable("extra_purchase_theme");
                    } else {
                        String action = intent.getAction();
                        String themeId = null;
                        // A theme id is taken only for download completed, download start and
                        // deleted actions that carry the id. Any other intent leaves it null,
                        // which refreshes every theme.
                        if (("com.quadeno.labankey.action.download.completed".equals(action)
                                || "com.quadeno.labankey.action.download.start".equals(action)
                                || "com.quadeno.labankey.action.deleted".equals(action))
                                && intent.hasExtra("extra_theme_id")) {
                            themeId = intent.getExtras().getString("extra_theme_id");
                        }
                        updateThemeStatus(themeId);
                    }
                }
            };

        }
        return mBroadcastReceiver;
    }

    private void updateThemeStatus(final String themeId) {
        // Status checks run on a new thread; adapter updates are posted back to the UI thread by
        // onUpdateStatusCompleted.
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (mThemeAdapter != null && getActivity() != null) {
                    List<DownloadableTheme> themeInfos = mThemeAdapter.getThemeInfos();
                    // With an id, only the first theme whose download id matches is refreshed and
                    // notified, and no match means no update. Without an id, all themes are
                    // refreshed and then one full redraw is sent (position -1).
                    if (!TextUtils.isEmpty(themeId)) {
                        for (int i = 0; i < themeInfos.size(); i++) {
                            DownloadableTheme themeInfo = themeInfos.get(i);
                            if (themeInfo.getDownloadId().equals(themeId)) {
                                themeInfo.updateInstallStatus(mActivity);
                                onUpdateStatusCompleted(i);
                                break;
                            }
                        }
                    } else {
                        // loop all
                        for (int i = 0; i < themeInfos.size(); i++) {
                            DownloadableTheme themeInfo = themeInfos.get(i);
                            themeInfo.updateInstallStatus(mActivity);
                        }
                        onUpdateStatusCompleted(-1);
                    }
                }
            }
        }).start();
    }

    private void onUpdateStatusCompleted(final int position) {
        if (getActivity() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // A negative position means every item is redrawn.
                        if (position < 0) {
                            // update all
                            mThemeAdapter.notifyDataSetChanged();
                        } else {
                            // A premium banner takes adapter position 0, so list index i is at
                            // adapter position i + 1; for example, theme 4 is redrawn at position
                            // 5.
                            if (mThemeAdapter.isHasBannerPremium()) {
                                mThemeAdapter.notifyItemChanged(position + 1);
                            } else {
                                mThemeAdapter.notifyItemChanged(position);
                            }
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        }
    }


    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long l) {
        // Spinner positions 0, 1 and 2 map to sort types 1, 2 and 3; any other position keeps the
        // previous sort type.
        switch (position) {
            case 0:
                setTypeSort(1);
                break;
            case 1:
                setTypeSort(2);
                break;
            case 2:
                setTypeSort(3);
                break;
        }
        mThemeAdapter.setTypeSort(getTypeSort());

        // Only selections made by the user log the counter event, clear the list and request page
        // 1 again with the new sort.
        if (!mIsFirstSelected) {
            CounterLogger.log(mActivity, "lbk_cs");

            // when onItemSelected id triggered
            // by initialize the Spinner, the first call-back also
            // happens, and we need to ignore this event
            reset();
            startGet();
        }

        mIsFirstSelected = false;
    }

    /**
     * Goes back to page 1, clears the end-of-list flag and empties the grid, so the new sort
     * starts from a blank list.
     */
    private void reset() {
        setPage(1);
        setEndPage(false);
        mThemeAdapter.clearThemes();
        mThemeAdapter.notifyDataSetChanged();
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            // Request code 100 with RESULT_OK rechecks purchases, then downloads the theme stored
            // from the purchase broadcast; if none was stored, nothing is downloaded.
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
        }
    }
}
