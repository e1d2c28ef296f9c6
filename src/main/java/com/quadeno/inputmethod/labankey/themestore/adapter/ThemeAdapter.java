/*
 * Feeds a RecyclerView with theme cards, optionally headed by a premium banner row and ended by a
 * load-more spinner row, and turns taps into preview, download, purchase, delete and share
 * actions. Adapter positions map onto mThemes by subtracting one when the banner is shown, and the
 * view type decides which holder is built and how it is bound. Both theme holders extend an
 * abstract base that binds the card and builds a popup menu from the theme's install status. Menu
 * choices go back to holder-specific download, delete or detail hooks. Downloads pass through a
 * storage permission check whose granted branch runs downloadThemeGranded, with the pending theme
 * kept in a holder field or a static field on Utils. After a download, redeem or delete, the
 * theme's download id is passed to ThemeDownloadManager.sendActionUpdateTheme.
 */
package com.quadeno.inputmethod.labankey.themestore.adapter;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.quadeno.customviews.CustomDialog;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.DownloadUtils;
import com.quadeno.inputmethod.labankey.PermissionUtil;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.ResponseListener;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSharedPreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.inputmethod.labankey.themestore.utils.Utils;
import com.quadeno.inputmethod.labankey.themestore.view.ImageViewMore;
import com.quadeno.inputmethod.labankey.themestore.view.ImageViewThemeChild;
import com.quadeno.inputmethod.labankey.user.UserAPI;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.billing.BillingUtils;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.settings.ui.activity.PremiumActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public class ThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * View type codes returned by getItemViewType and switched on in onCreateViewHolder. A list
     * entry that is a LabanThemeInfo gets ITEM_LABAN_THEME; every other entry is shown as a shared
     * theme.
     */
    public static final int ITEM_LABAN_THEME = 0;
    public static final int ITEM_SHARED_THEME = 1;
    public static final int ITEM_LOADING = 2;
    public static final int ITEM_BANNER = 3;
    /**
     * Popup menu item ids. MENU_ID is the primary action, and its meaning depends on install
     * status both when the menu is built and when it is clicked. MENU_ID_DELETE is added only next
     * to an update action, and MENU_ID_SHARE is always added.
     */
    protected static final int MENU_ID = 100;
    protected static final int MENU_ID_DELETE = 101;
    protected static final int MENU_ID_SHARE = 102;

    protected Activity mActivity;
    /**
     * Backing list owned by the adapter; its entries sit one below adapter positions whenever the
     * premium banner is shown.
     */
    protected List<DownloadableTheme> mThemes = new ArrayList<>();
    /**
     * When true and the list is non-empty, getItemCount reports one extra trailing row for the
     * load-more spinner.
     */
    protected boolean mIsLoadMore = false;
    protected String mCategoryId;
    protected ThemeDownloadManager mThemeDownloadManager;
    /**
     * Chooses the counter shown on each card: 1 or 2 (the default) show download counts, and any
     * other value shows like counts. Changing it does not rebind visible rows by itself.
     */
    private int mTypeSort = 2;
    /**
     * Read only by the Laban holder's startBuy, so it must be set before a premium theme can be
     * bought through billing.
     */
    protected BillingHelper mBillingHelper;

    /**
     * Passed to showGuideOpenSetting to pick the dialog icon; TYPE_CONTACT swaps in the contact
     * drawable, and any other value keeps the layout's own icon.
     */
    private final int TYPE_STORAGE = 0;
    private final int TYPE_CONTACT = 1;

    /**
     * The download manager comes from getInstance, and its downloading queue is what each binding
     * and click checks.
     */
    public ThemeAdapter(Activity activity) {
        mThemeDownloadManager = ThemeDownloadManager.getInstance(activity);
        mActivity = activity;
    }

    public boolean isLoadMore() {
        return mIsLoadMore;
    }

    /**
     * Changing this alters getItemCount, so the caller has to notify the adapter afterwards.
     */
    public void setLoadMore(boolean isLoadMore) {
        this.mIsLoadMore = isLoadMore;
    }

    public int getTypeSort() {
        return mTypeSort;
    }

    public void setTypeSort(int typeSort) {
        this.mTypeSort = typeSort;
    }

    /**
     * Refills the same list object rather than replacing it, so a list previously returned by
     * getThemeInfos stays the live backing list; the refresh comes from addThemes.
     */
    public void setThemes(List<? extends DownloadableTheme> themes) {
        mThemes.clear();
        addThemes(themes);
    }

    /**
     * Appends, then refreshes with notifyDataSetChanged, so every visible row is rebound, not just
     * the new ones.
     */
    public void addThemes(List<? extends DownloadableTheme> themes) {
        mThemes.addAll(themes);
        notifyDataSetChanged();
    }

    /**
     * Empties the list without notifying, so the caller has to trigger a refresh before the
     * RecyclerView asks for positions again.
     */
    public void clearThemes() {
        mThemes.clear();
    }

    /**
     * Returns the live backing list, not a copy; changes made through it show only after a notify
     * call.
     */
    public List<DownloadableTheme> getThemeInfos() {
        return mThemes;
    }

    public void setBillingHelper(BillingHelper helper) {
        mBillingHelper = helper;
    }

    /**
     * A value of "0" turns on the premium banner row for users who are not premium.
     */
    public void setCategoryId(String categoryId) {
        mCategoryId = categoryId;
    }

    /**
     * Subclasses that return true make shared theme cards show or hide the author line.
     */
    protected boolean isCommunity() {
        return false;
    }

    @Override
    public int getItemCount() {
        // Worked example with load-more and banner both on and 10 themes: 10 + 1 for the spinner +
        // 1 for the banner gives 12 rows. With an empty list neither extra row is counted, so the
        // count is 0.
        int count = isLoadMore() && mThemes.size() > 0 ? mThemes.size() + 1 : mThemes.size();
        return isHasBannerPremium() && mThemes.size() > 0 ? count += 1 : count;
    }

    protected boolean isLoadMoreItem(int position) {
        // The spinner is always the last row; with the banner on and 10 themes it is position 11.
        return isLoadMore() && position == getItemCount() - 1;
    }

    public boolean isHasBannerPremium() {
        String categoryId = mCategoryId;
        // The banner appears only for category id "0" while the user is not premium, so a change
        // in premium status changes both the row count and the position mapping.
        return "0".equals(categoryId) && !BillingHelper.isPremium(mActivity);
    }

    protected boolean isBannerItemPremium(int position) {
        return isHasBannerPremium() && position == 0;
    }

    @Override
    public int getItemViewType(int position) {
        // Checks run in this order: load-more row, banner row, then the theme's class. With the
        // banner shown, position 1 reads mThemes.get(0); without it, position 1 reads
        // mThemes.get(1).
        return isLoadMoreItem(position) ? ITEM_LOADING : isBannerItemPremium(position) ? ITEM_BANNER : mThemes.get(isHasBannerPremium() ? position - 1 : position) instanceof LabanThemeInfo ? ITEM_LABAN_THEME : ITEM_SHARED_THEME;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder;
        // Theme rows share the card layout. The loading and banner branches replace this view with
        // their own layouts, and an unknown type falls back to a Laban holder on the card.
        View view = LayoutInflater.from(mActivity).inflate(R.layout.themestore_group_item_child, parent, false);
        switch (viewType) {
            case ITEM_LABAN_THEME:
                viewHolder = new LabanThemeViewHolder(view);
                break;
            case ITEM_SHARED_THEME:
                viewHolder = new SharedThemeViewHolder(view);
                break;
            case ITEM_LOADING:
                view = LayoutInflater.from(mActivity).inflate(R.layout.load_more, parent, false);
                viewHolder = new LoadMoreViewHolder(view);
                break;
            case ITEM_BANNER:
                view = LayoutInflater.from(mActivity).inflate(R.layout.tip_layout, parent, false);
                viewHolder = new BannerPremiumViewHolder(view);
                break;
            default:
                viewHolder = new LabanThemeViewHolder(view);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // getItemViewType is evaluated again here, so the same position mapping used at creation
        // decides which cast is made.
        if (getItemViewType(position) == ITEM_LOADING) {
            // the load-more item has nothing to bind
        } else if (getItemViewType(position) == ITEM_BANNER) {
            BannerPremiumViewHolder tipViewHolder = (BannerPremiumViewHolder) holder;
            tipViewHolder.loadBackground();
        } else {
            // Raw ThemeViewHolder, so the matching subclass's bindTheme override is reached.
            ThemeViewHolder themeViewHolder = (ThemeViewHolder) holder;
            // Undoes the banner offset: when the banner occupies position 0, adapter position 1 is
            // the first theme.
            if (isHasBannerPremium()) {
                themeViewHolder.bindTheme(mThemes.get(position - 1));
            } else {
                themeViewHolder.bindTheme(mThemes.get(position));
            }
        }
    }

    /**
     * Banner row that opens PremiumActivity when tapped and fills its viewTips view with the
     * banner drawable, sized to the screen width.
     */
    protected class BannerPremiumViewHolder extends RecyclerView.ViewHolder {

        /**
         * Kept as a field so the target stays reachable for the whole load, since Picasso holds
         * targets weakly. A failed load leaves the background as the layout defines it.
         */
        private Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                if (bitmap != null) {
                    Drawable d = new BitmapDrawable(mActivity.getResources(), bitmap);
                    rootView.setBackgroundDrawable(d);
                }
            }

            @Override
            public void onBitmapFailed(Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };

        public View rootView;

        public BannerPremiumViewHolder(View itemView) {
            super(itemView);
            rootView = itemView.findViewById(R.id.viewTips);
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PremiumActivity.start(mActivity);
                }
            });
        }

        public void loadBackground() {
            // The height keeps a 1008 by 300 aspect ratio; on a 1080 pixel wide screen, 1080 * 300
            // / 1008 gives 321 after integer division. The width is the system display width, not
            // the parent's width.
            int w = Resources.getSystem().getDisplayMetrics().widthPixels;
            int h = (w * 300 / 1008);
            Picasso.with(mActivity)
                    .load(R.drawable.banner_premium)
                    .resize(w, h)
                    .into(target);
        }
    }

    protected class LoadMoreViewHolder extends RecyclerView.ViewHolder {
        public LoadMoreViewHolder(View itemView) {
            super(itemView);
        }
    }

    /**
     * Card for themes of type LabanThemeInfo. It handles price and purchase states, redeem or
     * billing purchase before download, and either uninstall or file deletion on delete.
     */
    protected class LabanThemeViewHolder extends ThemeViewHolder<LabanThemeInfo> {

        /**
         * Theme chosen in the last download request. The permission callback reads it later, so it
         * must be set before startCheckStoragePermission runs.
         */
        LabanThemeInfo downloadingTheme;

        public LabanThemeViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        protected void bindTheme(LabanThemeInfo theme) {
            super.bindTheme(theme);
            // Holders are recycled, so any gift icon and status colour left by the previous theme
            // are reset before the new status is chosen.
            tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.activate_activity_color_primary));
            // Status priority: an active download comes first, then installed or update, then
            // purchase state and price for premium themes, and finally free.
            if (mThemeDownloadManager.getThemesDownloadingQueue().containsKey(theme.getDownloadId())) {
                tvStatus.setText(R.string.themestore_downloading);
            } else {
                switch (theme.getInstallStatus(mActivity)) {
                    case INSTALLED:
                        tvStatus.setText(R.string.themestore_downloaded);
                        tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.themestore_user));
                        break;
                    case UPDATE:
                        tvStatus.setText(R.string.update_button);
                        break;
                    default:
                        if (theme.isPremiumTheme()) {
                            if (theme.isPurchased(mActivity)) {
                                tvStatus.setText(R.string.themestore_purchased);
                            } else {
                                // Shows the price formatted by BillingUtils. A gift icon is added
                                // when the balance from UserInfo covers the price, the same test
                                // downloadThemeGranded uses to choose redeem over billing.
                                tvStatus.setText(BillingUtils.formatPrice(Double.valueOf(theme.price)));

                                if (UserInfo.getInstance(mActivity).getMoney() >= theme.price) {
                                    tvStatus.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_gift_small, 0, 0, 0);
                                    tvStatus.setCompoundDrawablePadding(mActivity.getResources().getDimensionPixelSize(R.dimen.themestore_gift_button_padding));
                                }
                            }
                        } else {
                            tvStatus.setText(R.string.themestore_free);
                        }
                }
            }
        }

        @Override
        protected void downloadTheme(LabanThemeInfo theme) {
            // Also published to Utils.labanTheme before the permission check starts.
            downloadingTheme = theme;
            Utils.labanTheme = downloadingTheme;
            startCheckStoragePermission();
        }

        @Override
        public void downloadThemeGranded() {
            // Unpurchased premium themes are bought first: with enough balance the redeem request
            // is used, otherwise billing. Purchased or free themes go straight to download.
            if (downloadingTheme.isPremiumTheme() && !downloadingTheme.isPurchased(mActivity)) {
                if (UserInfo.getInstance(mActivity).getMoney() >= downloadingTheme.price) {
                    buyWithRedeem(mActivity, downloadingTheme);
                } else {
                    startBuy();
                }
            } else {
                // A download starts only when the system download manager is usable; otherwise a
                // dialog about enabling it is shown.
                if (DownloadUtils.isDownloadManagerReady(mActivity)) {
                    mThemeDownloadManager.downloadTheme(downloadingTheme);
                    mThemeDownloadManager.sendActionUpdateTheme(downloadingTheme.getDownloadId());
                    CounterLogger.log(mActivity, "lbk_dfi");
                } else {
                    DownloadUtils.showDialogEnableDownloadManager(mActivity);
                }
            }
        }

        private void startBuy() {
            // Requires setBillingHelper to have been called; the sku of the pending theme selects
            // the billing product.
            mBillingHelper.buy(downloadingTheme.sku, mActivity);
            Intent broadcastIntent = new Intent("extra_purchase_theme");
            // The broadcast, under the action the store fragments filter on, carries the theme
            // being bought under "extra_purchase_theme".
            broadcastIntent.putExtra("extra_purchase_theme", downloadingTheme);
            mActivity.sendBroadcast(broadcastIntent);
        }

        /**
         * Same permission flow as the base holder, but the requests use code 3 instead of 1, so
         * permission results from the two holders arrive with different request codes. Only an
         * already granted permission leads straight to downloadThemeGranded.
         */
        @Override
        public void startCheckStoragePermission() {
            PermissionUtil.checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk() {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    3);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied() {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    3);
                        }

                        @Override
                        public void onPermissionDisabled() {
                            // When the permission can no longer be asked for, the user is sent
                            // toward app settings. The settings labels formatted into the message
                            // are Vietnamese when the system language is "vi" and English
                            // otherwise.
                            if (android.content.res.Resources.getSystem().
                                    getConfiguration().locale.getLanguage().equals("vi")) {
                                showGuideOpenSetting(mActivity.getResources().
                                        getString(R.string.permission_storage_force,"Quyền/Cho phép","Bộ nhớ"),TYPE_STORAGE);
                            } else {
                                showGuideOpenSetting(mActivity.getResources().
                                        getString(R.string.permission_storage_force,"Permissions","Storage"),TYPE_STORAGE);
                            }
                        }

                        @Override
                        public void onPermissionGranted() {
                            downloadThemeGranded();
                        }
                    });
        }

        private void buyWithRedeem(final Activity activity, final LabanThemeInfo themeInfo) {
            // The progress dialog is handed to UserAPI along with the request, and the callback
            // dismisses it on either outcome.
            final ProgressDialog progress = new ProgressDialog(activity, R.style.MyGoogleAuthenConnectingDialogStyle);
            progress.setMessage(activity.getString(R.string.themestore_processing));
            UserAPI.buyThemeWithRedeem(activity, themeInfo, progress, new UserAPI.OnRequestAPI() {
                @Override
                public void onResult(final int code, JSONObject jsonObject) {
                    // The result may arrive off the main thread, so dismissing the dialog and
                    // starting the download are posted to the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progress.dismiss();
                            // Code 0 means the redeem succeeded and the download starts at once;
                            // any other code is passed to UserAPI's showErrorMessage.
                            if (code == 0) {
                                ThemeDownloadManager.getInstance(activity).downloadTheme(themeInfo);
                                mThemeDownloadManager.sendActionUpdateTheme(themeInfo.getDownloadId());
                            } else {
                                UserAPI.getInstance(activity).showErrorMessage(code);
                            }
                        }
                    });
                }
            });
        }

        @Override
        protected void showDetail(LabanThemeInfo theme) {
            ThemePreviewActivity.start(mActivity, theme);
        }

        @Override
        protected void deleteTheme(final LabanThemeInfo theme) {
            // A theme installed as its own app package is removed through the system uninstaller.
            // Otherwise only the downloaded file is deleted, and only after the user confirms.
            if (theme != null) {
                if (theme.isExistsInstallTheme(mActivity)) {
                    uninstallApp(theme.packageName);
                } else {
                    final CustomDialog customDialog = new CustomDialog(mActivity);
                    customDialog.setDialogTitle(R.string.title_delete_theme);
                    customDialog.setMessage(mActivity.getString(R.string.themestore_delete_confirm, theme.getName()));
                    customDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            customDialog.dismiss();
                        }
                    });
                    customDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            // If the file delete fails, nothing else happens: no favorite removal,
                            // no toast and no update broadcast.
                            if (theme.getFileDownloaded().delete()) {
                                DBHelper.getInstance(mActivity).deleteFavoriteTheme(theme.packageName, null);
                                Toast.makeText(mActivity, mActivity.getString(R.string.themestore_remove_favorite_success, theme.getName()), Toast.LENGTH_SHORT).show();
                                mThemeDownloadManager.sendActionUpdateTheme(theme.getDownloadId());
                                // The counter logged depends on whether the theme has exactly one
                                // snapshot link.
                                if (theme.snapshotLinks.length == 1)
                                    CounterLogger.log(mActivity, "lbk_dst");
                                else
                                    CounterLogger.log(mActivity, "lbk_dtk");
                            }
                        }
                    });
                    customDialog.show();
                }
            }
        }

        public void uninstallApp(String packageName) {
            // Request code 9004 comes back to the activity's onActivityResult once the uninstall
            // screen closes.
            Uri packageURI = Uri.parse("package:" + packageName);
            Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
            mActivity.startActivityForResult(uninstallIntent, 9004);
        }
    }

    /**
     * Card for themes of type SharedThemeInfo, drawn with a 10:16 image ratio. The installed copy
     * of such a theme is kept in CustomizationDb rather than in a downloaded file.
     */
    public class SharedThemeViewHolder extends ThemeViewHolder<SharedThemeInfo> {

        public SharedThemeViewHolder(View itemView) {
            super(itemView);
            setRatio();
        }

        /**
         * Runs after the base constructor has set the width, so only the height changes. A 320
         * pixel width gives (int)(320 * 0.625) = 200 instead of the base 180.
         */
        protected void setRatio() {
            float ratio = 10f / 16f;
            ivTheme.setRatio(ratio);
            height = (int) (width * ratio);
        }

        @Override
        protected void bindTheme(SharedThemeInfo theme) {
            super.bindTheme(theme);
            // The author line is set only in community subclasses; elsewhere tvUser keeps whatever
            // the layout gives it.
            if (isCommunity()) {
                if (!TextUtils.isEmpty(theme.userName)) {
                    tvUser.setText(mActivity.getString(R.string.by, theme.userName));
                    tvUser.setVisibility(View.VISIBLE);
                } else {
                    tvUser.setVisibility(View.INVISIBLE);
                }
            }
            tvStatus.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
            tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.activate_activity_color_primary));
            if (mThemeDownloadManager.getThemesDownloadingQueue().containsKey(theme.getDownloadId())) {
                tvStatus.setText(R.string.themestore_downloading);
            } else {
                switch (theme.getInstallStatus(mActivity)) {
                    case INSTALLED:
                        tvStatus.setText(R.string.themestore_downloaded);
                        tvStatus.setTextColor(ContextCompat.getColor(mActivity, R.color.themestore_user));
                        break;
                    case UPDATE:
                        tvStatus.setText(R.string.update_button);
                        break;
                    default:
                        // Shared themes carry no price, so any theme that is not downloading,
                        // installed or updatable reads free.
                        tvStatus.setText(R.string.themestore_free);
                }
            }
        }

        @Override
        protected void showDetail(SharedThemeInfo theme) {
            ThemeSharedPreviewActivity.start(mActivity, theme);
        }

        @Override
        protected void deleteTheme(final SharedThemeInfo theme) {
            // The counter is logged when the dialog opens, before the user confirms.
            CounterLogger.log(mActivity, "lbk_dst");
            final CustomDialog customDialog = new CustomDialog(mActivity);
            customDialog.setDialogTitle(R.string.title_delete_theme);
            customDialog.setMessage(mActivity.getString(R.string.themestore_delete_confirm, theme.getName()));
            customDialog.setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    customDialog.dismiss();
                }
            });
            customDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int i) {
                    // The stored theme is looked up by shared id and cleared from the
                    // selected-theme settings before its row is deleted by the same id.
                    SettingsValues.clearSelectedThemeInfo(mActivity,
                            CustomizationDb.getIntance(mActivity).customThemes.loadBySharedIdWithSharingInfo(theme.id));
                    CustomizationDb.getIntance(mActivity).customThemes.deleteBySharedId(theme.id);
                    mThemeDownloadManager.sendActionUpdateTheme(theme.getDownloadId());
                }
            });
            customDialog.show();
        }
    }

    /**
     * Base card that holds the shared views and binds name, preview image and counter. It turns
     * taps into detail, menu, download and share actions, which subclasses specialise through the
     * abstract hooks.
     */
    protected abstract class ThemeViewHolder<T extends DownloadableTheme>
            extends RecyclerView.ViewHolder
            implements View.OnClickListener {

        protected ImageViewThemeChild ivTheme;
        protected TextView tvTitle;
        protected TextView tvStatus;
        protected ImageViewMore ivMore;
        protected TextView tvLike;
        protected TextView tvProgress;
        protected TextView tvUser;
        /**
         * Preview size passed to Picasso's resize; both values are -1 until the constructor fills
         * them.
         */
        protected int width = -1;
        protected int height = -1;

        public ThemeViewHolder(View itemView) {
            super(itemView);
            ivTheme = (ImageViewThemeChild) itemView.findViewById(R.id.ivTheme);
            ivMore = (ImageViewMore) itemView.findViewById(R.id.ivMore);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvStatus = (TextView) itemView.findViewById(R.id.tvPrice);
            tvLike = (TextView) itemView.findViewById(R.id.tvLike);
            tvProgress = (TextView) itemView.findViewById(R.id.tvProgress);
            tvUser = (TextView) itemView.findViewById(R.id.tvUser);
            ivMore.setOnClickListener(this);
            tvStatus.setOnClickListener(this);
            itemView.setOnClickListener(this);
            // Field initialisers have already run at this point, so both values are -1 and the
            // dimension is always read. The height is 9/16 of the width; for example, a 320 pixel
            // width gives 180.
            if (width == -1 || height == -1) {
                width = mActivity.getResources().getDimensionPixelSize(R.dimen.themestore_group_item_child_width);
                height = width * 9 / 16;
            }
        }

        protected void bindTheme(T theme) {
            // The theme is stored as the tag on all three clickable views, and onClick and
            // showOptionMenu read it back from there.
            ivMore.setTag(theme);
            tvStatus.setTag(theme);
            this.itemView.setTag(theme);
            tvTitle.setText(theme.getName());
            // The image link passes through Servers.map before loading. centerCrop fills the
            // resized frame, and the keyboard_fake drawable shows until the image arrives.
            Picasso.with(mActivity)
                    .load(Servers.map(theme.imageLink))
                    .resize(width, height)
                    .placeholder(R.drawable.keyboard_fake).centerCrop().into(ivTheme);
            if (getTypeSort() == 2 || getTypeSort() == 1) {
                tvLike.setText(Utils.formatValue(theme.numOfDownloaded));
                tvLike.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mActivity, R.drawable.ic_download_number), null);
            } else {
                tvLike.setText(Utils.formatValue(theme.numOfLike));
                tvLike.setCompoundDrawablesWithIntrinsicBounds(null, null, ContextCompat.getDrawable(mActivity, R.drawable.ic_like_number), null);
            }
        }

        @Override
        public void onClick(View view) {
            // Unchecked cast of the tag set by the last bindTheme call; a click before any binding
            // would give null.
            T theme = (T) view.getTag();
            if (view == ivMore || view == tvStatus) {
                // While the theme is in the download queue, taps on the more button and the status
                // label do nothing.
                if (!mThemeDownloadManager.getThemesDownloadingQueue().containsKey(theme.getDownloadId())) {
                    showOptionMenu(view);
                }
            } else {
                showDetail(theme);
            }
        }

        protected void showOptionMenu(final View v) {
            final PopupMenu popupMenu = new PopupMenu(mActivity, v);
            final T theme = (T) v.getTag();
            // The menu is built from the status at this moment. The click handler reads the status
            // again, so the MENU_ID entry acts on the status at click time.
            DownloadableTheme.InstallStatus installStatus = theme.getInstallStatus(mActivity);
            switch (installStatus) {
                case INSTALLED:
                    popupMenu.getMenu().add(0, MENU_ID, 0, mActivity.getString(R.string.delete));
                    break;
                case UPDATE:
                    popupMenu.getMenu().add(0, MENU_ID_DELETE, 0, mActivity.getString(R.string.delete));
                    popupMenu.getMenu().add(0, MENU_ID, 0, mActivity.getString(R.string.update_button));
                    break;
                case NOT_INSTALLED:
                    if (theme.isPremiumTheme() && !theme.isPurchased(mActivity)) {
                        popupMenu.getMenu().add(0, MENU_ID, 0, mActivity.getString(R.string.themestore_buy));
                    } else {
                        popupMenu.getMenu().add(0, MENU_ID, 0, mActivity.getString(R.string.themestore_download));
                    }
                    break;
                default:
            }
            // Share is added after the status-dependent entries, so it is always the last item.
            popupMenu.getMenu().add(0, MENU_ID_SHARE, 0, mActivity.getString(R.string.share));

            popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem menuItem) {
                    switch (menuItem.getItemId()) {
                        case MENU_ID:
                            // For MENU_ID, any status other than these three takes no action.
                            switch (theme.getInstallStatus(mActivity)) {
                                case INSTALLED:
                                    deleteTheme(theme);
                                    break;
                                case UPDATE:
                                case NOT_INSTALLED:
                                    downloadTheme(theme);
                                    break;
                            }
                            break;
                        case MENU_ID_DELETE:
                            deleteTheme(theme);
                            break;
                        case MENU_ID_SHARE:
                            openShareMenu(theme);
                            break;
                    }
                    return false;
                }
            });
            popupMenu.show();
        }

        /**
         * Default download hook: the theme is stored in Utils.sharedTheme for downloadThemeGranded
         * to read later, so this path requires a SharedThemeInfo.
         */
        protected void downloadTheme(T theme) {
            Utils.sharedTheme = (SharedThemeInfo) theme;
            startCheckStoragePermission();
        }

        protected abstract void deleteTheme(T theme);

        /**
         * Takes the theme from Utils.sharedTheme rather than from a parameter, because this runs
         * from the permission callback.
         */
        public void downloadThemeGranded() {
            if (DownloadUtils.isDownloadManagerReady(mActivity)) {
                mThemeDownloadManager.downloadTheme(Utils.sharedTheme);
                mThemeDownloadManager.sendActionUpdateTheme(Utils.sharedTheme.getDownloadId());
                CounterLogger.log(mActivity, "lbk_dfi");
            } else {
                DownloadUtils.showDialogEnableDownloadManager(mActivity);
            }
        }

        protected abstract void showDetail(T theme);

        /**
         * Requests external storage write permission with request code 1. Only the granted branch
         * downloads at once; the ask branches only raise the system prompt.
         */
        public void startCheckStoragePermission() {
            PermissionUtil.checkPermission(mActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    new PermissionUtil.PermissionAskListener() {
                        @Override
                        public void onPermissionAsk() {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                    1);
                        }

                        @Override
                        public void onPermissionPreviouslyDenied() {
                            ActivityCompat.requestPermissions(mActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},1);
                        }

                        @Override
                        public void onPermissionDisabled() {
                            if (android.content.res.Resources.getSystem().getConfiguration().locale.getLanguage().equals("vi")) {
                                showGuideOpenSetting(mActivity.getResources().getString(R.string.permission_storage_force,
                                        "Quyền/Cho phép","Bộ nhớ"),TYPE_STORAGE);
                            } else {
                                showGuideOpenSetting(mActivity.getResources().getString(R.string.permission_storage_force,
                                        "Permissions","Storage"),TYPE_STORAGE);
                            }
                        }

                        @Override
                        public void onPermissionGranted() {
                            downloadThemeGranded();
                        }
                    });
        }
        /**
         * Shows a dialog with the caller's message and a button that opens this app's details page
         * in system settings, then closes the dialog.
         */
        public void showGuideOpenSetting(String tvType,final int type) {
            final CustomDialog customDialog = new CustomDialog(mActivity);
            View view = LayoutInflater.from(mActivity).inflate(R.layout.dialog_permission, null);
            customDialog.setCustomContentView(view);
            NewRobotoTextView tvText = (NewRobotoTextView) view.findViewById(R.id.tvSum);
            tvText.setText(tvType);
            if(type == TYPE_CONTACT)
            {
                ImageView ivIcon = (ImageView)view.findViewById(R.id.ivIcon);
                ivIcon.setImageDrawable(mActivity.getResources().getDrawable(R.drawable.contact));
            }
            Button btnDone = (Button)view.findViewById(R.id.btn_open_settings);
            btnDone.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent settingsIntent = new Intent(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                            Uri.fromParts("package", mActivity.getPackageName(), null));
                    settingsIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(settingsIntent);
                    customDialog.dismiss();
                }
            });
            customDialog.show();
        }

        /**
         * The image share button appears only for shared themes. This callback handles only the
         * share-link and copy-link choices; other ids fall to the empty default.
         */
        private void openShareMenu(final T theme) {
            ShareMenu.show(mActivity, theme instanceof SharedThemeInfo, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case ShareMenu.MENU_ID_SHARE_LINK:
                            shareThemeSocial(theme);
                            break;
                        case ShareMenu.MENU_ID_SHARE_GET_LINK:
                            getShareLink(theme);
                            break;
                        default:
                            break;
                    }
                }
            });
        }

        private void getShareLink(T theme) {
            ClipboardManager clipboard = (ClipboardManager) mActivity.getSystemService(Context.CLIPBOARD_SERVICE);
            // The share link serves as both the clip label and the copied text.
            ClipData clip = ClipData.newPlainText(theme.getShareLink(), theme.getShareLink());
            clipboard.setPrimaryClip(clip);
            Toast.makeText(mActivity, R.string.copied_download_link, Toast.LENGTH_SHORT).show();
        }

        /**
         * Sends the share link as plain text to whichever app the user picks for ACTION_SEND.
         */
        private void shareThemeSocial(T theme) {
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.putExtra(Intent.EXTRA_TEXT, theme.getShareLink());
            shareIntent.setType("text/plain");
            mActivity.startActivity(shareIntent);
        }

        /**
         * Shows a loading dialog as soon as it is constructed and closes it when a response or a
         * failure arrives. A failure is also shown as a long toast with the exception message.
         */
        private class ProgressResponseListener implements ResponseListener<String> {

            final ProgressDialog progress;

            public ProgressResponseListener() {
                progress = ProgressDialog.show(mActivity, null, mActivity.getString(R.string.loading));
            }

            @Override
            public void onResponsed(String message) {
                progress.dismiss();
            }

            @Override
            public void onFailed(Exception e) {
                progress.dismiss();
                Toast.makeText(mActivity, e.getMessage(), Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Full-screen transparent dialog of share actions. It reports a choice to the given listener
     * using its own ids, not list positions.
     */
    private static class ShareMenu extends Dialog implements View.OnClickListener {

        /**
         * Ids passed as the which argument to the listener; they follow on from the adapter's menu
         * ids.
         */
        static final int MENU_ID_SHARE_LINK = 103;
        static final int MENU_ID_SHARE_GET_LINK = 104;
        private DialogInterface.OnClickListener mListener;

        /**
         * The listener is set after construction but before show, so it is in place before any
         * click.
         */
        public static void show(Context context, boolean isFromCommunity, DialogInterface.OnClickListener listener) {
            ShareMenu menu = new ShareMenu(context, isFromCommunity);
            menu.mListener = listener;
            menu.show();
        }

        public ShareMenu(Context context, boolean isFromCommunity) {
            super(context);

            requestWindowFeature(Window.FEATURE_NO_TITLE);
            setContentView(R.layout.dialog_theme_actions);
            Window window = getWindow();
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.getAttributes().windowAnimations = R.style.themeActionDialogAnim;

            // The full-screen root is clickable too, so a tap outside the buttons dismisses the
            // dialog.
            findViewById(R.id.layout_dialog).setOnClickListener(this);
            findViewById(R.id.btn_share_link).setOnClickListener(this);
            findViewById(R.id.btn_copy_link).setOnClickListener(this);
            findViewById(R.id.btn_share_image).setOnClickListener(this);
            if (isFromCommunity) {
                findViewById(R.id.btn_share_image).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.btn_share_image).setVisibility(View.GONE);
            }
            // The store share button is always hidden.
            findViewById(R.id.btn_share_store).setVisibility(View.GONE);
        }

        @Override
        public void onClick(View v) {
            // Every click dismisses the dialog first; only the share-link and copy-link buttons
            // log a counter and call the listener.
            dismiss();
            if (v.getId() == R.id.btn_share_link) {
                CounterLogger.log(getContext(), "lbk_sh_lnk");
                mListener.onClick(this, MENU_ID_SHARE_LINK);
            } else if (v.getId() == R.id.btn_copy_link) {
                CounterLogger.log(getContext(), "lbk_cp_lnk");
                mListener.onClick(this, MENU_ID_SHARE_GET_LINK);
            }
        }
    }
}
