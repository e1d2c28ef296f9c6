/*
 * Lists the signed-in user's own shared themes with their review status, and lets the user
 * download a theme that is not installed or withdraw it from sharing. Each page request sends the
 * user's email, token, current page and sort type. onDoGet marks the last page and hands the JSON
 * to the my-theme parser. The inner adapter's view holder labels each row by status. Its option
 * menu either starts a download or, after a confirmation dialog, sends an unshare request that
 * removes the row and clears local sharing info once the server replies.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.ResponseListener;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.adapter.SharedThemeAdapter;
import com.quadeno.inputmethod.labankey.themestore.adapter.ThemeAdapter;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.MySharedThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class MySharedThemeFragment extends CommunityThemeFragment {

    public static MySharedThemeFragment newInstance() {
        return new MySharedThemeFragment();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Only the view is hidden here; paging and sort still come from getPage and getTypeSort in
        // the request parameters.
        view.findViewById(R.id.spinnerView).setVisibility(View.GONE);
    }

    @Override
    protected RecyclerView.Adapter initAdapter() {
        // Also assigns the mThemeAdapter field, because deleteTheme later reads the theme list and
        // removes rows through that field.
        return mThemeAdapter = new MySharedThemeAdapter(getActivity());
    }

    @Override
    public String getRequestUrl() {
        return StoreApi.ThemeStore.GET_MY_SHARED_THEMES;
    }

    @Override
    HashMap<String, String> getHashParam() {
        // Email and token are read fresh from UserInfo on every page request, so a changed sign-in
        // affects the next request.
        UserInfo userInfo = UserInfo.getInstance(getActivity());
        HashMap<String, String> hashMap = new HashMap<>();
        hashMap.put("email", userInfo.getEmail());
        hashMap.put("token", userInfo.getToken());
        hashMap.put("page", String.valueOf(getPage()));
        hashMap.put("sort", String.valueOf(getTypeSort()));
        return hashMap;
    }

    @Override
    protected Object onDoGet(JSONObject jsonObject) {
        // The end flag is set only when the current page equals total_page exactly: with
        // total_page 3, page 3 sets it and page 2 does not. A missing or non-integer total_page
        // leaves the flag as it was, and parsing still goes ahead.
        if (jsonObject.has("total_page")) {
            try {
                int totalPage = jsonObject.getInt("total_page");
                if (getPage() == totalPage) {
                    setEndPage(true);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return StoreApi.CustomTheme.parseMyThemeResult(jsonObject);
    }

    private class MySharedThemeAdapter extends SharedThemeAdapter {

        public MySharedThemeAdapter(Activity activity) {
            super(activity);
        }

        @Override
        protected boolean isCommunity() {
            // Reports this list as not a community list, so the base adapter can tell the two
            // apart.
            return false;
        }

        @Override
        public MyThemeViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mActivity);
            // Inflating with the parent and attachToRoot false gives the row its layout params
            // without adding it; RecyclerView adds the view itself.
            View view = inflater.inflate(R.layout.themestore_group_item_child, parent, false);
            return new MyThemeViewHolder(view);
        }

        private class MyThemeViewHolder extends ThemeAdapter.SharedThemeViewHolder {

            public MyThemeViewHolder(View itemView) {
                super(itemView);
                // Puts a 4dp gap between the status icon and its text, converted with the screen
                // density: at density 2.0 this is 8 pixels, and the int cast drops any fraction.
                tvStatus.setCompoundDrawablePadding(
                        (int) (itemView.getResources().getDisplayMetrics().density * 4));

            }

            @Override
            protected void bindTheme(SharedThemeInfo themeInfo) {
                super.bindTheme(themeInfo);
                // The cast requires every item bound here to be a MySharedThemeInfo; any other
                // type throws ClassCastException.
                MySharedThemeInfo myTheme = (MySharedThemeInfo) themeInfo;
                // 0: pending, 1: approved, 2: rejected
                switch (myTheme.status) {
                    // A status other than 0, 1 or 2 matches no case, so tvStatus keeps whatever
                    // text, color and icon super.bindTheme or an earlier bind left on it.
                    case 0:
                        tvStatus.setText(R.string.themestore_pending);
                        tvStatus.setTextColor(0xffe2a106);
                        tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_pending, 0, 0, 0);
                        break;
                    case 1:
                        tvStatus.setText(R.string.themestore_approved);
                        tvStatus.setTextColor(0xff59a4ff);
                        tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_downloaded, 0, 0, 0);
                        break;
                    case 2:
                        tvStatus.setText(R.string.themestore_rejected);
                        tvStatus.setTextColor(0xffd20000);
                        tvStatus.setCompoundDrawablesWithIntrinsicBounds(
                                R.drawable.ic_rejected, 0, 0, 0);
                        break;
                }
            }

            @Override
            protected void showOptionMenu(View v) {
                // The row's theme is read from the clicked view's tag and made final so the
                // listeners below can capture it.
                final SharedThemeInfo theme = (SharedThemeInfo) v.getTag();
                PopupMenu popupMenu = new PopupMenu(mActivity, v);
                popupMenu.inflate(R.menu.menu_item_my_shared_theme);

                DownloadableTheme.InstallStatus installStatus =
                        theme.getInstallStatus(mActivity);
                // Download is offered only when the theme is NOT_INSTALLED; any other install
                // status hides that item.
                if (installStatus != DownloadableTheme.InstallStatus.NOT_INSTALLED) {
                    popupMenu.getMenu()
                            .findItem(R.id.actionDownload)
                            .setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    public boolean onMenuItemClick(MenuItem item) {
                        int itemId = item.getItemId();
                        if (itemId == R.id.actionDownload) {
                            downloadTheme(theme);
                        } else if (itemId == R.id.actionDelete) {
                            // Delete does not unshare at once; only the dialog's confirm click
                            // calls deleteTheme.
                            String msg = getString(R.string.themestore_unshare_confirm, theme.getName());
                            CustomDialog.showConfirmation(mActivity,
                                    getString(R.string.themestore_unshare),
                                    msg,
                                    new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            deleteTheme(theme);
                                        }
                                    });
                        }
                        // Returns true for every item, including ids not handled above, so each
                        // click counts as consumed.
                        return true;
                    }
                });
                popupMenu.show();
            }

            @Override
            protected void deleteTheme(final SharedThemeInfo theme) {
                // The counter is logged before the request is sent, so a request that fails is
                // still counted.
                CounterLogger.log(mActivity, "lbk_us");
                StoreApi.CustomTheme.deleteMySharedThemeAsync(getActivity(), theme,
                        new ResponseListener<Void>() {
                    @Override
                    public void onResponsed(Void result) {
                        // The item is removed from the list before notifyItemRemoved so the
                        // adapter's count already matches. The position is the theme's index in
                        // the list when the server replies.
                        int position = mThemeAdapter.getThemeInfos().indexOf(theme);
                        // If the theme is not in the list, indexOf gives -1 and no row is removed,
                        // but the local sharing info below is still cleared.
                        if (position >= 0) {
                            mThemeAdapter.getThemeInfos().remove(position);
                            notifyItemRemoved(position);
                        }
                        // Runs on every successful reply, whether or not a row was removed, and
                        // clears the sharing info stored for this theme's id.
                        CustomizationDb.getIntance(getActivity()).customThemes.clearSharingInfo(theme.id);
                    }

                    @Override
                    public void onFailed(Exception e) {
                        // On failure only the stack trace is printed: the row stays in the list
                        // and the local database is left unchanged.
                        e.printStackTrace();
                    }
                });
            }
        }

    }

}
