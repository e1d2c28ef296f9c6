/*
 * This screen sorts the pack list once when it opens and then edits the list in place as the user
 * drags. Each drag step calls movePack, which reorders mPacks, writes the full id order to
 * preferences, and sets MainActivity.mShouldSortTab. The adapter reads mPacks directly, so the
 * list and the saved order always match what is shown.
 */
package com.quadeno.laban.gif;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.laban.gif.api.StickerConfig;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.StickerImageLoader;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Lets the user drag the sticker packs into the order their tabs are shown in. The order is saved
 * as "id;id;…" under SORT_LIST_STICKERS in the sticker preferences, and the home screen is told to
 * rebuild its tabs.
 */
public class SortStickersActivity extends AppCompatActivity {
    public static final String SORT_LIST_STICKERS = "sort_list_stickers";

    /**
     * These are the packs in the order shown, without "recent"; the adapter reads this list
     * directly.
     */
    private final List<Pack> mPacks = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_sort_stickers);
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Packs named in the saved order come first, in that order; "recent" is never sorted.
        final List<String> order = Arrays.asList(TextUtils.split(
                StickerConfig.getStringPref(this, SORT_LIST_STICKERS, ""), ";"));
        for (Pack p : Stickers.getInstance(this).getStickerPacks()) {
            if (!"recent".equals(p.id)) {
                mPacks.add(p);
            }
        }
        // Collections.sort is stable, so packs with equal rank keep their loaded order; for
        // example, with "b;a" saved and packs a, b, c loaded, the ranks are a=1, b=0, c=2, giving
        // b, a, c. With nothing saved, every rank is 0 and the loaded order stays.
        Collections.sort(mPacks, (a, b) -> rank(order, a.id) - rank(order, b.id));

        final RecyclerView list = (RecyclerView) findViewById(R.id.recycleView);
        list.setLayoutManager(new LinearLayoutManager(this));
        final PackAdapter adapter = new PackAdapter();
        list.setAdapter(adapter);
        // Only vertical drags are allowed; with swipe directions set to 0, onSwiped is never
        // called, so no pack can be removed.
        new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override
            public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder from, RecyclerView.ViewHolder to) {
                // Both positions are read before notifyItemMoved updates the holders, so mPacks
                // and the adapter move the same item.
                movePack(from.getAdapterPosition(), to.getAdapterPosition());
                adapter.notifyItemMoved(from.getAdapterPosition(), to.getAdapterPosition());
                return true;
            }

            @Override
            public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            }
        }).attachToRecyclerView(list);
    }

    /**
     * An id missing from the saved order ranks as order.size(), which places it after every saved
     * id.
     */
    private static int rank(List<String> order, String id) {
        final int i = order.indexOf(id);
        return i < 0 ? order.size() : i;
    }

    /**
     * Moves one pack and saves the new order at once.
     */
    void movePack(int from, int to) {
        // Removing first shifts the later items down; for example, with a, b, c and a move from 0
        // to 2, removing gives b, c, and adding at 2 gives b, c, a.
        mPacks.add(to, mPacks.remove(from));
        final List<String> ids = new ArrayList<>();
        for (Pack p : mPacks) {
            ids.add(p.id);
        }
        // This is written on every drag step, so leaving the screen at any moment keeps the order
        // shown; "recent" is never part of it.
        StickerConfig.setStringPref(this, SORT_LIST_STICKERS, TextUtils.join(";", ids));
        MainActivity.mShouldSortTab = true;
    }

    private class PackAdapter extends RecyclerView.Adapter<PackAdapter.Holder> {
        @Override
        public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new Holder(LayoutInflater.from(SortStickersActivity.this)
                    .inflate(R.layout.item_sort_sticker, parent, false));
        }

        @Override
        public void onBindViewHolder(Holder holder, int position) {
            final Pack pack = mPacks.get(position);
            holder.name.setText(pack.name);
            StickerImageLoader.loadTo(SortStickersActivity.this, pack, holder.icon);
        }

        @Override
        public int getItemCount() {
            return mPacks.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            final ImageView icon;
            final TextView name;

            Holder(View itemView) {
                super(itemView);
                icon = (ImageView) itemView.findViewById(R.id.img);
                name = (TextView) itemView.findViewById(R.id.tvTitle);
            }
        }
    }
}
