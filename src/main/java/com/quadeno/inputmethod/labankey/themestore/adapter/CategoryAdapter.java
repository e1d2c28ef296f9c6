/*
 * RecyclerView adapter that shows theme categories as full-width banners, each a title over a
 * cover image. The item size is worked out once from the screen width. Each cover link is passed
 * through Servers.map and loaded by Picasso at that size. Tapping a row opens ThemeFullActivity
 * for that category.
 */
package com.quadeno.inputmethod.labankey.themestore.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.quadeno.customviews.ThemeStorePreviewImage;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeFullActivity;
import com.quadeno.inputmethod.labankey.themestore.model.Category;

import java.util.ArrayList;

public class CategoryAdapter extends RecyclerView.Adapter {
    private Activity mActivity;
    private ArrayList<Category> mCategories;
    /**
     * Target size in pixels for each cover bitmap, set once in the constructor.
     */
    private int mItemWidth, mItemHeight;

    public CategoryAdapter(Activity activity, ArrayList<Category> categories) {
        mActivity = activity;
        mCategories = categories;
        // Uses the system display metrics, so this is the full screen width, not the width of the
        // RecyclerView.
        mItemWidth = Resources.getSystem().getDisplayMetrics().widthPixels;
        // Keeps a 1050:276 aspect ratio with integer math; for example a width of 1080 gives
        // 1080*276/1050 = 298080/1050 = 283.
        mItemHeight = mItemWidth*276/1050;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater layoutInflater = LayoutInflater.from(mActivity);
        // Every row uses the same layout, whatever viewType is.
        return new ViewHoler(layoutInflater.inflate(R.layout.category_item, parent, false));
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        final Category category = mCategories.get(position);
        ViewHoler viewHoler = (ViewHoler) holder;
        viewHoler.tvTitle.setText(category.getName());
        // resize with centerInside scales the image to fit inside the box without cropping; the
        // placeholder shows while it loads.
        Picasso.with(mActivity)
                .load(Servers.map(category.getImageLink()))
                .resize(mItemWidth, mItemHeight)
                .placeholder(R.drawable.bg_category_holder)
                .centerInside()
                .into(viewHoler.ivCover);
        // The listener is set again on every bind, so a recycled holder opens the category bound
        // to it now, captured in the final local.
        viewHoler.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ThemeFullActivity.start(mActivity, category.getId(),
                        category.getName(), StoreApi.ThemeStore.GET_CATEGORY_THEME);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mCategories.size();
    }

    /**
     * Looks up the row views once per holder and applies the title shadow, so binding only sets
     * content.
     */
    private class ViewHoler extends RecyclerView.ViewHolder {
        View itemView;
        TextView tvTitle;
        ThemeStorePreviewImage ivCover;

        public ViewHoler(View itemView) {
            super(itemView);
            this.itemView = itemView;
            tvTitle = (TextView) itemView.findViewById(R.id.tvTitle);
            int shadowX = mActivity.getResources().getDimensionPixelSize(R.dimen.shadowX);
            // The blur radius uses the same shadowX dimension, so the blur and both offsets share
            // one value.
            int shadowBlur = mActivity.getResources().getDimensionPixelSize(R.dimen.shadowX);
            tvTitle.setShadowLayer(shadowBlur, shadowX, shadowX, ContextCompat.getColor(mActivity, R.color.shadow_color));
            ivCover = (ThemeStorePreviewImage) itemView.findViewById(R.id.ivCover);
        }
    }
}
