/*
 * A BaseAdapter for AdapterView-style widgets that shows one sticker image per list entry. It
 * reuses convertView when one is supplied and loads the image through StickerImageLoader. The
 * count is null-safe, but getItem and getView assume a non-null list.
 */
package com.quadeno.laban.gif.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;

import java.util.List;

public class StickerPagerAdapter extends BaseAdapter {

    private Context context;
    /**
     * Overwritten on every getView call, so it only refers to the most recently bound cell.
     */
    ImageView img;
    private List<Sticker> mStickers;
    LayoutInflater inflater;
    public StickerPagerAdapter(Context context, List<Sticker> stickers) {
        this.context = context;
        this.mStickers = stickers;
        inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setStickers(List<Sticker> stickers) {
        mStickers = stickers;
        notifyDataSetChanged();
    }
    /**
     * Empties the list object in place, so the list the caller passed in is emptied too.
     */
    public void clearStickers() {
        if (mStickers != null){
            mStickers.clear();
        }
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mStickers != null ? mStickers.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return mStickers.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null){
            // Inflated with no parent, so the root layout parameters from the XML are not applied.
            convertView = inflater.inflate(R.layout.item_sticker, null );
        }

        img = (ImageView) convertView.findViewById(R.id.img);
        StickerImageLoader.loadTo(context, mStickers.get(position), img);

        return convertView;
    }

    private class StickerViewHolder extends RecyclerView.ViewHolder {
        ImageView img;
        StickerViewHolder(View itemView) {
            super(itemView);
            img = (ImageView) itemView.findViewById(R.id.img);
        }
    }
}
