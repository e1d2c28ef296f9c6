package com.android.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.internal.KeyboardBuilder;
import com.android.inputmethod.keyboard.internal.KeyboardParams;
import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class KeyDetectorTest {
    private static Keyboard buildQwerty() {
        final KeyboardId id = new KeyboardId(KeyboardId.ELEMENT_ALPHABET, Locale.ENGLISH, 1,
                1000, 600, KeyboardId.MODE_TEXT, new EditorInfo(), false, false, false, false,
                false, false, true);
        final KeyboardBuilder<KeyboardParams> builder = new KeyboardBuilder<KeyboardParams>(
                RuntimeEnvironment.getApplication(), new KeyboardParams());
        builder.setProximityThreshold(40);
        builder.load(R.xml.kbd_qwerty, id);
        return builder.build();
    }

    @Test
    public void detectsTheKeyUnderAPointAndTheGapsBelongToTheirKeys() {
        final Keyboard keyboard = buildQwerty();
        final KeyDetector detector = new KeyDetector(0);
        detector.setKeyboard(keyboard, 0, 0);

        final Key g = keyboard.getKey('g');
        assertEquals('g', detector.detectHitKeyCode(g.mX + g.mWidth / 2, g.mY + g.mHeight / 2));
        // The horizontal gap left of a key is part of its hit box.
        assertEquals('g', detector.detectHitKey(g.mX - 1, g.mY + 1).mCode);
        // Below the space bar row: the space key's hit box reaches the bottom.
        final Key space = keyboard.getKey(' ');
        assertEquals(' ', detector.detectHitKeyCode(space.mX + 5, keyboard.mOccupiedHeight - 1));
        // Left of 'a' lies the half key offset of the middle row: no key there.
        final Key a = keyboard.getKey('a');
        assertNull(detector.detectHitKey(a.mHitBox.left - 10, a.mY + 5));
        assertEquals(-12, detector.detectHitKeyCode(a.mHitBox.left - 10, a.mY + 5));

        // A correction shifts the touch before detection.
        detector.updateCorrection(0, keyboard.getKey('t').mY - g.mY);
        assertEquals('t', detector.detectHitKeyCode(g.mX + 2, g.mY + 2));
    }
}
