/*
 * Feeds key presses, inputs and releases to a KeyboardState and checks which keyboard it asks its
 * SwitchActions to show. A recording Switcher keeps only the latest layout request. Its
 * mInDoubleTap flag stands in for the double-tap timer, and its mAutoCaps value is fed back
 * whenever the state asks for a shift update. The Switcher and the state refer to each other, so
 * the reference is set before the first load. The load is given "'" as the characters that switch
 * back from symbols.
 */
package com.android.inputmethod.keyboard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.TextUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyboardStateTest {
    private static final String ALPHABET = "alphabet";
    private static final String MANUAL_SHIFTED = "manualShifted";
    private static final String AUTOMATIC_SHIFTED = "automaticShifted";
    private static final String SHIFT_LOCKED = "shiftLocked";
    private static final String SYMBOLS = "symbols";
    private static final String SYMBOLS_SHIFTED = "symbolsShifted";
    private static final String EMOJI = "emoji";

    /** Records the keyboard the state shows; double taps are in time while mInDoubleTap. */
    private static final class Switcher implements KeyboardState.SwitchActions {
        String mLayout;
        boolean mInDoubleTap;
        int mAutoCaps;
        KeyboardState mState;

        @Override public void setKeyboard() { }
        @Override public void setAlphabetKeyboard() { mLayout = ALPHABET; }
        @Override public void setAlphabetManualShiftedKeyboard() { mLayout = MANUAL_SHIFTED; }
        @Override public void setAlphabetAutomaticShiftedKeyboard() { mLayout = AUTOMATIC_SHIFTED; }
        @Override public void setAlphabetShiftLockedKeyboard() { mLayout = SHIFT_LOCKED; }
        @Override public void setAlphabetShiftLockShiftedKeyboard() { mLayout = SHIFT_LOCKED; }
        @Override public void setSymbolsKeyboard() { mLayout = SYMBOLS; }
        @Override public void setSymbolsShiftedKeyboard() { mLayout = SYMBOLS_SHIFTED; }
        @Override public void setEmojiKeyboard() { mLayout = EMOJI; }
        @Override public void setAddon() { }
        @Override public void removeAddon() { }
        /**
         * Returns a shift update to the state straight away, with whatever auto-caps value the
         * test has set.
         */
        @Override public void requestUpdatingShiftState() { mState.onUpdateShiftState(mAutoCaps); }
        @Override public void startDoubleTapTimer() { }
        @Override public boolean isInDoubleTapTimeout() { return mInDoubleTap; }
        /**
         * Cancelling the timer also ends the double-tap window, as a real timer would.
         */
        @Override public void cancelDoubleTapTimer() { mInDoubleTap = false; }
        @Override public void startLongPressTimer(int code) { }
        @Override public void cancelLongPressTimer() { }
        @Override public void hapticAndAudioFeedback(int code) { }
    }

    private Switcher mSwitcher;
    private KeyboardState mState;

    @Before
    public void setUp() {
        mSwitcher = new Switcher();
        mState = new KeyboardState(mSwitcher);
        // Set before onLoadKeyboard, since a load can ask for a shift update, and that update goes
        // through this reference.
        mSwitcher.mState = mState;
        mState.onLoadKeyboard("'");
    }

    /** A tap: press, input and release of one key with one finger. */
    private void tap(final int code) {
        // The current auto-caps value is passed along, so a tap sees the same capitalisation mode
        // as the Switcher's callback.
        mState.onPressKey(code, true, mSwitcher.mAutoCaps);
        mState.onCodeInput(code, true, mSwitcher.mAutoCaps);
        mState.onReleaseKey(code, false);
    }

    @Test
    public void shiftShiftsOnceAndLocksOnDoubleTap() {
        assertEquals(ALPHABET, mSwitcher.mLayout);
        tap(-1);
        assertEquals(MANUAL_SHIFTED, mSwitcher.mLayout);
        // A letter ends a one-shot shift.
        tap('a');
        assertEquals(ALPHABET, mSwitcher.mLayout);

        tap(-1);
        // The second shift tap counts as a double tap only because the window is still open, and
        // that locks the shift.
        mSwitcher.mInDoubleTap = true;
        tap(-1);
        assertEquals(SHIFT_LOCKED, mSwitcher.mLayout);
        mSwitcher.mInDoubleTap = false;
        tap('a');
        assertEquals(SHIFT_LOCKED, mSwitcher.mLayout);
        // A shift tap while locked returns to the plain alphabet.
        tap(-1);
        assertEquals(ALPHABET, mSwitcher.mLayout);
    }

    @Test
    public void symbolsAndBack() {
        tap(-2);
        assertEquals(SYMBOLS, mSwitcher.mLayout);
        assertFalse(mState.isInAlphabetMode());
        tap(-1);
        // Shift on the symbols keyboard gives the shifted symbols, and the symbols key returns to
        // letters.
        assertEquals(SYMBOLS_SHIFTED, mSwitcher.mLayout);
        tap(-2);
        assertEquals(ALPHABET, mSwitcher.mLayout);
        assertTrue(mState.isInAlphabetMode());

        // Typing a symbol, then a space, returns to the letters; so does a switch-back character.
        tap(-2);
        tap('1');
        assertEquals(SYMBOLS, mSwitcher.mLayout);
        // A space after a typed symbol returns to the letters; before any symbol, the symbols
        // keyboard stays.
        tap(' ');
        assertEquals(ALPHABET, mSwitcher.mLayout);
        tap(-2);
        // "'" was given at load as a switch-back character, so typing it returns to the letters at
        // once.
        tap('\'');
        assertEquals(ALPHABET, mSwitcher.mLayout);

        // Holding the switch key while typing another key comes back on release.
        mState.onPressKey(-2, true, 0);
        // The second key is pressed while the symbols key is still held, so the release of the
        // symbols key must bring the letters back.
        mState.onPressKey('1', false, 0);
        mState.onCodeInput('1', false, 0);
        mState.onReleaseKey('1', false);
        assertTrue(mState.isInMomentarySwitchState());
        mState.onReleaseKey(-2, false);
        assertEquals(ALPHABET, mSwitcher.mLayout);
    }

    @Test
    public void autoCapsAtSentenceStart() {
        mSwitcher.mAutoCaps = TextUtils.CAP_MODE_SENTENCES;
        // Sentence caps make the state show the automatically shifted letters. A typed letter then
        // returns it to the plain alphabet once auto-caps is off.
        mState.onUpdateShiftState(mSwitcher.mAutoCaps);
        assertEquals(AUTOMATIC_SHIFTED, mSwitcher.mLayout);
        mSwitcher.mAutoCaps = 0;
        tap('H');
        assertEquals(ALPHABET, mSwitcher.mLayout);
        // Shift on an automatically shifted keyboard un-shifts it.
        mSwitcher.mAutoCaps = TextUtils.CAP_MODE_SENTENCES;
        mState.onUpdateShiftState(mSwitcher.mAutoCaps);
        // On an automatically shifted keyboard, shift turns the shift off instead of locking it.
        tap(-1);
        assertEquals(ALPHABET, mSwitcher.mLayout);
    }

    @Test
    public void emojiAndSavedStateComeBack() {
        tap(-18);
        assertEquals(EMOJI, mSwitcher.mLayout);
        tap(-2);
        assertEquals(ALPHABET, mSwitcher.mLayout);

        tap(-2);
        tap(-1);
        // The shifted symbols are saved, and the next load restores them instead of the alphabet.
        mState.onSaveKeyboardState();
        mState.onLoadKeyboard("'");
        assertEquals(SYMBOLS_SHIFTED, mSwitcher.mLayout);
        // A reset returns to the alphabet whatever was saved.
        mState.onResetKeyboardStateToAlphabet();
        assertEquals(ALPHABET, mSwitcher.mLayout);
    }

    @Test
    public void capsLockComesBackFromTheEmojiPalette() {
        tap(-1);
        mSwitcher.mInDoubleTap = true;
        tap(-1);
        mSwitcher.mInDoubleTap = false;
        tap(-18);
        // Saved and reloaded while the palette shows, then back to the letters.
        mState.onSaveKeyboardState();
        mState.onLoadKeyboard("'");
        assertEquals(EMOJI, mSwitcher.mLayout);
        tap(-2);
        assertEquals(SHIFT_LOCKED, mSwitcher.mLayout);

        tap(-18);
        // A reset from the emoji palette also keeps the caps lock.
        mState.onResetKeyboardStateToAlphabet();
        assertEquals(SHIFT_LOCKED, mSwitcher.mLayout);
    }
}
