/*
 * Shows one category of the emoji palette as a scrolling grid of keys. The constructor reads the
 * key height, the pressed colour and the keyboard's key style once into the shared draw
 * parameters. setKeyboard then hands the adapter the category's keys, its emoticon flag and the
 * listener, and sets the column count. The adapter builds one key view per cell and, on each bind,
 * gives it its key, an optional image, and the text colour and size taken from those parameters,
 * so a colour change reaches only keys bound after it.
 */
package com.android.inputmethod.keyboard.internal;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.ViewGroup;

import com.android.inputmethod.keyboard.internal.EmojiKeyView.EmojiKey;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.emoji.EmojiCategory;
import com.quadeno.labankey.emoji.EmojiDrawableMapping;

import java.util.Collections;
import java.util.List;

/**
 * One page of the emoji palette: the keys of one category in a grid, each an {@link EmojiKeyView}.
 */
public class EmojiKeyboardRecyclerView extends RecyclerView {
    /** Receives the touches on the keys of a page. */
    public interface OnKeyClickListener {
        /**
         * Called when a key is released, whether or not it was long-pressed, as long as the key
         * view has a key set.
         */
        void onKeyClick(EmojiKeyView key);

        void onKeyLongClick(EmojiKeyView key, int pointerId);

        /** The release of a long-pressed key. */
        void onEmojiKeyUp(EmojiKeyView key, int pointerId);
    }

    /**
     * Column counts for emoji pages and emoticon pages; setKeyboard picks one for each category.
     */
    private static final int EMOJI_COLUMNS = 8;
    private static final int EMOTICON_COLUMNS = 3;
    /** Text sizes as ratios of the key height. */
    private static final float EMOJI_TEXT_RATIO = 0.6f;
    private static final float EMOTICON_TEXT_RATIO = 0.32f;

    private final KeyDrawParams mKeyDrawParams = new KeyDrawParams();
    private final int mKeyHeight;
    private final int mPressedColor;
    private final GridLayoutManager mLayoutManager;
    private final EmojiKeysAdapter mAdapter = new EmojiKeysAdapter();

    public EmojiKeyboardRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        final Resources res = context.getResources();
        mKeyHeight = res.getDimensionPixelSize(R.dimen.emoji_key_height);
        mPressedColor = res.getColor(R.color.emoji_key_pressed_background_color);
        final TypedArray keyAttr = context.obtainStyledAttributes(attrs, R.styleable.Keyboard_Key,
                R.attr.keyboardViewStyle, R.style.KeyboardView);
        // Sizes given as ratios are worked out against the emoji key height; the typed array is
        // recycled right after KeyVisualAttributes has read it, so nothing may use it past this
        // point.
        mKeyDrawParams.updateParams(mKeyHeight, KeyVisualAttributes.newInstance(keyAttr));
        keyAttr.recycle();

        // Starts at the emoji column count; setKeyboard resets the span count for every category
        // it shows.
        mLayoutManager = new GridLayoutManager(context, EMOJI_COLUMNS);
        setLayoutManager(mLayoutManager);
        setAdapter(mAdapter);
    }

    /**
     * Shows the keys of the category; the recents page shows the category's live recents list.
     */
    public void setKeyboard(final EmojiCategory emojiCategory, final int categoryId,
            final OnKeyClickListener listener) {
        final List<EmojiKey> keys = emojiCategory.loadEmoji(getContext(), categoryId);
        mAdapter.mEmoticons = EmojiCategory.isEmoticon(categoryId);
        // A null list from the category becomes empty, so getItemCount returns 0 and the page
        // shows no keys.
        mAdapter.mKeys = keys != null ? keys : Collections.<EmojiKey>emptyList();
        mAdapter.mListener = listener;
        // Emoticon pages use 3 columns and emoji pages use 8, so an emoticon key is much wider.
        mLayoutManager.setSpanCount(mAdapter.mEmoticons ? EMOTICON_COLUMNS : EMOJI_COLUMNS);
        // Rebinds every visible key, which also applies the text size of the new mode.
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Takes the theme's key text colour; applies to the keys bound afterwards.
     */
    public void applyExternalTheme(final ExternalKeyboardTheme theme) {
        // The current colour is passed as the fallback, for a theme that does not define this
        // colour.
        mKeyDrawParams.mTextColor = theme.getColor("keyTextColor", mKeyDrawParams.mTextColor);
        mKeyDrawParams.mPreviewTextColor = theme.getColor("keyPreviewTextColor",
                mKeyDrawParams.mPreviewTextColor);
    }

    public KeyDrawParams getKeyDrawParams() {
        return mKeyDrawParams;
    }

    private static final class KeyHolder extends ViewHolder {
        final EmojiKeyView mKeyView;

        KeyHolder(final EmojiKeyView keyView) {
            super(keyView);
            mKeyView = keyView;
        }
    }

    private final class EmojiKeysAdapter extends Adapter<KeyHolder> {
        List<EmojiKey> mKeys = Collections.emptyList();
        boolean mEmoticons;
        OnKeyClickListener mListener;

        @Override
        public KeyHolder onCreateViewHolder(final ViewGroup parent, final int viewType) {
            final EmojiKeyView keyView = new EmojiKeyView(parent.getContext());
            // Takes the full width of its grid cell, so the span count decides the key width; the
            // height is the fixed key height.
            keyView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, mKeyHeight));
            final StateListDrawable background = new StateListDrawable();
            // Only the pressed state has a drawable, so an unpressed key shows no background.
            background.addState(new int[] { android.R.attr.state_pressed },
                    new ColorDrawable(mPressedColor));
            keyView.setBackgroundDrawable(background);
            return new KeyHolder(keyView);
        }

        @Override
        public void onBindViewHolder(final KeyHolder holder, final int position) {
            final EmojiKey key = mKeys.get(position);
            Drawable image = null;
            // Emoji are drawn from images where the system has no colour emoji font.
            if (!key.isEmoticon && LabanKeyUtils.isUseDrawableToDisplayEmoji()
                    && EmojiDrawableMapping.getInstance() != null) {
                final int id = EmojiDrawableMapping.getInstance().getEmojiDrawableId(key.label);
                // A value of -1 means the mapping has no image for this label, and the key then
                // draws its label as text.
                if (id != -1) {
                    image = getResources().getDrawable(id);
                }
            }
            holder.mKeyView.setEmoji(key, image, mListener);
            // For example, a 100 px key gets 60 px emoji text or 32 px emoticon text.
            holder.mKeyView.setTextAttributes(mKeyDrawParams.mTextColor,
                    mKeyHeight * (mEmoticons ? EMOTICON_TEXT_RATIO : EMOJI_TEXT_RATIO));
        }

        @Override
        public int getItemCount() {
            return mKeys.size();
        }
    }
}
