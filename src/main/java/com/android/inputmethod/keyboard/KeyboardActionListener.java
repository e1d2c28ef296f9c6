package com.android.inputmethod.keyboard;

import android.net.Uri;

import com.quadeno.inputmethod.labankey.InputPointers;

/**
 * Receives what the keyboard views make of touches: key presses and releases, key codes, text of
 * keys that output text, batch (gesture) input and custom requests of the keyboard's own keys.
 */
public interface KeyboardActionListener {

    /**
     * Called when the user presses a key, before {@link #onCodeInput}. For keys that repeat, this
     * is only called once.
     *
     * @param primaryCode the unicode of the key being pressed, or a negative key code.
     */
    public void onPressKey(int primaryCode);

    /**
     * Called when the user releases a key, after {@link #onCodeInput}. For keys that repeat, this
     * is only called once.
     *
     * @param primaryCode the code of the key that was released
     * @param withSliding true when the finger slid off the key before it was released.
     */
    public void onReleaseKey(int primaryCode, boolean withSliding);

    /**
     * Sends a key code to the listener.
     *
     * @param primaryCode this is the code of the key that was pressed
     * @param x x-coordinate of the touch in the keyboard, or -1 when it did not come from a touch
     * @param y y-coordinate of the touch in the keyboard, or -1 when it did not come from a touch
     */
    public void onCodeInput(int primaryCode, int x, int y);

    /**
     * Sends a sequence of characters to the listener, from a key that outputs text.
     */
    public void onTextInput(CharSequence text);

    /**
     * Called when the user starts a gesture (batch) input.
     */
    public void onStartBatchInput();

    /**
     * Sends the ongoing batch input points data.
     */
    public void onUpdateBatchInput(InputPointers batchPointers);

    /**
     * Sends the final batch input points data.
     */
    public void onEndBatchInput(InputPointers batchPointers);

    /**
     * Called when the user cancels the ongoing input, for example by dismissing a panel.
     */
    public void onCancelInput();

    /**
     * Sends a request the keyboard cannot handle itself (open the emoji palette, a panel, an
     * add-on, ...). Returns true when the request was handled.
     */
    public boolean onCustomRequest(int requestCode);

    public boolean onCustomRequest(int requestCode, Object extra);

    /**
     * Sends rich content (an image, a sticker) picked in a keyboard panel.
     */
    public void onDataInput(Uri uri, String mimeType, String description);

    /**
     * True for the listener of a demo keyboard (themes and settings previews), which must not
     * touch any editor.
     */
    public boolean isDemoKeyboardActionListener();

    /**
     * True when the listener can move the cursor through the G-spot navigation panel.
     */
    public boolean isSupportGspotNavigation();

    public static final KeyboardActionListener EMPTY_LISTENER = new Adapter();

    /**
     * Does nothing with the events; subclasses override what they handle.
     */
    public static class Adapter implements KeyboardActionListener {
        @Override
        public void onPressKey(int primaryCode) {}
        @Override
        public void onReleaseKey(int primaryCode, boolean withSliding) {}
        @Override
        public void onCodeInput(int primaryCode, int x, int y) {}
        @Override
        public void onTextInput(CharSequence text) {}
        @Override
        public void onStartBatchInput() {}
        @Override
        public void onUpdateBatchInput(InputPointers batchPointers) {}
        @Override
        public void onEndBatchInput(InputPointers batchPointers) {}
        @Override
        public void onCancelInput() {}
        @Override
        public boolean onCustomRequest(int requestCode) {
            return false;
        }
        @Override
        public boolean onCustomRequest(int requestCode, Object extra) {
            return false;
        }
        @Override
        public void onDataInput(Uri uri, String mimeType, String description) {}
        @Override
        public boolean isDemoKeyboardActionListener() {
            return false;
        }
        @Override
        public boolean isSupportGspotNavigation() {
            return false;
        }

        /**
         * Coordinates below 0 (-1 from code input that did not come from a touch) carry no
         * position.
         */
        public static boolean isInvalidCoordinate(final int coordinate) {
            return coordinate < 0;
        }
    }
}
