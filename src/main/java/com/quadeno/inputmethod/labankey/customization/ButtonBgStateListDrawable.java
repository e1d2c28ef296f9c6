package com.quadeno.inputmethod.labankey.customization;

import android.graphics.Rect;
import android.graphics.drawable.StateListDrawable;

/**
 * A key background whose states all report the same padding, the inset every state's drawable is
 * built with, so key contents are placed alike whatever the state.
 */
public class ButtonBgStateListDrawable extends StateListDrawable {
    private int mPadding;

    public void setPadding(int padding) {
        mPadding = padding;
    }

    @Override
    public boolean getPadding(Rect padding) {
        padding.set(mPadding, mPadding, mPadding, mPadding);
        return mPadding != 0;
    }
}
