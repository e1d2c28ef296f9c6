/*
 * Shows a sticker panel inside the keyboard: a pager whose page 0 is the emoji palette and whose
 * further pages are one sticker palette per provider, with a horizontal tab strip that mirrors the
 * pager. start queries the providers and builds both adapters, then resume parses the editor's
 * EditorInfo into StickerSpec. A tapped sticker is exported to a short-lived URI and sent to the
 * editor through the keyboard action listener. Page and tab position p map to provider p - 1
 * throughout.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.Context;
import android.net.Uri;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.sticker.provider.ISticker;
import com.quadeno.laban.sticker.provider.StickerExporter;
import com.quadeno.laban.sticker.provider.StickerProviderInfo;
import com.quadeno.labankey.emoji.ui.EmojiPalettesView;
import com.quadeno.labankey.emoji.ui.EmojiViewInterface;

import java.util.ArrayList;
import java.util.List;

public class MultiProviderStickerView extends LinearLayout implements
        EmojiViewInterface,
        View.OnClickListener,
        OnStickerClick {

    /**
     * Providers found by bindService; entry i is shown on pager page and tab i + 1.
     */
    private List<StickerProviderInfo> mAddons = new ArrayList<>();
    /**
     * Parsed from the editor's EditorInfo; decides the MIME type sent and whether the
     * not-supported notice shows.
     */
    private StickerSpec mStickerSpec = new StickerSpec();
    private StickerTabAdapter mStickerTabAdapter;
    private KeyboardActionListener mKeyboardActionListener;
    private ViewPager mStickerPackPager;
    private RecyclerView mStickerTabs;
    /**
     * Background taken from the view's style, applied to both buttons and the tab strip.
     */
    private final int mCategoryIndicatorBackgroundResId;

    public MultiProviderStickerView(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.emojiPalettesViewStyle);
    }

    public MultiProviderStickerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mCategoryIndicatorBackgroundResId = StickerViewUtils.getButtonBgId(context, attrs, defStyle);
    }

    /**
     * Forces an exact size from the keyboard size, adding vertical padding to the height, so the
     * panel matches the keyboard whatever the parent asks.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] size = StickerViewUtils.getKeyboardSize(getContext());
        super.onMeasure(
                MeasureSpec.makeMeasureSpec(size[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(size[1] + getPaddingTop() + getPaddingBottom(), MeasureSpec.EXACTLY));
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Setup pager view
        mStickerPackPager = (ViewPager) findViewById(R.id.pager_sticker_pack);
        mStickerTabs = (RecyclerView) findViewById(R.id.recycler_sticker_tabs);
        mStickerTabs.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));

        mStickerPackPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            // Rebinding the tabs moves the selected state to the new page; search is hidden on the
            // emoji page.
            @Override
            public void onPageSelected(int position) {
                mStickerTabAdapter.notifyDataSetChanged();
                findViewById(R.id.btn_search_sticker).setVisibility(position == 0 ? GONE : VISIBLE);
            }
        });
        findViewById(R.id.btn_open_keyboard).setOnClickListener(this);
        findViewById(R.id.btn_search_sticker).setOnClickListener(this);

        findViewById(R.id.btn_open_keyboard).setBackgroundResource(mCategoryIndicatorBackgroundResId);
        findViewById(R.id.btn_search_sticker).setBackgroundResource(mCategoryIndicatorBackgroundResId);
        mStickerTabs.setBackgroundResource(mCategoryIndicatorBackgroundResId);
    }

    /**
     * Clearing the adapter first lets the pager destroy its old pages, which unbind their
     * providers from the old mAddons before the list is replaced.
     */
    private void bindService() {
        mStickerPackPager.setAdapter(null);
        mAddons = StickerProviderInfo.queryProvider(getContext());

        mStickerPackPager.setAdapter(new AddOnPagerAdapter());
        mStickerTabs.setAdapter(mStickerTabAdapter = new StickerTabAdapter());
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_open_keyboard) {
            // The alpha/symbol key leaves the sticker view for the letters keyboard
            int code = Keyboard.CODE_SWITCH_ALPHA_SYMBOL;
            // Sends the full press, input and release sequence, as a real key tap would.
            mKeyboardActionListener.onPressKey(code);
            mKeyboardActionListener.onCodeInput(code, -1, -1);

            if (mKeyboardActionListener instanceof LatinIME) {
                ((LatinIME) mKeyboardActionListener).feedbackPickedEmoji(code);
            }

            mKeyboardActionListener.onReleaseKey(code, false);
        }

        if (v.getId() == R.id.btn_search_sticker) {
            // Example: pager page 2 maps to mAddons.get(1) after the decrement below.
            int position = mStickerPackPager.getCurrentItem();
            if (position != 0) {
                // page 0 is the emoji palette, which has no search
                position--;
                // Switches back to the letters keyboard first, then opens the search add-on for
                // the current provider.
                mKeyboardActionListener.onPressKey(Keyboard.CODE_SWITCH_ALPHA_SYMBOL);
                mKeyboardActionListener.onCodeInput(Keyboard.CODE_SWITCH_ALPHA_SYMBOL, -1, -1);
                mKeyboardActionListener.onReleaseKey(Keyboard.CODE_SWITCH_ALPHA_SYMBOL, false);
                mKeyboardActionListener.onCustomRequest(LatinIME.CODE_OPEN_ADDON,
                        new StickerSearchAddon(getContext(), mAddons.get(position)));
            }
        }
    }

    @Override
    public void onClick(ISticker sticker) {
        if (mKeyboardActionListener != null) {
            StickerExporter.GetUriCallback callback = new StickerExporter.GetUriCallbackImpl() {
                @Override
                public void onGet(Uri uri) {
                    mKeyboardActionListener.onDataInput(uri,
                            mStickerSpec.supportPNG() ? "image/png" : "image/gif",
                            "Sticker");
                }

                @Override
                public void onFailed(Exception e) {
                    Toast.makeText(getContext(), R.string.err_send_sticker, Toast.LENGTH_LONG).show();
                }
            };

            StickerExporter.getShortTimeUri(getContext(), sticker, callback);
        }
    }

    @Override
    public void setKeyboardActionListener(KeyboardActionListener listener) {
        mKeyboardActionListener = listener;
    }

    @Override
    public void start(EditorInfo editorInfo) {
        bindService();
        resume(editorInfo);
    }

    @Override
    public void resume(EditorInfo editorInfo) {
        mStickerSpec.parse(editorInfo);
    }

    @Override
    public void stop() {

    }

    @Override
    public void rebuild(Context context) {

    }

    @Override
    public void applyExternalTheme(ExternalKeyboardTheme theme) {

    }

    private class AddOnPagerAdapter extends PagerAdapter {

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            ViewGroup view;
            // Page 0 is always the emoji palette; every other page binds provider position - 1.
            if (position == 0) {
                view = (EmojiPalettesView) LayoutInflater.from(getContext())
                        .inflate(
                                R.layout.view_keyboard_emoji_palettes_in_stickers,
                                container,
                                false);
                ((EmojiPalettesView) view).setKeyboardActionListener(mKeyboardActionListener);
                ((EmojiPalettesView) view).setForceKeyboardSize(false);
                container.addView(view);
                return view;
            } else {
                view = (StickerPaletteView) LayoutInflater.from(getContext())
                        .inflate(R.layout.pager_item_stickers, container, false);
                container.addView(view);
                ((StickerPaletteView) view).bind(mAddons.get(position - 1));
                ((StickerPaletteView) view).setOnStickerClick(MultiProviderStickerView.this);
                // The notice reflects StickerSpec at the moment the page is built.
                view.findViewById(R.id.text_msg_not_supported).setVisibility(mStickerSpec.supportStickers() ? GONE : VISIBLE);
                return view;
            }
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
            if (position == 0) {
                return;
            }
            mAddons.get(position - 1).unBind(getContext());
        }

        @Override
        public int getCount() {
            // One extra page for the emoji palette.
            return mAddons.size() + 1;
        }
    }

    private class StickerTabAdapter extends RecyclerView.Adapter<StickerTabAdapter.TabHolder> {

        /**
         * Tab positions equal pager positions, so a tap selects the page at the same index.
         */
        class TabHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            ImageView view;

            TabHolder(View itemView) {
                super(itemView);

                itemView.setOnClickListener(this);
                view = (ImageView) itemView;
            }

            @Override
            public void onClick(View v) {
                mStickerPackPager.setCurrentItem(getAdapterPosition());
            }
        }

        @Override
        public StickerTabAdapter.TabHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new StickerTabAdapter.TabHolder(
                    LayoutInflater.from(getContext()).inflate(R.layout.item_sticker_tab, parent, false)) {
            };
        }

        @Override
        public void onBindViewHolder(StickerTabAdapter.TabHolder holder, int position) {
            // Tab 0 shows a fixed emoji icon; other tabs show their provider's icon.
            if (position == 0) {
                holder.view.setImageResource(R.drawable.emoji_u1f3aa);
            } else {
                holder.view.setImageDrawable(mAddons.get(position - 1).icon);
            }
            // Only the tab matching the current pager page is marked selected.
            holder.view.setSelected(position == mStickerPackPager.getCurrentItem());
        }

        @Override
        public int getItemCount() {
            // Matches the pager count so tabs and pages stay aligned.
            return mAddons.size() + 1;
        }
    }
}
