/*
 * Lists the themes the signed-in user has downloaded, in the paged grid of BaseThemeFullFragment
 * with the sort spinner hidden. Each request sends the user's email and token from UserInfo plus
 * the current page. onDoGet sets the end-of-list flag when the current page equals total_page,
 * then parses the response. DownloadedThemeAdapter changes only the holder for view type 1.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.adapter.ThemeAdapter;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MyDownloadedThemeFragment extends BaseThemeFullFragment {

    public static MyDownloadedThemeFragment newInstance() {
        return new MyDownloadedThemeFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The base onCreateView made the spinner view visible; this hides it again once the view
        // exists.
        view.findViewById(R.id.spinnerView).setVisibility(View.GONE);
    }

    @Override
    protected Object onDoGet(JSONObject jsonObject) {
        if (jsonObject.has("total_page")) {
            try {
                int totalPage = jsonObject.getInt("total_page");
                // Example: page 3 with total_page 3 sets the end flag, so scrolling stops asking
                // for more pages.
                if (getPage() == totalPage) {
                    setEndPage(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Parsing runs even when total_page is missing or could not be read.
        return StoreApi.ThemeStore.parseDownloadedThemes(jsonObject);
    }

    @Override
    protected RecyclerView.Adapter initAdapter() {
        mThemeAdapter = new DownloadedThemeAdapter(mActivity);
        return mThemeAdapter;
    }

    @Override
    public String getRequestUrl() {
        return StoreApi.ThemeStore.GET_DOWNLOADED_THEMES;
    }

    @Override
    HashMap<String, String> getHashParam() {
        // Email and token are read again for every request, so each page uses the current sign-in.
        UserInfo userInfo = UserInfo.getInstance(getActivity());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("email", userInfo.getEmail());
        hashMap.put("token", userInfo.getToken());
        hashMap.put("page", String.valueOf(getPage()));
        return hashMap;
    }


    /**
     * Inner adapter that uses a different item layout and holder for view type 1 and leaves all
     * other view types to ThemeAdapter.
     */
    private class DownloadedThemeAdapter extends ThemeAdapter {

        public DownloadedThemeAdapter(Activity activity) {
            super(activity);
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder holder;
            // View type 1 uses the themestore_group_item_child layout with
            // ViewHolderDownloadedTheme; all other view types use the holders from ThemeAdapter.
            if (viewType == 1) {
                View view = LayoutInflater.from(mActivity).inflate(R.layout.themestore_group_item_child, parent, false);
                holder = new ViewHolderDownloadedTheme(view);
            } else {
                holder = super.onCreateViewHolder(parent, viewType);
            }
            return holder;
        }

        private class ViewHolderDownloadedTheme extends SharedThemeViewHolder {
            public ViewHolderDownloadedTheme(View itemView) {
                super(itemView);
            }

            /**
             * Overridden as a no-op, so the ratio step of SharedThemeViewHolder does nothing for
             * downloaded-theme items.
             */
            @Override
            protected void setRatio() {
                // do nothing
            }
        }
    }
}
