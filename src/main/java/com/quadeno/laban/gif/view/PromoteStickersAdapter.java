/*
 * A vertical list of promoted packs, where each row shows a pack title, a "more" link and a nested
 * three-column grid of that pack's stickers. The outer adapter binds the title and link, then
 * hands the pack to the row's holder, which lazily creates one inner StickerAdapter per row and
 * reuses it for every pack bound later. Tapping a sticker shares it through ShareActivity and
 * plays a click animation. Tapping "more" asks the activity to scroll to the row's pack.
 * setListPack must be called before the list is laid out.
 */
package com.quadeno.laban.gif.view;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.app.Activity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.laban.gif.MainActivity;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.ShareActivity;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;

import java.util.List;

public class PromoteStickersAdapter extends RecyclerView.Adapter {
    private MainActivity mActivity;
    private List<Pack> mPacks;

    public PromoteStickersAdapter(MainActivity activity) {
        mActivity = activity;
    }

    /**
     * Keeps the caller's list by reference and does not notify observers, so callers must refresh
     * the adapter themselves.
     */
    public void setListPack(List<Pack> listPack) {
        mPacks = listPack;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final View itemView = LayoutInflater.from(mActivity).inflate(R.layout.promote_group_item, parent, false);
        return new PromotedViewHolder(itemView);
    }

    @Override
    public void onBindViewHolder(final RecyclerView.ViewHolder holder, final int position) {
        final PromotedViewHolder pHolder = (PromotedViewHolder) holder;
        pHolder.tvTitle.setText(mPacks.get(position).name);
        pHolder.tvMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Looks up the pack by the position captured at bind time.
                mActivity.scrollToPack(mPacks.get(position));
            }
        });
        // Recycled rows are rebound here with a different pack, so setStickers must swap the pack
        // that the nested grid reads.
        pHolder.setStickers(mPacks.get(position));
    }

    @Override
    public int getItemCount() {
        // Throws if setListPack has not been called yet.
        return mPacks.size();
    }

    public class PromotedViewHolder extends RecyclerView.ViewHolder {
        /**
         * Shared with the inner StickerAdapter, which reads this same field, so assigning it here
         * also changes what the grid shows.
         */
        Pack mPack;
        TextView tvTitle,tvMore;
        LinearLayout bgLayout;
        RecyclerView recyclerView;
        StickerAdapter adapter;
        public PromotedViewHolder(View view) {
            super(view);
            bgLayout = (LinearLayout) view.findViewById(R.id.bgLayout);
            tvTitle = (TextView) view.findViewById(R.id.tvTitle);
            tvMore = (TextView) view.findViewById(R.id.tvMore);
            recyclerView =
                    (RecyclerView) view.findViewById(R.id.recycleView);
            recyclerView.setHasFixedSize(true);
            recyclerView.setLayoutManager(new GridLayoutManager(mActivity, 3));
            // Stops one multi-touch gesture from being split across several sticker cells, so only
            // one cell receives the touch.
            recyclerView.setMotionEventSplittingEnabled(false);
            recyclerView.setAdapter(adapter);
        }

        /**
         * The first call creates the inner adapter and attaches it. Later calls only replace mPack
         * and notify, so the same adapter redraws with the new pack's stickers.
         */
        public void setStickers(Pack pack){
            mPack = pack;
            if (adapter == null){
                adapter = new StickerAdapter(mActivity, mPack);
                recyclerView.setAdapter(adapter);
            }
            adapter.notifyDataSetChanged();
        }

        public class StickerAdapter extends RecyclerView.Adapter {
            private Activity mActivity;

            public StickerAdapter(Activity activity, Pack pack) {
                mActivity = activity;
                // This writes the holder's mPack, not a field of its own.
                mPack = pack;
            }

            public void setPack(Pack pack) {
                mPack = pack;
            }

            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                LayoutInflater inflater = LayoutInflater.from(mActivity);
                return new StickerViewHolder(inflater.inflate(R.layout.item_sticker, parent, false));
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
                final Sticker sticker = mPack.get(position);
                StickerViewHolder stickerHolder = (StickerViewHolder) holder;
                StickerImageLoader.loadTo(mActivity, sticker, stickerHolder.img);
                stickerHolder.itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // If ShareActivity already holds a sticker with the same templateId and
                        // MainActivity.mShouldReload is set, that stored instance is shared
                        // instead of the bound one.
                        if (ShareActivity.mSticker != null && ShareActivity.mSticker.templateId.equals(sticker.templateId)
                                && MainActivity.mShouldReload) {
                            ShareActivity.doShare(mActivity, ShareActivity.mSticker);
                        } else {
                            ShareActivity.doShare(mActivity, sticker);
                        }
                        AnimatorSet animator =
                                (AnimatorSet) AnimatorInflater.loadAnimator(mActivity, R.animator.item_click);
                        animator.setTarget(v);
                        animator.start();
                    }
                });
            }

            @Override
            public int getItemCount() {
                return mPack.size();
            }

            private class StickerViewHolder extends RecyclerView.ViewHolder {
                ImageView img;
                View itemView;

                public StickerViewHolder(View itemView) {
                    super(itemView);
                    this.itemView = itemView;
                    img = (ImageView) itemView.findViewById(R.id.img);
                }
            }
        }
    }
}
