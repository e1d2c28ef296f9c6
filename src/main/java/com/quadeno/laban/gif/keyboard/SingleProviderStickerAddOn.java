/*
 * Wraps the single-provider sticker view as a keyboard add-on: inflate creates the view,
 * onAttached hands it the LatinIME listener and starts it with the current EditorInfo, and
 * onDetached stops it. inflate must run before onAttached, since mStickerView is only set there.
 */
package com.quadeno.laban.gif.keyboard;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.laban.gif.R;

public class SingleProviderStickerAddOn extends KeyboardAddOn {

    SingleProviderStickerView mStickerView;

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parentView) {
        mStickerView = (SingleProviderStickerView) inflater.inflate(R.layout.view_keyboard_sticker_single_pager, null);
        return mStickerView;
    }

    @Override
    public void onAttached(AddOnActionListener listener, EditorInfo editorInfo) {
        super.onAttached(listener, editorInfo);
        // The listener is cast to LatinIME for key actions and editor info, so any other listener
        // is rejected with an IllegalArgumentException before the casts.
        if (! (listener instanceof LatinIME)) {
            throw new IllegalArgumentException("Must attach to LatinIME");
        }

        mStickerView.setKeyboardActionListener((LatinIME)listener);
        mStickerView.start(((LatinIME)listener).getCurrentInputEditorInfo());
    }

    @Override
    public void onDetached(AddOnActionListener listener) {
        super.onDetached(listener);

        mStickerView.stop();
    }
}
