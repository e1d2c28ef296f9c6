/*
 * Shows the installed sticker packs inside the keyboard, or a setup prompt when stickers are not
 * set up. The layout is a horizontal strip of pack tabs above a pager, and each page is a
 * three-column grid of stickers. onFinishInflate builds the views and loads the packs; start
 * parses the editor's sticker support, and stop flushes recent stickers and saves the current
 * page. The click paths dereference the keyboard listener, so setKeyboardActionListener must run
 * before buttons are tapped. Tapping a sticker records it as recent, exports it to a short-lived
 * content Uri and hands that Uri to the listener, while recent changes refresh the first page
 * through a data-set observer.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.Context;
import android.content.Intent;
import android.database.DataSetObserver;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.laban.gif.LoginActivity;
import com.quadeno.laban.gif.MainActivity;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.SortStickersActivity;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.api.LoginManager;
import com.quadeno.laban.gif.api.StickerConfig;
import com.quadeno.laban.gif.event.StickerPromoteEvent;
import com.quadeno.laban.gif.persistent.RecentStickerProvider;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;
import com.quadeno.laban.sticker.provider.ISticker;
import com.quadeno.laban.sticker.provider.StickerExporter;
import com.quadeno.laban.sticker.provider.StickerProviderService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class SingleProviderStickerView extends LinearLayout
    implements View.OnClickListener, OnStickerClick, RecentStickerProvider.OnRecentChangedListener {

    /**
     * Preference key for the pager index that stop() saves and loadStickers() restores.
     */
    private static final String PREF_LAST_PAGE = "SingleProviderStickerView.LAST_PAGE";

    private StickerTabAdapter mStickerTabAdapter;
    private RecyclerView mStickerTabs;

    private StickerPagerAdapter mStickerPagerAdapter;
    private ViewPager mStickerPackPager;
    /**
     * Reparsed on each start(EditorInfo); the click paths read it to decide whether a sticker can
     * be sent, and whether as PNG or GIF.
     */
    private StickerSpec mStickerSpec = new StickerSpec();

    private KeyboardActionListener mKeyboardActionListener;
    private RecentStickerProvider mRecentSticker;
    /**
     * Packs in display order, where index i is both pager page i and tab i. Stays null when
     * stickers are not set up.
     */
    private List<Pack> mStickers;

    public SingleProviderStickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SingleProviderStickerView(Context context, AttributeSet attrs) {
        // Uses the emoji palette style attribute as the default style.
        this(context, attrs, R.attr.emojiPalettesViewStyle);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Forces an exact size whatever the parent asks: width size[0], height size[1] plus
        // vertical padding. For example, 1080 x 600 with 12px top and 12px bottom padding measures
        // 1080 x 624.
        final int[] size = StickerViewUtils.getKeyboardSize(getContext());
        super.onMeasure(
            MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
            MeasureSpec.makeMeasureSpec(size[1] +
                getPaddingTop() +
                getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // The layout is inflated into this view, so the lookups below must follow it, and
        // loadStickers() needs the pager and tabs found before it attaches adapters.
        LayoutInflater.from(getContext()).inflate(R.layout.view_keyboard_stickers_single_provider, this);

        mStickerPackPager = (ViewPager) findViewById(R.id.pager);

        mStickerTabs = (RecyclerView) findViewById(R.id.recycler_sticker_tabs);
        mStickerTabs.setLayoutManager(new LinearLayoutManager(getContext(), HORIZONTAL, false));

        loadStickers();

        findViewById(R.id.btn_open_keyboard).setOnClickListener(this);
        findViewById(R.id.btn_search_sticker).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // The keyboard button closes the sticker add-on, and the search button opens a
        // StickerSearchAddon for the local provider.
        if (view.getId() == R.id.btn_open_keyboard) {
            mKeyboardActionListener.onCustomRequest(LatinIME.CODE_CLOSE_ADDON, null);
        } else if (view.getId() == R.id.btn_search_sticker) {
            mKeyboardActionListener.onCustomRequest(LatinIME.CODE_OPEN_ADDON,
                new StickerSearchAddon(
                    getContext(),
                    StickerProviderService.getProviderInfo(getContext())
                )
            );
        }
    }

    @Override
    public void onClick(final ISticker sticker) {
        if (mKeyboardActionListener == null) {
            return;
        }

        final StickerExporter.GetUriCallback callback = new StickerExporter.GetUriCallbackImpl() {
            @Override
            public void onGet(Uri contentUri) {
                String type = mStickerSpec.supportPNG() ? "image/png" : "image/gif";
                mKeyboardActionListener.onDataInput(
                    contentUri,
                    type,
                    "Sticker"
                );
            }

            @Override
            public void onFailed(Exception err) {
                Toast.makeText(getContext(), R.string.err_send_sticker, Toast.LENGTH_LONG).show();
            }
        };

        StickerExporter.getShortTimeUri(getContext(), sticker, callback);
    }

    @Override
    public void onRecentChanged(RecentStickerProvider recentStickerProvider) {
        // The pager adapter's observers include the one registered for page 0, so this rebinds
        // that page's grid.
        mStickerPagerAdapter.notifyDataSetChanged();
    }

    public void setKeyboardActionListener(KeyboardActionListener keyboardActionListener) {
        mKeyboardActionListener = keyboardActionListener;
    }

    /**
     * Without sticker support the not-supported message shows, and the search button is dimmed to
     * 15% and disabled.
     */
    public void start(EditorInfo editorInfo) {
        mStickerSpec.parse(editorInfo);

        findViewById(R.id.text_msg_not_supported).setVisibility(mStickerSpec.supportStickers() ? View.GONE : View.VISIBLE);

        final View btnSearchSticker = findViewById(R.id.btn_search_sticker);
        btnSearchSticker.setAlpha(mStickerSpec.supportStickers() ? 1f : 0.15f);
        btnSearchSticker.setEnabled(mStickerSpec.supportStickers());
    }

    /**
     * The null checks cover the case where loadStickers() returned early. The page is saved only
     * when packs exist, so an empty list never overwrites the stored index.
     */
    public void stop() {
        if (mRecentSticker != null) {
            mRecentSticker.flushStickers(getContext());
            mRecentSticker.removeOnChangedListener(this);
        }

        if (mStickers != null && !mStickers.isEmpty()) {
            PrefUtils.setIntPreference(getContext(), PREF_LAST_PAGE, mStickerPackPager.getCurrentItem());
        }
    }

    /**
     * True only when none of the three login methods is recorded.
     */
    private boolean shouldLogin() {
        return !LoginManager.hasLoginZalo(getContext())
            && !LoginManager.hasLoginFacebook(getContext())
            && !LoginManager.hasLoginAndroidId(getContext());
    }

    /**
     * When stickers are not set up, this returns early and leaves mRecentSticker, mStickers and
     * both adapters null. The setup button then opens login on a fresh task if no login exists,
     * after zeroing two usage counters, or opens the main activity otherwise.
     */
    private void loadStickers() {
        if (!MainActivity.isStickerSetup(getContext())) {
            findViewById(R.id.btn_search_sticker).setVisibility(View.GONE);
            findViewById(R.id.layout_no_setup).setVisibility(View.VISIBLE);
            findViewById(R.id.btn_go_setup).setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    boolean login = shouldLogin();

                    if (login) {
                        PrefUtils.setIntPreference(getContext(), "PREF_USED_HAIR", 0);
                        PrefUtils.setIntPreference(getContext(), "PREF_USED_FACE", 0);

                        final Intent intent = new Intent();
                        intent.setClass(getContext(), LoginActivity.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                            Intent.FLAG_ACTIVITY_CLEAR_TOP |
                            Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        mKeyboardActionListener.onCustomRequest(LatinIME.CODE_OPEN_INTENT, intent);
                    } else {
                        mKeyboardActionListener.onCustomRequest(LatinIME.CODE_OPEN_INTENT,
                            new Intent(getContext(), MainActivity.class)
                                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        );
                    }
                }
            });
            return;
        }

        // From here on, recent changes call onRecentChanged().
        mRecentSticker = RecentStickerProvider.getInstance(getContext());
        mRecentSticker.addOnChangedListener(SingleProviderStickerView.this);

        mStickers = sortStickers(Stickers.getInstance(getContext()).getStickerPacks());

        mStickerPackPager.setAdapter(mStickerPagerAdapter = new StickerPagerAdapter());

        mStickerTabs.setAdapter(mStickerTabAdapter = new StickerTabAdapter());

        final StickerPromoteEvent event = StickerPromoteEvent.getCurrent(getContext());

        // An active promotion not yet seen on this tab wins over the saved page: the pager and
        // tabs jump to the pack whose id matches the event's pack id, and the event is marked
        // viewed. If no pack matches, the pager keeps its current item and the event stays
        // unviewed. Otherwise the saved page is restored, with index 1 as the default.
        if (event != null && event.shouldShow() && !event.isViewedOnStickerTab(getContext())) {
            for (int i = 0; i < mStickers.size(); i++) {
                if (TextUtils.equals(String.valueOf(event.packId), mStickers.get(i).id)) {
                    mStickerPackPager.setCurrentItem(i);
                    mStickerTabs.scrollToPosition(i);
                    event.viewedOnStickerTab(getContext());
                    break;
                }
            }
        } else {
            mStickerPackPager.setCurrentItem(PrefUtils.getIntPreference(getContext(), PREF_LAST_PAGE, 1));
        }

        // Each page change rebinds the tabs so the selected highlight follows the pager. Showing
        // page 0 calls pendingUpdate on the recent provider, and any other page calls
        // doPendingUpdate.
        mStickerPackPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                mStickerTabAdapter.notifyDataSetChanged();

                if (position == 0) {
                    mRecentSticker.pendingUpdate();
                } else {
                    mRecentSticker.doPendingUpdate();
                }
            }
        });
    }

    /**
     * With no saved order, the input list is returned unchanged. Otherwise the first pack is
     * removed from the passed list itself and pinned at index 0, and the rest follow the saved
     * semicolon-separated ids; packs not named there are dropped. Example: packs [A,B,C,D] with
     * saved "D;B;X" give [A,D,B], since X matches nothing and C is left out. A repeated id adds
     * its pack twice.
     */
    private List<Pack> sortStickers(List<Pack> list){
        List<Pack> sortedStickers;
        String lastSortedList = StickerConfig.getStringPref(getContext(), SortStickersActivity.SORT_LIST_STICKERS, "");
        if (!TextUtils.isEmpty(lastSortedList)) {
            // Keep the first pack at its position
            Pack favouriteItem;
            if (list.isEmpty()) {
                favouriteItem = null;
            } else {
                favouriteItem = list.remove(0);
            }

            sortedStickers = new ArrayList<>();
            List<String> sortedIds = Arrays.asList(lastSortedList.split(";"));
            for (String id : sortedIds) {
                for (Pack p : list) {
                    if (TextUtils.equals(id, p.id)) {
                        sortedStickers.add(p);
                        break;
                    }
                }
            }
            if (favouriteItem != null) {
                sortedStickers.add(0, favouriteItem);
            }
        } else {
            sortedStickers = list;
        }
        return sortedStickers;
    }

    /**
     * One page per pack, each a new three-column RecyclerView grid.
     */
    private class StickerPagerAdapter extends PagerAdapter {
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            final View view = LayoutInflater.from(getContext()).inflate(R.layout.pager_item_sticker_pack_main, container, false);

            final StickerAdapter adapter = new StickerAdapter();

            RecyclerView rvStickers = (RecyclerView) view;
            rvStickers.setLayoutManager(new GridLayoutManager(getContext(), 3));
            rvStickers.setAdapter(adapter);

            // A Pack is passed straight in as the grid's sticker list.
            adapter.setSticker(mStickers.get(position));

            container.addView(view);

            // Only page 0 listens to this adapter's notifications, which lets onRecentChanged()
            // refresh its grid. The observer is kept in the view's tag so destroyItem can
            // unregister it.
            if (position == 0) {
                DataSetObserver dso = new DataSetObserver() {
                    @Override
                    public void onChanged() {
                        adapter.notifyDataSetChanged();
                    }
                };
                registerDataSetObserver(dso);
                view.setTag(dso);
            }

            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            View v = (View)object;
            container.removeView(v);

            if (position == 0 && v.getTag() != null) {
                unregisterDataSetObserver((DataSetObserver)v.getTag());
            }
        }

        @Override
        public int getCount() {
            return mStickers.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // The page view itself is the key object returned by instantiateItem.
            return view == object;
        }
    }

    private class StickerAdapter extends RecyclerView.Adapter<StickerAdapter.StickerViewHolder> {
        /**
         * Shadows the outer pack list; here it holds the stickers of a single pack.
         */
        private List<Sticker> mStickers;

        public void setSticker(List<Sticker> stickers) {
            this.mStickers = stickers;
            notifyDataSetChanged();
        }

        @Override
        public int getItemCount() {
            return mStickers.size();
        }

        @Override
        public StickerViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new StickerViewHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_sticker_kb, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(StickerViewHolder stickerViewHolder, final int position) {
            StickerImageLoader.loadTo(getContext(), mStickers.get(position), stickerViewHolder.img);

            stickerViewHolder.itemView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Taps do nothing when the editor lacks sticker support. Otherwise the sticker
                    // is recorded as recent before export, and two counters are logged, one keyed
                    // by the sticker's template id.
                    if (mStickerSpec.supportStickers()) {
                        final Sticker sticker = mStickers.get(position);
                        mRecentSticker.add(sticker);

                        SingleProviderStickerView.this.onClick(
                            new ISticker(sticker.id, sticker.image.url)
                        );

                        CounterLogger.log(getContext(), "stick_strk");
                        CounterLogger.log(getContext(), "kb_stc_" + sticker.templateId);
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

    private class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabHolder> {

        @Override
        public TabHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            return new TabHolder(LayoutInflater.from(getContext()).inflate(R.layout.item_sticker_tab, viewGroup, false)) {};
        }

        @Override
        public void onBindViewHolder(TabHolder tabHolder, int i) {
            // Highlights the tab of the pager's current page; onPageSelected rebinds all tabs to
            // move the highlight.
            tabHolder.view.setSelected(i == mStickerPackPager.getCurrentItem());
            StickerImageLoader.loadToGlide(getContext(), mStickers.get(i).image, tabHolder.view);
        }

        @Override
        public int getItemCount() {
            return mStickers.size();
        }

        class TabHolder extends RecyclerView.ViewHolder implements OnClickListener {
            ImageView view;

            TabHolder(View itemView) {
                super(itemView);
                itemView.setOnClickListener(this);
                view = (ImageView) itemView;
            }

            @Override
            public void onClick(View v) {
                // Moving the pager fires its page listener, which then updates the tab highlight.
                mStickerPackPager.setCurrentItem(getAdapterPosition());
            }
        }
    }
}
