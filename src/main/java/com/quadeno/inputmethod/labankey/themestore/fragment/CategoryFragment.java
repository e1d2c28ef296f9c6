/*
 * Shows the store's theme categories as a vertical list that is loaded when the view is created.
 * initView sets up the list and the retry button, and initData attaches the adapter and starts the
 * request. The response is parsed by StoreApi in onDoGet. onGetCompleted refills the category list
 * that was passed to CategoryAdapter, or shows the empty view when the result is null. Requests
 * send no parameters, and getDownloadReceiver supplies no receiver.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.content.BroadcastReceiver;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.adapter.CategoryAdapter;
import com.quadeno.inputmethod.labankey.themestore.model.Category;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CategoryFragment extends BaseThemeFragment {
    private RecyclerView mRecyclerView;
    /**
     * The same instance is passed to CategoryAdapter; onGetCompleted changes its contents with
     * clear and addAll and never reassigns the field.
     */
    private ArrayList<Category> mCategories = new ArrayList<>();

    protected View mLoadingView;
    protected View mEmptyView;

    private CategoryAdapter mCategoryAdapter;

    public static CategoryFragment newInstance() {
        CategoryFragment fragment = new CategoryFragment();
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.category_fragment, container, false);
        initView(rootView);
        // Runs after initView because initData needs mRecyclerView to be set.
        initData();
        return rootView;
    }

    private void initView(View rootView) {
        mLoadingView = rootView.findViewById(R.id.loadingView);
        mEmptyView = rootView.findViewById(R.id.emptyView);
        mRecyclerView = (RecyclerView) rootView.findViewById(R.id.recycleView);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false));
        rootView.findViewById(R.id.btnRetry).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startGet();
            }
        });
    }

    private void initData() {
        // The adapter is created before startGet, so mCategoryAdapter exists when onGetCompleted
        // calls notifyDataSetChanged.
        mRecyclerView.setAdapter(initAdapter());
        startGet();
    }


    @Override
    void onGetStart() {
        mEmptyView.setVisibility(View.GONE);
        // Every request, including a retry, hides the empty view and shows the loading view.
        mLoadingView.setVisibility(View.VISIBLE);
    }

    @Override
    protected Object onDoGet(JSONObject jsonObject) {
        return StoreApi.ThemeStore.parseCategory(mActivity, jsonObject);
    }

    @Override
    void onGetCompleted(Object object) {
        mLoadingView.setVisibility(View.GONE);
        if (object != null) {
            // Unchecked cast; a non-null result must be an ArrayList of Category.
            ArrayList<Category> categories = (ArrayList<Category>) object;
            // Results replace the existing list. A null result shows the empty view, whose
            // retry button calls startGet again.
            mCategories.clear();
            mCategories.addAll(categories);
            mCategoryAdapter.notifyDataSetChanged();
        } else {
            mEmptyView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    String getRequestUrl() {
        return StoreApi.ThemeStore.GET_CATEGORY;
    }

    @Override
    HashMap<String, String> getHashParam() {
        return null;
    }

    @Override
    BroadcastReceiver getDownloadReceiver() {
        // Returns null, so this fragment supplies no download receiver.
        return null;
    }

    @Override
    RecyclerView.Adapter initAdapter() {
        mCategoryAdapter = new CategoryAdapter(getActivity(), mCategories);
        return mCategoryAdapter;
    }
}
