/*
 * A base fragment for theme list screens that run a paged fetch on a background thread and track
 * billing and download events for the fragment's visible lifetime. onCreate builds the billing
 * helper and gets the download manager. onStart connects billing and registers the subclass's
 * download receiver, and onStop releases and unregisters both. Subclasses supply the request URL,
 * parameters, receiver and adapter. startGet runs GetThemes, which calls onGetStart on the main
 * thread, fetches and parses the response through onDoGet in the background, then hands the result
 * to onGetCompleted.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.labankey.billing.BillingHelper;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseThemeFragment extends Fragment {

    public static final String EXTRA_PURCHASE_THEME = "extra_purchase_theme";

    /**
     * Sort mode chosen by subclasses; only stored here, with a default of 1.
     */
    public int mTypeSort = 1;

    public Activity mActivity;

    public BillingHelper mBillingHelper;

    /**
     * support load more and adapted with recycler view
     */
    private GetThemes mGetThemes;

    /**
     * One-based page number; startGetMore advances it before fetching, and onDoGet compares it
     * with the server's total_page.
     */
    public int mPage = 1;

    private boolean mIsLoading = false;

    /**
     * Set by onDoGet once the fetched page equals the reported total page count.
     */
    private boolean mIsEndPage = false;

    public int getTypeSort() {
        return mTypeSort;
    }

    public void setTypeSort(int type) {
        this.mTypeSort = type;
    }

    public ThemeDownloadManager mThemeDownloadManager;

    /**
     * initAdapter for adapter
     *
     * @return adapter
     */

    abstract RecyclerView.Adapter initAdapter();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mActivity = getActivity();

        mBillingHelper = new BillingHelper(mActivity);
        mThemeDownloadManager = ThemeDownloadManager.getInstance(mActivity);

    }

    @Override
    public void onStart() {
        super.onStart();
        // Only the receiver is required; subclasses returning null from getDownloadReceiver skip
        // broadcast registration entirely.
        if (mBillingHelper != null) {
            mBillingHelper.connect();
        }

        if (getDownloadReceiver() != null) {
            registerDownloadBroadcast();
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        if (mBillingHelper != null) {
            mBillingHelper.release();
        }
        if (getDownloadReceiver() != null) {
            unRegisterDownloadBroadcast();
        }
    }

    /**
     * abstract download receiver
     *
     * @return broadcast receiver
     */
    abstract BroadcastReceiver getDownloadReceiver();

    /**
     * Listens for download completed, download started, deleted and purchase actions.
     * getDownloadReceiver must return the same instance here and at unregistration, or
     * unregisterReceiver will not match it.
     */
    private void registerDownloadBroadcast() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.quadeno.labankey.action.download.completed");
        filter.addAction("com.quadeno.labankey.action.download.start");
        filter.addAction("com.quadeno.labankey.action.deleted");
        filter.addAction(EXTRA_PURCHASE_THEME);
        mActivity.registerReceiver(getDownloadReceiver(), filter);
    }

    private void unRegisterDownloadBroadcast() {

        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is caught and logged so onStop completes.
        try {
            if (mActivity != null)
                mActivity.unregisterReceiver(getDownloadReceiver());
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * cancel(true) may interrupt the background thread. A cancelled AsyncTask skips onPostExecute,
     * so its result never reaches onGetCompleted and it does not clear the loading flag.
     */
    protected void cancelGet() {
        if (mGetThemes != null) {
            mGetThemes.cancel(true);
        }
    }


    /**
     * Any running fetch is cancelled first, so only the newest request delivers results; tasks use
     * the shared thread pool rather than the serial executor.
     */
    protected void startGet() {
        cancelGet();
        mGetThemes = new GetThemes();
        mGetThemes.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Page 2 after a first load of page 1, and so on; the request parameters must read getPage to
     * pick up the new value.
     */
    protected void startGetMore() {
        mPage += 1;
        startGet();
    }


    /**
     * call api get api for specially request: id theme type, request url
     * in each detail fragment
     *
     * @return hash param
     */
    abstract HashMap<String, String> getHashParam();

    /**
     * get request url (request for special type)
     *
     * @return url api
     */
    abstract String getRequestUrl();

    /**
     * start loading data here
     */
    abstract void onGetStart();

    /**
     * onGetCompleted called after client get data
     */
    abstract void onGetCompleted(Object o);

    /**
     * Runs on the background thread. For example, with mPage 3 and total_page 3 the end flag is
     * set; the themes are parsed from the same object either way. Null input yields null.
     */
    protected Object onDoGet(JSONObject jsonObject) {

        ArrayList<LabanThemeInfo> labanThemes = null;
        Log.e("BaseThemeFragment", "onDoGet");
        if (jsonObject != null) {
            if (jsonObject.has("total_page")) {
                try {
                    int totalPage = jsonObject.getInt("total_page");
                    if (this.getPage() == totalPage) {
                        this.setEndPage(true);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            labanThemes = StoreApi.ThemeStore.parseThemes(jsonObject);

        }


        return labanThemes;

    }


    public void setPage(int page) {
        this.mPage = page;
    }

    public int getPage() {
        return mPage;
    }


    public boolean isEndPage() {
        return mIsEndPage;
    }

    public void setEndPage(boolean endPage) {
        this.mIsEndPage = endPage;
    }

    public boolean isLoading() {
        return mIsLoading;
    }

    public void setLoading(boolean isLoading) {
        this.mIsLoading = isLoading;
    }


    /**
     * Raw AsyncTask: the result travels through the object field, not through the return value of
     * doInBackground.
     */
    private class GetThemes extends AsyncTask {
        /**
         * Stays null when the response is empty, unsuccessful or not valid JSON, so onGetCompleted
         * then receives null.
         */
        private Object object;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            onGetStart();
        }

        @Override
        protected Object doInBackground(Object[] params) {

            // The URL and parameters are read from the subclass on the worker thread.
            String response = StoreApi.ThemeStore.getThemes(getActivity(),
                    getRequestUrl(), getHashParam());
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (StoreApi.ThemeStore.isRequestSuccess(jsonObject)) {
                        object = onDoGet(jsonObject);
                    } else {
                        Log.e("request response", "" + response);
                    }

                } else {
                    Log.e("Empty response", "" + response);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            super.onPostExecute(o);
            // Skipped when the fragment is no longer attached, in which case the loading flag is
            // also left unchanged.
            if (getActivity() != null) {
                setLoading(false);
                onGetCompleted(object);
            }

        }
    }
}
