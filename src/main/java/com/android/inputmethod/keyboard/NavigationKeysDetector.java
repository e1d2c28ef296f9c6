/*
 * Chooses a navigation arrow key from the touch position alone, so every point on the square panel
 * maps to an arrow code, whatever the key bounds are.
 */
package com.android.inputmethod.keyboard;

public final class NavigationKeysDetector extends KeyDetector {

    Keyboard navigation;

    /**
     * correctionX is ignored, and the base detector always receives 0.
     */
    public NavigationKeysDetector(float correctionX) {
        super(0.0f);
    }

    @Override
    public boolean alwaysAllowsSlidingInput() {
        return true;
    }

    // Splits the square panel along its diagonals: -16 up, -17 down, -14 left, -15 right.
    @Override
    public Key detectHitKey(int touchX, int touchY) {
        // This field is refreshed on each call because getKey reads it. For example, with width
        // 300, the touch (150, 20) gives 150 > 20 and 150 > 20, so the result is up. Points that
        // lie exactly on either diagonal fall through to right.
        navigation = getKeyboard();
        int width = navigation.mOccupiedWidth;
        return touchX > touchY && -touchX + width > touchY ? getKey(Keyboard.CODE_NAVIGATION_UP)
                : (touchX < touchY && -touchX + width < touchY ? getKey(Keyboard.CODE_NAVIGATION_DOWN)
                : (touchX < touchY && -touchX + width > touchY ? getKey(Keyboard.CODE_NAVIGATION_LEFT)
                : getKey(Keyboard.CODE_NAVIGATION_RIGHT)));
    }

    /**
     * Does a linear scan and returns the first key with the given code, or null if no key matches.
     */
    private Key getKey(int code) {
        Key[] keys = navigation.getKeys();
        Key key, found = null;
        for (int i = 0, len = keys.length; i < len; i++) {
            key = keys[i];
            if (key.mCode == code) {
                found = key;
                break;
            }
        }
        return found;
    }
}
