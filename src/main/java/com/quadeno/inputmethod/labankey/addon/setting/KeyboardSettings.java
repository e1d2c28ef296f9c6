/*
 * Add-on panel that shows the keyboard settings view in place of the keyboard. inflate creates the
 * view and sizes it like a keyboard, onAttached gives it the action listener, and onDetached
 * releases it and then has it dispatch any action it was holding. inflate must run before the
 * other two, because both use the view it stores.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.addon.AddOnUtils;
import com.quadeno.inputmethod.labankey.addon.KeyboardAddOn;
import com.quadeno.inputmethod.labankey.base.R;

public class KeyboardSettings extends KeyboardAddOn {
    private KeyboardSettingViews mView;

    @Override
    public View inflate(LayoutInflater inflater, ViewGroup parent) {
        mView = (KeyboardSettingViews) inflater.inflate(R.layout.view_addon_settings, parent, false);

        AddOnUtils.layoutAsKeyboard(parent.getContext(), mView, false);
        return mView;
    }

    @Override
    public void onAttached(AddOnActionListener listener, EditorInfo editorInfo) {
        super.onAttached(listener, editorInfo);
        mView.setActionListener(listener);
    }

    @Override
    public void onDetached(AddOnActionListener listener) {
        mView.release();

        mView.dispatchPendingAction();
    }
}
