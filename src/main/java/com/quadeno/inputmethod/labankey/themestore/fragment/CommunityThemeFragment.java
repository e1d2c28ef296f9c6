/*
 * Lists community themes for one category in the paged grid of BaseThemeFullFragment, using a
 * SharedThemeAdapter. getInstance stores the request URL and category id in the arguments, and
 * onCreateView reads them before the base builds its views. Each request sends the category id,
 * the spinner's sort type and the current page. onDoGet sets the end-of-list flag on the last page
 * and returns the parsed themes; a null response, a missing total_page or a JSON error returns
 * null.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.adapter.SharedThemeAdapter;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CommunityThemeFragment extends BaseThemeFullFragment {
    private String mCategoryId;
    private String mRequestUrl;

    /**
     * These argument keys must match the ones read in initValue.
     */
    public static CommunityThemeFragment getInstance(String requestUrl, String categoryId) {
        CommunityThemeFragment fragment = new CommunityThemeFragment();
        Bundle bundle = new Bundle();
        bundle.putString("key_requestUrl", requestUrl);
        bundle.putString("key_groupId", categoryId);
        fragment.setArguments(bundle);
        return fragment;
    }

    @Override
    @Nullable
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Bundle bundle = getArguments();
        // The URL and category id are set before the base view and its request logic are built.
        initValue(bundle);
        return super.onCreateView(inflater, container, savedInstanceState);
    }

    private void initValue(Bundle bundle) {
        if (bundle != null) {
            mRequestUrl = bundle.getString("key_requestUrl");
            mCategoryId = bundle.getString("key_groupId");
        }
    }

    @Override
    protected RecyclerView.Adapter initAdapter() {
        mThemeAdapter = new SharedThemeAdapter(mActivity);
        return mThemeAdapter;
    }

    @Override
    protected Object onDoGet(JSONObject jsonObject) {
        // Without total_page the method returns null, which BaseThemeFullFragment.onGetCompleted
        // shows as the no-connection state.
        if (jsonObject != null && jsonObject.has("total_page")) {
            try {
                int totalPage = jsonObject.getInt("total_page");
                // Example: total_page 5 with page 5 sets the end flag, so the base scroll listener
                // stops asking for more pages.
                if (getPage() == totalPage) {
                    setEndPage(true);
                }
                return StoreApi.CustomTheme.parseResult(jsonObject);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    @Override
    public String getRequestUrl() {
        return mRequestUrl;
    }

    @Override
    HashMap<String, String> getHashParam() {
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("id", mCategoryId);
        // The sort type is the one set by the spinner in BaseThemeFullFragment.onItemSelected, so
        // a new selection changes the next request.
        hashMap.put("sort", String.valueOf(getTypeSort()));
        hashMap.put("page", String.valueOf(getPage()));
        return hashMap;
    }
}
