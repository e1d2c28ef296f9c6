/*
 * Shows one category of store themes, taking the request URL and category id from fragment
 * arguments. getInstance stores both under fixed keys, and onCreateView reads them back before the
 * base class builds the view. The category id then goes to the adapter and, with sort and page,
 * into each request.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.themestore.adapter.LabanThemeAdapter;

import java.util.HashMap;

public class NormalThemeFragment extends BaseThemeFullFragment {

    private String mRequestUrl;
    private String mCategoryId;

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The arguments are read before super.onCreateView, so both fields are set before any base
        // setup runs.
        initValue(bundle);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initValue(Bundle bundle) {
        // With no arguments both fields stay null, so getRequestUrl returns null and the id
        // parameter is null.
        if (bundle != null) {
            mRequestUrl = bundle.getString("key_requestUrl");
            mCategoryId = bundle.getString("key_groupId");
        }
    }

    public static NormalThemeFragment getInstance(String requestUrl, String groupId) {
        NormalThemeFragment themeFullFragment = new NormalThemeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_requestUrl", requestUrl);
        bundle.putString("key_groupId", groupId);
        themeFullFragment.setArguments(bundle);
        return themeFullFragment;
    }

    @Override
    protected RecyclerView.Adapter initAdapter() {
        mThemeAdapter = new LabanThemeAdapter(mActivity);
        mThemeAdapter.setCategoryId(mCategoryId);
        return mThemeAdapter;
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    HashMap<String, String> getHashParam() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", mCategoryId);
        hashMap.put("sort", String.valueOf(getTypeSort()));
        hashMap.put("page", String.valueOf(getPage()));
        return hashMap;
    }

}
