/*
 * Displays the sticker packs of a provider as swipeable pages, each a three-column grid of
 * stickers, with a horizontal tab strip for switching packs. bind hands this view to
 * StickerProviderInfo.bind as the listener, and onBound then fetches the pack array and installs
 * the pager adapter and, for more than one pack, the tab adapter. Both adapters read the shared
 * pack array and provider reference, so neither can be used before onBound has run. Tab clicks
 * move the pager, and page changes rebind the tabs so the highlight follows the current page.
 * Sticker clicks log counters and go to the OnStickerClick set through setOnStickerClick.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.Context;
import android.os.RemoteException;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.quadeno.laban.gif.R;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.sticker.provider.IPack;
import com.quadeno.laban.sticker.provider.ISticker;
import com.quadeno.laban.sticker.provider.IStickerProvider;
import com.quadeno.laban.sticker.provider.OnBindListener;
import com.quadeno.laban.sticker.provider.StickerImageLoader;
import com.quadeno.laban.sticker.provider.StickerProviderInfo;

/**
 * Shows the sticker packs of a bound sticker provider as pages, with a tab strip to switch between packs.
 */
public class StickerPaletteView extends RelativeLayout implements OnBindListener {

    /**
     * Created only in onBound and only when there are at least two packs; otherwise it stays
     * unset.
     */
    private StickerTabAdapter mStickerTabAdapter;
    private ViewPager mStickerPackPager;
    private RecyclerView mStickerTabs;
    private OnStickerClick onStickerClick;

    /**
     * Uses the emoji palette style attribute as the default style, so XML inflation picks up that
     * theme's look.
     */
    public StickerPaletteView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.emojiPalettesViewStyle);
    }

    public StickerPaletteView(Context context) {
        super(context);
    }

    public StickerPaletteView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The children are looked up here because they exist only once inflation of this layout
        // has finished.
        mStickerPackPager = (ViewPager) findViewById(R.id.pager);
        mStickerTabs = (RecyclerView) findViewById(R.id.recycler_sticker_tabs);
        mStickerTabs.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
        // Rebinding every tab on page change recomputes each tab's selected state against the new
        // current item.
        mStickerPackPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mStickerTabAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Holds the provider from onBound until onUnBound clears it; pages created while it is null
     * get no stickers.
     */
    private IStickerProvider mService = null;
    private IPack[] mStickers;

    /**
     * The provider answers through onBound and onUnBound on this view.
     */
    public void bind(final StickerProviderInfo addOn) {
        addOn.bind(getContext(), this);
    }

    /**
     * Must be set before pages are instantiated, because each page's adapter copies the listener
     * when it is created.
     */
    public void setOnStickerClick(OnStickerClick onClick) {
        this.onStickerClick = onClick;
    }

    @Override
    public void onBound(String packageName, IStickerProvider provider) {
        this.mService = provider;
        try {
            // Fetched once per bind; the pager and tab counts both come from this array's length.
            mStickers = mService.getPacks();
            mStickerPackPager.setAdapter(new StickerPagerAdapter());
            // A single pack needs no switching, so the tab strip is hidden; with two or more it is
            // shown.
            if (mStickers.length > 1) {
                mStickerTabs.setAdapter(mStickerTabAdapter = new StickerTabAdapter());
                mStickerTabs.setVisibility(VISIBLE);
            } else {
                mStickerTabs.setVisibility(GONE);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onUnBound(String packageName) {
        this.mService = null;
    }

    private class StickerPagerAdapter extends PagerAdapter {

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            RecyclerView view = (RecyclerView) LayoutInflater
                    .from(getContext())
                    .inflate(R.layout.pager_item_sticker_pack_main, container, false);
            StickerAdapter adapter = new StickerAdapter();
            adapter.setOnClickListener(onStickerClick);
            view.setLayoutManager(new GridLayoutManager(getContext(), 3));
            view.setAdapter(adapter);
            try {
                if (mService != null) {
                    adapter.setSticker(mService.getStickers(mStickers[position].id));
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Pages are added to the container in instantiateItem, so removing the view is all the
            // cleanup needed.
            container.removeView((View) object);
        }

        @Override
        public int getCount() {
            return mStickers.length;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page key returned by instantiateItem is the view itself, so identity comparison
            // is enough.
            return view == object;
        }
    }

    private class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabHolder> {

        @Override
        public TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            TabHolder holder = new TabHolder(LayoutInflater.from(
                    getContext()).inflate(R.layout.item_sticker_tab, parent, false)) {
            };
            return holder;
        }

        @Override
        public void onBindViewHolder(TabHolder holder, int position) {
            StickerImageLoader.loadTo(getContext(), mStickers[position], holder.view);
            // Marks only the tab whose position equals the pager's current page as selected.
            holder.view.setSelected(position == mStickerPackPager.getCurrentItem());
        }

        @Override
        public int getItemCount() {
            return mStickers.length;
        }

        class TabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

            ImageView view;

            TabHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                view = (ImageView) itemView;
            }

            @Override
            public void onClick(View v) {
                // The holder's current adapter position is the pack index, since tabs and pages
                // share the same ordering.
                mStickerPackPager.setCurrentItem(getAdapterPosition());
            }
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {

        /**
         * Shadows the outer pack array; this one holds the stickers of a single pack.
         */
        private ISticker[] mStickers;
        private OnStickerClick mListener;

        public void setSticker(ISticker[] stickers) {
            this.mStickers = stickers;
            notifyDataSetChanged();
        }

        public void setOnClickListener(OnStickerClick listener) {
            this.mListener = listener;
        }

        @Override
        public int getItemCount() {
            // Reports zero until setSticker has supplied an array.
            return mStickers == null ? 0 : mStickers.length;
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            StickerViewHolder stickerViewHolder = new StickerViewHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.item_sticker, parent, false)
            );
            return stickerViewHolder;
        }

        @Override
        public void onBindViewHolder(final StickerViewHolder holder, final int position) {
            StickerImageLoader.loadTo(getContext(), mStickers[position], holder.img);
            // add click listener
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CounterLogger.log(getContext(), "stick_strk");
                    // Builds a counter key from a fixed prefix plus the template id of the locally
                    // stored sticker with the same id.
                    CounterLogger.log(getContext(), "kb_stc_" + Stickers.getInstance(getContext()).getById(mStickers[position].id).templateId);
                    if (mListener != null) {
                        mListener.onClick(mStickers[position]);
                    }
                }
            });
        }

        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView img;

            StickerViewHolder(View itemView) {
                super(itemView);
                img = (ImageView) itemView.findViewById(R.id.img);
            }
        }
    }
}
