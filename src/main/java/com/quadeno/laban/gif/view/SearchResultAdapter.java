/*
 * A single-section grid of stickers from a plain list, with no header content and no pack context.
 * setSticker replaces the list and must precede the first layout, because the count reads it
 * without a null check. A tap passes the sticker to the listener with a null pack, so listeners
 * shared with pack-based adapters must accept null.
 */
package com.quadeno.laban.gif.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.quadeno.customviews.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;

import java.util.List;

public class SearchResultAdapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder>{

    private final Context mContext;
    private  OnStickerClickListener mListener;
    private List<Sticker> stickers;

    public void setSticker(List<Sticker> stickers) {
        this.stickers = stickers;
        notifyDataSetChanged();

        shouldShowHeadersForEmptySections(true);
    }

    public SearchResultAdapter(Context mContext) {
        this.mContext = mContext;
    }

    public void setOnClickListener(OnStickerClickListener listener) {
        mListener = listener;
    }

	@Override
	public int getSectionCount() {
		return 1;
	}

	@Override
	public int getItemCount(int section) {
		// Every entry in the list becomes a cell, so an empty list shows no cells.
		return stickers.size();
	}

	@Override
    public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {
    }

	@Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, final int relativePosition, int absolutePosition) {

        StickerImageLoader.loadTo(mContext, stickers.get(relativePosition), ((StickerViewHolder) holder).img);

        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null){
                    // The pack argument is always null here.
                    mListener.onClick(stickers.get(relativePosition), null);
                }
            }
        });
	}

	@Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		// The same sticker layout is used for every view type.
		return new StickerViewHolder(LayoutInflater.from(mContext).inflate(R.layout.item_sticker, parent, false));
    }


    private class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        StickerViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
        }
    }


}
