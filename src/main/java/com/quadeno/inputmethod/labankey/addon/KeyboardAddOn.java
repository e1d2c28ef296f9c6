package com.quadeno.inputmethod.labankey.addon;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

public abstract class KeyboardAddOn {

    protected AddOnActionListener mListener;

    private boolean mAttached = false;

    /**
     * Call when this {@link KeyboardAddOn} is attached to the IME
     */
    public void onAttached(AddOnActionListener listener, EditorInfo attribute) {
        // Replaced on every attach, so a re-attached add-on reports to the newest listener.
        mListener = listener;
        mAttached = true;
    }

    /**
     * Call when this {@link KeyboardAddOn} is detached from the IME
     */
    public void onDetached(AddOnActionListener listener) {
        // Only the flag is cleared. mListener still refers to the last listener, and the argument
        // is not used.
        mAttached = false;
    }

    /**
     * Create and adjust layout for this {@link KeyboardAddOn}
     *
     * @param layoutInflater {@link LayoutInflater} for you to inflate the View
     * @param inputView      {@link ViewGroup} for you to inflate the View
     * @return Inflated View
     */
    public abstract View inflate(LayoutInflater layoutInflater, ViewGroup inputView);
}
