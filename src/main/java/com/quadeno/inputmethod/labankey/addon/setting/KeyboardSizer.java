/*
 * Add-on panel for resizing the keyboard. inflate builds the layout, keeps its resize view and
 * makes this class the back button's click listener. onAttached passes the action listener to that
 * view, and onDetached releases it. A back press asks the listener to replace this panel with a
 * new settings panel. inflate must run first, because later calls use the stored view.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;

public class KeyboardSizer extends KeyboardAddOn implements View.OnClickListener {
    private KeyboardResizeView mView;

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        View keyboardView = inflater.inflate(R.layout.view_addon_keyboard_size, parent, false);

        View btn = keyboardView.findViewById(R.id.btn_back);
        // Only the back button is registered with this listener, so every click reaching onClick
        // is a back press.
        btn.setOnClickListener(this);

        mView = (KeyboardResizeView) keyboardView.findViewById(R.id.resizer);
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
        mListener.switchTo(new KeyboardSettings());
    }
}
