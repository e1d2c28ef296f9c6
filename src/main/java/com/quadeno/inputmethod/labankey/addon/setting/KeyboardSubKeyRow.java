/*
 * Add-on panel for the extra number row setting. inflate builds the layout and registers this
 * class as click listener for both the back and emoji-settings buttons. It also keeps the row
 * view, which gets the action listener in onAttached and is released in onDetached. onClick tells
 * the buttons apart by view id: back switches to a new settings panel, and the emoji button sends
 * a custom request code to the listener instead of switching panels.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;

public class KeyboardSubKeyRow extends KeyboardAddOn implements View.OnClickListener {
    private KeyboardSubKeyRowView mView;

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        View keyboardView = inflater.inflate(R.layout.view_addon_keyboard_extra_row, parent, false);

        View btn = keyboardView.findViewById(R.id.btn_back);
        btn.setOnClickListener(this);

        // btn is reused for the second button; both buttons share this object as their click
        // listener.
        btn = keyboardView.findViewById(R.id.btn_emoji_setting);
        btn.setOnClickListener(this);

        mView = (KeyboardSubKeyRowView) keyboardView.findViewById(R.id.extra_row);
        return keyboardView;
    }

    @Override
    public void onAttached(AddOnActionListener listener, EditorInfo editorInfo) {
        super.onAttached(listener, editorInfo);
        mView.setActionListener(listener);
    }

    @Override
    public void onDetached(AddOnActionListener listener) {
        mView.release();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_back) {
            mListener.switchTo(new KeyboardSettings());
        } else if (id == R.id.btn_emoji_setting) {
            mListener.onCustomRequest(LatinIME.CODE_OPEN_EMOJI_ROW_SETTING);
        }
    }
}
