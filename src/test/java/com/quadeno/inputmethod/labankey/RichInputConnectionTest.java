/*
 * Tests RichInputConnection against a real EditText. setUp builds an activity, focuses the field,
 * starts input on a plain InputMethodService with the connection the EditText creates, and wraps
 * that service in RichInputConnection. Each test commits text through the wrapper and then checks
 * both the field's text and what the wrapper reports: cursor, previous words, caps mode, expected
 * selection updates and reverts. The cache reset at the end of setUp sets the wrapper's cursor to
 * 0 to match the empty field.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.inputmethodservice.InputMethodService;
import android.text.InputType;
import android.text.TextUtils;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethod;
import android.widget.EditText;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

/**
 * RichInputConnection driving a real EditText through the connection the EditText gives an IME.
 */
@RunWith(RobolectricTestRunner.class)
public class RichInputConnectionTest {
    private EditText mEditText;
    private RichInputConnection mConnection;

    @Before
    public void setUp() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        mEditText = new EditText(activity);
        // CAP_SENTENCES is the flag the caps-mode test relies on to see sentence starts.
        mEditText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
        activity.setContentView(mEditText);
        mEditText.requestFocus();
        final EditorInfo info = new EditorInfo();
        // The service's input method interface is started with the EditText's own connection, so
        // the wrapper built on the service reaches this field.
        final InputMethodService ime =
                Robolectric.buildService(InputMethodService.class).create().get();
        ((InputMethod) ime.onCreateInputMethodInterface())
                .startInput(mEditText.onCreateInputConnection(info), info);
        mConnection = new RichInputConnection(ime);
        mConnection.resetCachesUponCursorMove(0);
    }

    private String text() {
        return mEditText.getText().toString();
    }

    @Test
    public void composingTextIsReplacedThenCommittedInOneBatch() {
        // Inside one batch the second composing text replaces the first and the commit replaces
        // the composing text, so only "xinh " remains.
        mConnection.beginBatchEdit();
        mConnection.setComposingText("xin", 1);
        mConnection.setComposingText("xinh", 1);
        mConnection.commitText("xinh ", 1);
        mConnection.endBatchEdit();
        assertEquals("xinh ", text());
        // Cursor 5 is the length of "xinh ", and the three characters just before it are n, h and
        // the space.
        assertEquals(5, mConnection.getCursorPosition());
        assertEquals(' ', mConnection.getCodePointBeforeCursor());
        assertTrue(mConnection.sameAsTextBeforeCursor("nh "));
    }

    @Test
    public void composingRegionTakesBackTheWordBeforeTheCursor() {
        mConnection.commitText("chao ban", 1);
        // Region 5..8 covers "ban"; composing over it swaps in the accented word, and
        // finishComposingText leaves it as committed text.
        mConnection.setComposingRegion(5, 8);
        mConnection.setComposingText("bạn", 1);
        mConnection.finishComposingText();
        assertEquals("chao bạn", text());
    }

    @Test
    public void deleteAndTrailingSpaceRemoval() {
        // Trace: the delete removes one space from "abc  ", the first removeTrailingSpace removes
        // the other, and the second finds no trailing space, leaving "abc".
        mConnection.commitText("abc  ", 1);
        mConnection.deleteSurroundingText(1, 0);
        mConnection.removeTrailingSpace();
        mConnection.removeTrailingSpace();
        assertEquals("abc", text());
        assertEquals(3, mConnection.getCursorPosition());
    }

    @Test
    public void previousWordsAreNearestFirstAndStopAtPunctuation() {
        // With space and period as separators, the scan back from the cursor yields words nearest
        // first and stops at the period, so "Hi" is never reached even with a limit of 5.
        mConnection.commitText("Hi. see you soo", 1);
        assertEquals(Arrays.asList("soo", "you", "see"),
                mConnection.getPreviousWordsList(" .", false, 5));
        // The word being composed is not a previous word.
        assertEquals(Arrays.asList("you", "see"),
                mConnection.getPreviousWordsList(" .", true, 5));
        // This variant takes only a count, and here returns the two nearest words.
        assertEquals(Arrays.asList("soo", "you"),
                mConnection.getPreviousWordsListIncludingSeparator(2));
    }

    @Test
    public void wordRangeSpansTheCursor() {
        mConnection.commitText("one hello two", 1);
        // The cursor at 6 sits between "he" and "llo" of "hello", giving 2 characters before it
        // and 3 after.
        mConnection.setSelection(6, 6);
        final RichInputConnection.Range range = mConnection.getWordRangeAtCursor(" ", 0);
        assertEquals("hello", range.mWord);
        assertEquals(2, range.mCharsBefore);
        assertEquals(3, range.mCharsAfter);
        // With 1 as the second argument the range reaches back one more word and takes in "one".
        assertEquals("one hello", mConnection.getWordRangeAtCursor(" ", 1).mWord);
    }

    @Test
    public void capsModeFollowsSentencesAndThePhantomSpace() {
        final int inputType = mEditText.getInputType();
        // An empty field starts a paragraph: caps are on.
        assertTrue(0 != mConnection.getCursorCapsMode(inputType, null, false));
        mConnection.commitText("Hello there", 1);
        // After a word in the middle of a sentence no caps apply.
        assertEquals(0, mConnection.getCursorCapsMode(inputType, null, false));
        mConnection.commitText(".", 1);
        // The period is not yet followed by the space the phantom space will write.
        assertEquals(0, mConnection.getCursorCapsMode(inputType, null, false));
        // Passing true counts the phantom space as already written, so a sentence starts after the
        // period.
        assertEquals(TextUtils.CAP_MODE_SENTENCES,
                mConnection.getCursorCapsMode(inputType, null, true));
    }

    @Test
    public void ownEditsAreTiedToLateSelectionUpdates() {
        // Committing 3 characters puts the expected cursor at 3; the update checks below compare
        // against it.
        mConnection.commitText("abc", 1);
        // The editor reports the commit late, in steps, or at once: all are our own.
        assertTrue(mConnection.isBelatedExpectedUpdate(0, 3));
        assertTrue(mConnection.isBelatedExpectedUpdate(0, 2));
        // Leaving the expected position is a move by the user.
        assertFalse(mConnection.isBelatedExpectedUpdate(3, 1));
    }

    @Test
    public void doubleSpacePeriodIsRevertedOnlyWhenPresent() {
        // Reverting turns the period written for a double space back into a space, so "ok. "
        // becomes "ok  "; a second call finds no period and changes nothing.
        mConnection.commitText("ok. ", 1);
        assertTrue(mConnection.revertDoubleSpace());
        assertEquals("ok  ", text());
        assertFalse(mConnection.revertDoubleSpace());
        assertEquals("ok  ", text());
    }

    @Test
    public void swappedPunctuationIsPutBack() {
        // Reverting turns "ok, " into "ok ,", the order the characters had before the swap.
        mConnection.commitText("ok, ", 1);
        assertTrue(mConnection.revertSwapPunctuation());
        assertEquals("ok ,", text());
    }
}
