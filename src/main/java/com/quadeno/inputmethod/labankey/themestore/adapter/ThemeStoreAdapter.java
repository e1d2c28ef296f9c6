/*
 * Backs the theme store's main vertical list, where each row is one group of themes. The row type
 * comes from the group's own type code: a self-scrolling banner pager, a horizontal strip of store
 * themes, a horizontal strip of community themes, or a "make theme" button. The caller supplies
 * the group list, the themes per group keyed by group name, the banners, the billing helper and
 * the outer list through setters before rows are built. setConfiguration drops the first group in
 * landscape and restores it in portrait.
 */
package com.quadeno.inputmethod.labankey.themestore.adapter;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.support.v4.view.PagerAdapter;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quadeno.customviews.NewRobotoTextView;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeFullActivity;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.EventBanner;
import com.quadeno.inputmethod.labankey.themestore.model.Group;
import com.quadeno.inputmethod.labankey.themestore.utils.WrapLinearLayoutManager;
import com.quadeno.inputmethod.labankey.themestore.view.CirclePageIndicator;
import com.quadeno.inputmethod.labankey.themestore.view.WrapContentHeightViewPager;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class ThemeStoreAdapter extends BaseThemeAdapter {

    public static final int REQUEST_CODE_CREATE_THEME = 9001;

    private Activity mActivity;

    /**
     * Rows of the outer list in display order, one per group; getItemCount and getItemViewType
     * read it directly. The reference given to setGroups is stored as is, so setConfiguration's
     * removals and insertions change the caller's list too.
     */
    private ArrayList<Group> mGroups;

    /**
     * Themes for each group, keyed by the group's name rather than its id; bind passes whatever
     * the lookup returns, including null for an absent name, straight to the inner adapter.
     */
    private HashMap<String, ArrayList<? extends DownloadableTheme>> mHashGroups;

    private ArrayList<EventBanner> mBanners;

    /**
     * Read once, when each ThemesViewHolder is constructed, so setBillingHelper must run before
     * rows are created; holders built earlier keep the value they saw.
     */
    public BillingHelper mBillingHelper;

    /**
     * The outer list; it must be set before any inner strip scrolls, since the inner scroll
     * listener dereferences it.
     */
    private RecyclerView mRecyclerViewMain;

    /**
     * The group that was first when setGroups ran, remembered so it can be taken out in landscape
     * and put back at the top in portrait.
     */
    private Group mGroupSideShow;

    public ThemeStoreAdapter(Activity activity) {
        mActivity = activity;
    }

    public void setBillingHelper(BillingHelper billingHelper) {
        mBillingHelper = billingHelper;
    }

    public void setHashGroups(HashMap<String, ArrayList<? extends DownloadableTheme>> hashGroups) {
        mHashGroups = hashGroups;
    }

    public void setRecyclerViewMain(RecyclerView recyclerViewMain) {
        mRecyclerViewMain = recyclerViewMain;
    }

    /**
     * The list must be non-empty: get(0) throws IndexOutOfBoundsException on an empty list, and
     * null throws a NullPointerException.
     */
    public void setGroups(ArrayList<Group> groups) {
        this.mGroups = groups;
        mGroupSideShow = mGroups.get(0);
    }


    public HashMap<String, ArrayList<? extends DownloadableTheme>> getHashGroups() {
        return mHashGroups;
    }

    public void setBanners(ArrayList<EventBanner> banners) {
        mBanners = banners;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder holder = null;
        View view;
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        // View types 1 to 4 come from Group.getGroupType; store and community strips share one
        // layout and differ only in their inner adapter.
        switch (viewType) {
            case 1:
                view = layoutInflater.inflate(R.layout.themestore_group_item_cover, parent, false);
                holder = new ViewHolderPager(view);
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.themestore_group_item, parent, false);
                holder = new ThemesViewHolder(view, new LabanThemeAdapter(mActivity));
                break;
            case 3:
                view = layoutInflater.inflate(R.layout.themestore_group_item, parent, false);
                holder = new ThemesViewHolder(view, new SharedThemeAdapter(mActivity));
                break;
            case 4:
                view = layoutInflater.inflate(R.layout.view_make_theme, parent, false);
                holder = new MakeThemesViewHolder(view);
                break;
        }

        return holder;
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {

        switch (holder.getItemViewType()) {
            case 1: {
                ViewHolderPager viewHolderPager = (ViewHolderPager)holder;
                viewHolderPager.setData();
            }
            break;

            case 2: {
                // The group name is both the row title and the key into mHashGroups.
                final String groupTitle = mGroups.get(position).getName();
                ThemesViewHolder viewHolder = (ThemesViewHolder) holder;
                viewHolder.tvTitle.setText(groupTitle);
                viewHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Opens the full listing for this group's id using the store-section
                        // request; the position is read again from mGroups at click time.
                        ThemeFullActivity.start(mActivity, mGroups.get(position).getId()
                                , groupTitle, StoreApi.ThemeStore.GET_STORE_SECTION);
                    }
                });
                viewHolder.adapter.setThemes(mHashGroups.get(groupTitle));
            }
            break;
            case 3: {
                final String groupTitle = mGroups.get(position).getName();
                ThemesViewHolder viewHolder = (ThemesViewHolder) holder;
                // Only a community row at position 0 gets the highlight background with white
                // text. The else branch resets background and colours explicitly because holders
                // are recycled, so a holder that once showed row 0 would otherwise keep the white
                // styling.
                if (position == 0) {
                    viewHolder.bgLayout.setBackgroundResource(R.drawable.bg_noibat);
                    viewHolder.tvTitle.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                    viewHolder.tvMore.setTextColor(mActivity.getResources().getColor(android.R.color.white));
                } else {
                    viewHolder.bgLayout.setBackgroundResource(0);
                    viewHolder.tvTitle.setTextColor(mActivity.getResources().getColor(android.R.color.black));
                    viewHolder.tvMore.setTextColor(mActivity.getResources().getColor(android.R.color.black));
                }
                viewHolder.tvTitle.setText(groupTitle);
                viewHolder.tvMore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same as the store row, but opens the community listing with the
                        // social-section request.
                        ThemeFullActivity.startCommunityThemes(mActivity, mGroups.get(position).getId()
                                , groupTitle, StoreApi.ThemeStore.GET_SOCIAL_SECTION);
                    }
                });
                viewHolder.adapter.setThemes(mHashGroups.get(groupTitle));

            }
        }
    }

    /**
     * Landscape removes the remembered first group, so every later row shifts up by one; portrait
     * puts it back at index 0.
     */
    public void setConfiguration(Configuration newConfig) {

        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mGroups.remove(mGroupSideShow);
        } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            // The indexOf check keeps repeated portrait notifications from inserting the group
            // twice.
            if (mGroups.indexOf(mGroupSideShow) == -1)
                mGroups.add(0, mGroupSideShow);
        }
        // A full refresh is needed because positions and view types of the remaining rows may all
        // have shifted.
        this.notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return mGroups.size();
    }

    @Override
    public int getItemViewType(int position) {
        Group group = mGroups.get(position);
        return group.getGroupType();
    }


    /**
     * Holds one horizontal strip. The inner adapter is created per holder in onCreateViewHolder
     * and kept for reuse; only its theme list changes on bind.
     */
    public class ThemesViewHolder extends RecyclerView.ViewHolder {
        LinearLayout bgLayout;
        TextView tvTitle;
        TextView tvMore;
        RecyclerView recyclerView;
        ThemeAdapter adapter;


        public ThemesViewHolder(View itemView, ThemeAdapter adapter) {
            super(itemView);

            bgLayout = (LinearLayout) itemView.findViewById(R.id.bgLayout);
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            tvMore = (TextView) itemView.findViewById(R.id.tvMore);
            recyclerView = (RecyclerView) itemView.findViewById(R.id.recycleView);
            recyclerView.setHasFixedSize(true);

            WrapLinearLayoutManager wrapLinearLayoutManager = new WrapLinearLayoutManager(mActivity,
                    LinearLayoutManager.HORIZONTAL, false);
            recyclerView.setLayoutManager(wrapLinearLayoutManager);

            recyclerView.setAdapter(adapter);
            adapter.setBillingHelper(mBillingHelper);
            this.adapter = adapter;

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    super.onScrollStateChanged(recyclerView, newState);
                    // Whenever the inner strip's scroll state changes, the outer list is told not
                    // to intercept touches, so a horizontal drag stays with the strip.
                    mRecyclerViewMain.requestDisallowInterceptTouchEvent(true);
                }

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }
            });
        }


        public ThemeAdapter getAdapter() {
            return this.adapter;
        }
    }

    public class MakeThemesViewHolder extends RecyclerView.ViewHolder {
        NewRobotoTextView tvTitle;

        public MakeThemesViewHolder(View itemView) {
            super(itemView);
            tvTitle = (NewRobotoTextView) itemView.findViewById(R.id.btn_make_theme);
        }

    }

    /**
     * Holds the banner carousel row; its pager adapter reads mBanners live.
     */
    private class ViewHolderPager extends RecyclerView.ViewHolder {
        WrapContentHeightViewPager viewPager;
        CirclePageIndicator circlePageIndicator;
        AutoScrollAdapter autoScrollAdapter;

        public ViewHolderPager(View itemView) {
            super(itemView);
            viewPager = (WrapContentHeightViewPager) itemView.findViewById(R.id.pager);
            circlePageIndicator = (CirclePageIndicator) itemView.findViewById(R.id.indicator);
            // Auto-advance every 5000 ms, that is, every five seconds.
            viewPager.setInterval(5000L);
            viewPager.setBorderAnimation(true);
            viewPager.setAutoScrollDurationFactor(2.0);
        }

        public void setData(){
            // The adapter is created at most once per holder. If banners are null or empty at bind
            // time nothing is attached, and the next bind tries again because autoScrollAdapter is
            // still null.
            if (autoScrollAdapter == null) {
                if(mBanners != null && mBanners.size() > 0) {
                    autoScrollAdapter = new AutoScrollAdapter();
                    viewPager.setAdapter(autoScrollAdapter);

                    circlePageIndicator.setViewPager(viewPager);
                    viewPager.startAutoScroll();
                }
            }
        }

        private class AutoScrollAdapter extends PagerAdapter {
            private LayoutInflater inflater;
            private int width;
            private int height;

            public AutoScrollAdapter() {
                inflater = LayoutInflater.from(mActivity);
                // Uses the whole screen width from system metrics, not the width of the container.
                DisplayMetrics dm = Resources.getSystem().getDisplayMetrics();
                width = dm.widthPixels;
                // Keeps a 1046:446 aspect ratio with integer division, e.g. width 1080 gives
                // 1080*446/1046 = 481680/1046 = 460 pixels.
                height = (width * 446) / 1046;
            }

            @Override
            public int getCount() {
                return mBanners.size();
            }


            @Override
            public boolean isViewFromObject(View view, Object object) {
                // instantiateItem returns the inflated page view itself as the key object, so
                // identity comparison is enough.
                return view == object;
            }

            @Override
            public Object instantiateItem(final ViewGroup container, int position) {
                View view = inflater.inflate(R.layout.themestore_group_item_cover_child, container, false);
                ImageView ivCover = (ImageView) view.findViewById(R.id.ivCover);

                final EventBanner banner = mBanners.get(position);

                String url = banner.getImageLink();

                // The banner URL is passed through Servers.map before loading; the image is
                // resized to the computed size and fit inside, with a placeholder drawable shown
                // while it loads.
                Picasso.with(mActivity).load(Servers.map(url)).resize(width, height).
                        placeholder(R.drawable.bg_slideshow_holder)
                        .centerInside().into(ivCover);

                ivCover.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Runs the banner's action, then records a counter event under the fixed
                        // key "lbk_css".
                        EventBanner.startAction(mActivity, banner);
                        CounterLogger.log(mActivity, "lbk_css");
                    }
                });
                // PagerAdapter requires instantiateItem to add the page to the container itself.
                container.addView(view);

                return view;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }


        }
    }
}
