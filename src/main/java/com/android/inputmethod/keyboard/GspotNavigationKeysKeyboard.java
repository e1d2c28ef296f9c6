/*
 * A keyboard that covers the whole parent keyboard view, built from the parent's more-keys
 * template with no gaps between keys. The Builder reads the parent view's keyboard and its current
 * size when it is constructed, so the parent must already hold a keyboard and be laid out. build()
 * then wraps the prepared params in a new instance.
 */
package com.android.inputmethod.keyboard;

import android.view.View;

import com.android.inputmethod.keyboard.internal.KeyboardBuilder;
import com.android.inputmethod.keyboard.internal.KeyboardParams;

public class GspotNavigationKeysKeyboard extends Keyboard {
    public GspotNavigationKeysKeyboard(KeyboardParams params) {
        super(params);
    }

    protected GspotNavigationKeysKeyboard(Keyboard kbd) {
        super(kbd);
    }

    public static class Builder extends KeyboardBuilder<MoreKeysKeyboardParams> {

        private final int mWidth;
        private final int mHeight;

        public Builder(View parentView, KeyboardView parentKeyboardView) {
            super(parentView.getContext(), new MoreKeysKeyboardParams());
            final Keyboard parentKeyboard = parentKeyboardView.getKeyboard();

            // The gap and size settings come after load, so they are applied on top of the
            // parameters loaded from the template.
            load(parentKeyboard.mMoreKeysTemplate, parentKeyboard.mId);

            // No gaps between keys.
            mParams.mVerticalGap = 0;
            mParams.mHorizontalGap = 0;

            // The size is taken from the parent keyboard view as it is now; View.getWidth and
            // getHeight are 0 before layout.
            mWidth = parentKeyboardView.getWidth();
            mHeight = parentKeyboardView.getHeight();

            mParams.setParameters(mWidth, mHeight);
        }

        /**
         * {@inheritDoc} <p/> Overridden to return GspotNavigationKeysKeyboard
         */
        @Override
        public GspotNavigationKeysKeyboard build() {
            return new GspotNavigationKeysKeyboard(mParams);
        }
    }

    static class MoreKeysKeyboardParams extends KeyboardParams {

        public MoreKeysKeyboardParams() {
        }

        /**
         * This only records the occupied size; key placement is left to the loaded template.
         */
        public void setParameters(int width, int height) {
            mOccupiedWidth = width;
            mOccupiedHeight = height;
        }
    }
}
