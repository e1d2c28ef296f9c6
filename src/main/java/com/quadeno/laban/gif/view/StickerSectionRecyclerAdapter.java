/*
 * A single-section grid for one pack, with the pack name in a header, one cell per sticker and one
 * extra trailing cell. The trailing cell shows a fixed "none" image at a height of 50 pixels and
 * cannot be tapped. Because cells are recycled, each bind resets the click listener and restores
 * the image height that was saved when the holder was created. setSticker must run before the
 * first layout, because the count reads the pack without a null check.
 */
package com.quadeno.laban.gif.view;

import android.animation.AnimatorInflater;
import android.animation.AnimatorSet;
import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.customviews.sectionedrecyclerview.SectionedRecyclerViewAdapter;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;

public class StickerSectionRecyclerAdapter extends SectionedRecyclerViewAdapter<RecyclerView.ViewHolder>{

    private final Context mContext;
    private  OnStickerClickListener mListener;
    private Pack mPack;

    public void setSticker(Pack pack) {
        this.mPack = pack;
        notifyDataSetChanged();

        // Keeps the header visible when the pack has no stickers.
        shouldShowHeadersForEmptySections(true);
    }

    public StickerSectionRecyclerAdapter(Context context) {
        this.mContext = context;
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
		// one extra trailing placeholder item
		return mPack.size() + 1;
	}

	@Override
	public void onBindHeaderViewHolder(RecyclerView.ViewHolder holder, int section) {

		HeaderViewHolder headerViewHolder = (HeaderViewHolder) holder;
        headerViewHolder.text.setText(mPack.name);
		
	}

	@Override
	public void onBindViewHolder(RecyclerView.ViewHolder holder, int section, final int relativePosition, int absolutePosition) {

        // Cleared first so that a recycled cell turned into the placeholder does not keep an
        // earlier sticker's tap handler.
        holder.itemView.setOnClickListener(null);
        // An empty pack still reports one cell at position 0, but neither branch matches it, so
        // that cell keeps whatever image and height it last had and gets no click listener.
        if (mPack.size() == relativePosition  && mPack.size() != 0){
            ((StickerViewHolder) holder).img.setImageDrawable(mContext.getResources().getDrawable(R.drawable.none));
            ViewGroup.LayoutParams params = ((StickerViewHolder) holder).img.getLayoutParams();
            // LayoutParams heights are in pixels, so this is 50 px whatever the screen density.
            params.height = 50;
            ((StickerViewHolder) holder).img.setLayoutParams(params);
        }else if (mPack.size()>0){
            ViewGroup.LayoutParams stickerParams = ((StickerViewHolder) holder).img.getLayoutParams();
            // Undoes the placeholder's 50 px height in case this holder last showed the
            // placeholder.
            stickerParams.height = ((StickerViewHolder) holder).imgHeight;
            ((StickerViewHolder) holder).img.setLayoutParams(stickerParams);
            StickerImageLoader.loadTo(mContext, mPack.get(relativePosition), ((StickerViewHolder) holder).img);

            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mListener != null){
                        mListener.onClick(mPack.get(relativePosition), mPack);
                    }
                    AnimatorSet animator =  (AnimatorSet) AnimatorInflater.loadAnimator(mContext, R.animator.item_click);
                    animator.setTarget(v);
                    animator.start();
                }
            });
        }
	}

	@Override
	public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

		RecyclerView.ViewHolder holder;
		LayoutInflater inflater = LayoutInflater.from(mContext);
		switch (viewType) {
		case -2: // header
			holder = new HeaderViewHolder(inflater.inflate(R.layout.item_sticker_header, parent, false));
			break;
		case -1: // sticker item
			holder = new StickerViewHolder(inflater.inflate(R.layout.item_sticker, parent, false));
			break;
		default:
			holder = null;
			break;
		}
		return holder;
	}

	private class StickerViewHolder extends RecyclerView.ViewHolder {
		ImageView img;
		/**
		 * Captured once from the inflated layout so that sticker cells can return to the layout's
		 * original height after serving as the placeholder.
		 */
		final int imgHeight;
        StickerViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
            imgHeight = img.getLayoutParams().height;
        }
	}

	private class HeaderViewHolder extends RecyclerView.ViewHolder {
		TextView text;
        HeaderViewHolder(View itemView) {
            super(itemView);
            // The header layout root is the TextView itself.
            text =(TextView)itemView;
        }
	}

}
