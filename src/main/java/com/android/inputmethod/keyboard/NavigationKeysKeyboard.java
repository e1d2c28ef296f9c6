/*
 * Builds a small keyboard that holds four arrow keys arranged as a cross. The Builder loads the
 * parent keyboard's more-keys template and id, and it sizes each square key from the parent's most
 * common key height. build() then creates the four key specs, computes each key's cell from its
 * code, and adds the resulting keys to the shared params. Those params become the keyboard. The
 * occupied area is a square three keys wide, which matches the diagonal split that
 * NavigationKeysDetector assumes.
 */
package com.android.inputmethod.keyboard;

import android.view.View;

import com.android.inputmethod.keyboard.internal.KeyboardBuilder;
import com.android.inputmethod.keyboard.internal.KeyboardIconsSet;
import com.android.inputmethod.keyboard.internal.KeyboardParams;
import com.android.inputmethod.keyboard.internal.MoreKeySpec;

public final class NavigationKeysKeyboard extends Keyboard {

    NavigationKeysKeyboard(MoreKeysKeyboardParams params) {
        super(params);
    }

    public static class Builder extends KeyboardBuilder<MoreKeysKeyboardParams> {

        private final int mKeyWidth;

        public Builder(View view, KeyboardView keyboardView) {
            super(view.getContext(), new MoreKeysKeyboardParams());

            Keyboard keyb = keyboardView.getKeyboard();
            load(keyb.mMoreKeysTemplate, keyb.mId);
            // Zero gaps let the nine grid cells abut exactly, so key offsets are plain multiples
            // of mKeyWidth.
            mParams.mVerticalGap = 0;
            mParams.mHorizontalGap = 0;
            // Keys are square, with a side equal to the parent's most common key height. For
            // example, a height of 120 gives keys 120 by 120 on a panel 360 by 360.
            mKeyWidth = keyb.mMostCommonKeyHeight;
            mParams.setParameters(mKeyWidth);
        }

        @Override
        public NavigationKeysKeyboard build() {
            MoreKeysKeyboardParams params = mParams;
            // One set of action flags is shared by all four keys.
            int actionFlags = Key.getNavigationKeyActionFlags();

            MoreKeySpec navigationKeys[] = new MoreKeySpec[]{
                    new MoreKeySpec(Keyboard.CODE_NAVIGATION_UP, null, "",
                            KeyboardIconsSet.getIconId("navigation_up")),
                    new MoreKeySpec(Keyboard.CODE_NAVIGATION_LEFT, null, "",
                            KeyboardIconsSet.getIconId("navigation_left")),
                    new MoreKeySpec(Keyboard.CODE_NAVIGATION_RIGHT, null, "",
                            KeyboardIconsSet.getIconId("navigation_right")),
                    new MoreKeySpec(Keyboard.CODE_NAVIGATION_DOWN, null, "",
                            KeyboardIconsSet.getIconId("navigation_down"))
            };

            // Lays the keys out as a cross inside a 3x3 grid.
            for (int i = 0; i < navigationKeys.length; i++) {
                MoreKeySpec key = navigationKeys[i];

                int y;
                int x;

                switch (key.mCode) {
                    case Keyboard.CODE_NAVIGATION_UP:
                        // Each cell origin is its column and row times mKeyWidth, so with a width
                        // of 120, up sits at (120, 0).
                        x = mKeyWidth * 1;
                        y = mKeyWidth * 0;
                        break;
                    case Keyboard.CODE_NAVIGATION_RIGHT:
                        x = mKeyWidth * 2;
                        y = mKeyWidth * 1;
                        break;
                    case Keyboard.CODE_NAVIGATION_LEFT:
                        x = mKeyWidth * 0;
                        y = mKeyWidth * 1;
                        break;
                    // Only CODE_NAVIGATION_DOWN reaches here, since the spec array holds just four codes.
                    default:
                        x = mKeyWidth * 1;
                        y = mKeyWidth * 2;
                        break;
                }

                // Width and height are both mKeyWidth, so each key fills exactly one grid cell.
                Key chart = new Key(params, key, x, y, mKeyWidth, mKeyWidth, 0, actionFlags);
                params.onAddKey(chart);
            }

            return new NavigationKeysKeyboard(params);
        }
    }

    static class MoreKeysKeyboardParams extends KeyboardParams {
        public MoreKeysKeyboardParams() {
        }

        public void setParameters(int keyWidth) {
            // Width and height are set equal, which keeps the panel square for the detector's
            // diagonal test, and it uses that width alone.
            mOccupiedHeight = mOccupiedWidth = 3 * keyWidth;
        }
    }
}
