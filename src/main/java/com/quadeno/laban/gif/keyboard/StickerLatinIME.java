/*
 * Extends the base input method with sticker and text-transformer controls on the main keyboard.
 * Each onStartInputView re-reads remote settings, sets the sticker search button's state and the
 * promotion icon on the emoji button, binds the transformer button, and checks for an app update.
 * Custom request codes open the single-provider sticker add-on or the sticker search add-on. The
 * attach and detach hooks hide and restore toolbar buttons around those add-ons. The transformer
 * button shows only while the remote flag is on, no add-on is attached and the suggestion strip is
 * empty.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.ImageView;

import com.quadeno.inputmethod.drawable.BadgedDrawable;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.SuggestedWords;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.laban.gif.MainActivity;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.RemoteSettings;
import com.quadeno.labankey.emoji.ui.EmojiViewInterface;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.laban.gif.event.AppUpdateEvent;
import com.quadeno.laban.gif.event.EventDB;
import com.quadeno.laban.gif.event.StickerPromoteEvent;
import com.quadeno.laban.gif.keyboard.addon.transformer.KeyboardTextTransformer;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.StickerImageLoader;
import com.quadeno.laban.gif.view.ColorFilterAwareImageView;
import com.quadeno.laban.sticker.provider.StickerProviderService;

public class StickerLatinIME extends LatinIME implements RemoteSettings.OnRemoteSettingChanged {
    private StickerSpec mSpec;
    private ImageView mOpenTransformerBtn;

    /**
     * Cached remote flag: onChanged() updates it, and setSuggestionStrip and onAddOnDetached read
     * it.
     */
    private boolean mShouldShowTieqViet;

    @Override
    public void onStartInputView(EditorInfo editorInfo, boolean restarting) {
        super.onStartInputView(editorInfo, restarting);

        // Registers this as the change listener, so onChanged() may update the flag. The button
        // itself changes only on the next suggestion strip or add-on detach.
        RemoteSettings.getInstance(this).checkRemoteSettings(this, this);

        setupSticker(editorInfo);
        setupTextTransformer();

        AppUpdateEvent.checkUpdate(this, new AppUpdateEvent.OnUpdatedCallback() {
            @Override
            public void onUpdated(AppUpdateEvent update) {
                update.showUpdateDialog(StickerLatinIME.this);
            }
        });
    }

    @Override
    public EmojiViewInterface onCreateEmojiView(Context context) {
        // Inflated without a parent; the cast requires the layout's root to be a
        // MultiProviderStickerView.
        return (MultiProviderStickerView) LayoutInflater.from(context).inflate(R.layout.view_keyboard_stickers_multi_provider, null);
    }

    @Override
    public void onChanged(RemoteSettings settings) {
        mShouldShowTieqViet = RemoteSettings.getInstance(this).shouldShowTieqViet();
    }

    @Override
    public boolean onCustomRequest(int code) {
        boolean handled = true;
        // Opening the sticker add-on also uses up an active promotion. The promotion is marked
        // viewed on the main keyboard, its badge is removed from the open-sticker button, and the
        // event is marked clicked and read.
        if (code == -18) {
            CounterLogger.log(this, "op_stc");
            switchTo(new SingleProviderStickerAddOn());

            StickerPromoteEvent event = StickerPromoteEvent.getCurrent(this);
            if (event != null && event.shouldShow()) {
                event.viewedOnMainKeyboard(this);
                BadgedDrawable.unbadgeImageView((ImageView) mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_emoji));

                EventDB.getInstance(this).setEventClicked(event.id);
                EventDB.getInstance(this).markEventAsRead(event.id);
            }
        } else {
            // Any other code goes to LatinIME, and its result is returned.
            handled = super.onCustomRequest(code);
        }
        return handled;
    }

    @Override
    public boolean onCustomRequest(int requestCode, Object param) {
        boolean handled = true;
        if (requestCode == CODE_SEARCH_STICKER) {
            // Goes through this method again with CODE_OPEN_ADDON, which falls to super. This is the same
            // request the search button in SingleProviderStickerView sends.
            onCustomRequest(CODE_OPEN_ADDON,
                new StickerSearchAddon(
                    this,
                    StickerProviderService.getProviderInfo(this)
                )
            );
        } else {
            handled = super.onCustomRequest(requestCode, param);
        }

        return handled;
    }

    @Override
    protected void onAddOnAttached(KeyboardAddOn addOn) {
        super.onAddOnAttached(addOn);
        // Search hides the emoji, search and transformer buttons, while the transformer add-on
        // hides only the transformer button.
        if (addOn instanceof StickerSearchAddon) {
            mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_emoji).setVisibility(View.GONE);
            mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_search).setVisibility(View.GONE);

            mOpenTransformerBtn.setVisibility(View.GONE);
        } else if (addOn instanceof KeyboardTextTransformer) {
            mOpenTransformerBtn.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onAddOnDetached(KeyboardAddOn addOn) {
        super.onAddOnDetached(addOn);
        // Restores what onAddOnAttached hid, but the transformer button comes back only while the
        // remote flag allows it.
        if (addOn instanceof StickerSearchAddon) {
            mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_emoji).setVisibility(View.VISIBLE);
            mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_search).setVisibility(View.VISIBLE);

            if (mShouldShowTieqViet) {
                mOpenTransformerBtn.setVisibility(View.VISIBLE);
            }
        } else if (addOn instanceof KeyboardTextTransformer) {
            if (mShouldShowTieqViet) {
                mOpenTransformerBtn.setVisibility(View.VISIBLE);
            }
        }
    }

    @Override
    protected void setSuggestionStrip(SuggestedWords words, SuggestedWords emojiSuggestions, boolean showTypingSuggestions) {
        super.setSuggestionStrip(words, emojiSuggestions, showTypingSuggestions);
        // The null check covers calls made before setupTextTransformer has found the button. For
        // example, typing a word that brings up suggestions hides the button, and an empty strip
        // with no add-on shows it again when the flag is on.
        if (mOpenTransformerBtn != null) {
            mOpenTransformerBtn.setVisibility(mShouldShowTieqViet && mAttachedAddOn == null && words.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }

    private void setupSticker(EditorInfo editorInfo) {
        mSpec = new StickerSpec().parse(editorInfo);

        final View btnSearchSticker = mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_search);

        // Search works only when the editor accepts stickers and sticker setup is done; otherwise
        // the button is dimmed to 25% and disabled.
        if (mSpec.supportStickers() && MainActivity.isStickerSetup(this)) {
            btnSearchSticker.setAlpha(1f);
            btnSearchSticker.setEnabled(true);
        } else {
            btnSearchSticker.setAlpha(0.25f);
            btnSearchSticker.setEnabled(false);
        }

        StickerPromoteEvent.tryFetchData(this);
        final View inputViewMain = mKeyboardSwitcher.getCurrentInputView();
        final StickerPromoteEvent promote = StickerPromoteEvent.getCurrent(this);
        final ColorFilterAwareImageView openSticker = (ColorFilterAwareImageView) inputViewMain
            .findViewById(R.id.btn_open_emoji);
        // With an active promotion that has an icon URL, the emoji button loads that icon. After a
        // successful load, a failed load, or when there is no URL, a badge is added if the
        // promotion is meant for the keyboard and not yet viewed there. Without a promotion, the
        // button is reset to the default sticker icon.
        if (promote != null && promote.shouldShow()) {
            if (!TextUtils.isEmpty(promote.keyboardIconImageUrl)) {
                StickerImageLoader.loadToGlide(StickerLatinIME.this, new Image.UrlImage
                    (promote.keyboardIconImageUrl), openSticker, new com.squareup.picasso.Callback.EmptyCallback() {

                    @Override
                    public void onSuccess() {
                        openSticker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                        openSticker.clearFilter(true);

                        if (promote.shownOnKeyboard && !promote.isViewedOnMainKeyboard(StickerLatinIME.this)) {
                            BadgedDrawable.badgeImageView(StickerLatinIME.this, openSticker, 0);
                        }
                    }

                    @Override
                    public void onError() {
                        openSticker.setScaleType(ImageView.ScaleType.CENTER_INSIDE);

                        if (promote.shownOnKeyboard && !promote.isViewedOnMainKeyboard(StickerLatinIME.this)) {
                            BadgedDrawable.badgeImageView(StickerLatinIME.this, openSticker, 0);
                        }
                    }
                });
            } else {
                openSticker.setScaleType(ImageView.ScaleType.CENTER);
                if (promote.shownOnKeyboard && !promote.isViewedOnMainKeyboard(StickerLatinIME.this)) {
                    BadgedDrawable.badgeImageView(StickerLatinIME.this, openSticker, 0);
                }
            }
        } else {
            openSticker.clearFilter(false);
            openSticker.setScaleType(ImageView.ScaleType.CENTER);
            openSticker.setImageResource(R.drawable.ic_sticker);
        }
    }

    private void setupTextTransformer() {
        // Looked up again on every input start, so the field follows the current input view.
        mOpenTransformerBtn = (ImageView) mKeyboardSwitcher.getCurrentInputView().findViewById(R.id.btn_open_transformer);
        mOpenTransformerBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CounterLogger.log(StickerLatinIME.this, "op_tieq_viet");
                // Opening the transformer add-on makes onAddOnAttached hide this button.
                switchTo(new KeyboardTextTransformer());
            }
        });

        // Initial visibility comes straight from the remote flag; later changes go through
        // setSuggestionStrip and the add-on hooks.
        mShouldShowTieqViet = RemoteSettings.getInstance(this).shouldShowTieqViet();
        if (mShouldShowTieqViet) {
            mOpenTransformerBtn.setVisibility(View.VISIBLE);
        } else {
            mOpenTransformerBtn.setVisibility(View.GONE);
        }
    }
}
