package com.quadeno.inputmethod.labankey;

import android.inputmethodservice.InputMethodService;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Wrapper over the editor's InputConnection that every text edit and cursor query of the IME goes
 * through. The connection is taken from the service anew for each call, and kept for the length of
 * a batch edit. The wrapper also tracks the composing text and where the cursor should be after
 * its own edits, so that a late onUpdateSelection for one of them can be told from a real move.
 */
public class RichInputConnection {
    private static final String TAG = RichInputConnection.class.getSimpleName();
    private static final int INVALID_CURSOR_POSITION = -1;
    /**
     * How much text around the cursor is read when looking for words.
     */
    private static final int LOOKUP_TEXT_LENGTH = 1000;
    private static final char NBSP = '\u00a0';

    private final InputMethodService mParent;
    private InputConnection mIC;
    private int mNestLevel;
    /**
     * Where the cursor is expected to be once the editor has applied our edits.
     */
    private int mCurrentCursorPosition = INVALID_CURSOR_POSITION;
    /**
     * The text we have set as composing and not finished yet.
     */
    private final StringBuilder mComposingText = new StringBuilder();

    public RichInputConnection(final InputMethodService parent) {
        mParent = parent;
        mIC = null;
        mNestLevel = 0;
    }

    /**
     * Calls nest: only the outermost begin and end reach the editor, and the connection taken at
     * the outermost begin is used until the matching end.
     */
    public void beginBatchEdit() {
        if (++mNestLevel == 1) {
            mIC = mParent.getCurrentInputConnection();
            if (null != mIC) {
                mIC.beginBatchEdit();
            }
        }
    }

    public void endBatchEdit() {
        if (mNestLevel <= 0) {
            Log.e(TAG, "Batch edit not in progress!");
            return;
        }
        if (--mNestLevel == 0 && null != mIC) {
            mIC.endBatchEdit();
        }
    }

    private void refreshConnection() {
        // Inside a batch edit the connection that opened it is kept.
        if (mNestLevel == 0) {
            mIC = mParent.getCurrentInputConnection();
        }
    }

    /**
     * Forgets the composing text and takes the given position as the cursor, finishing any
     * composing region left in the editor.
     */
    public void resetCachesUponCursorMove(final int cursorPosition) {
        mCurrentCursorPosition = cursorPosition;
        mComposingText.setLength(0);
        refreshConnection();
        if (null != mIC) {
            mIC.finishComposingText();
        }
    }

    public void commitText(final CharSequence text, final int newCursorPosition) {
        refreshConnection();
        if (null != mIC) {
            moveExpectedCursor(text.length() - mComposingText.length());
            mComposingText.setLength(0);
            mIC.commitText(text, newCursorPosition);
        }
    }

    public void commitCompletion(final CompletionInfo completionInfo) {
        refreshConnection();
        if (null != mIC) {
            final CharSequence text = completionInfo.getText();
            moveExpectedCursor((null == text ? 0 : text.length()) - mComposingText.length());
            mComposingText.setLength(0);
            mIC.commitCompletion(completionInfo);
        }
    }

    public void setComposingText(final CharSequence text, final int newCursorPosition) {
        refreshConnection();
        if (null != mIC) {
            moveExpectedCursor(text.length() - mComposingText.length());
            mComposingText.setLength(0);
            mComposingText.append(text);
            mIC.setComposingText(text, newCursorPosition);
        }
    }

    /**
     * Marks existing text as composing. The callers end the region at the cursor, so the region's
     * text is the text just before the cursor.
     */
    public void setComposingRegion(final int start, final int end) {
        refreshConnection();
        if (null != mIC) {
            mComposingText.setLength(0);
            final CharSequence textBeforeCursor = mIC.getTextBeforeCursor(end - start, 0);
            if (null != textBeforeCursor) {
                mComposingText.append(textBeforeCursor);
            }
            mIC.setComposingRegion(start, end);
        }
    }

    public void finishComposingText() {
        refreshConnection();
        if (null != mIC) {
            mComposingText.setLength(0);
            mIC.finishComposingText();
        }
    }

    public void deleteSurroundingText(final int beforeLength, final int afterLength) {
        refreshConnection();
        if (null != mIC) {
            // Deleting before the cursor eats into the composing text first.
            mComposingText.setLength(Math.max(0, mComposingText.length() - beforeLength));
            if (mCurrentCursorPosition > beforeLength) {
                mCurrentCursorPosition -= beforeLength;
            } else if (mCurrentCursorPosition != INVALID_CURSOR_POSITION) {
                mCurrentCursorPosition = 0;
            }
            mIC.deleteSurroundingText(beforeLength, afterLength);
        }
    }

    /**
     * Only key downs that type something move the expected cursor: enter, delete and keys with
     * characters. Arrow keys move it where we cannot tell, so the update they cause is taken as a
     * real move.
     */
    public void sendKeyEvent(final KeyEvent keyEvent) {
        refreshConnection();
        if (null != mIC) {
            if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                switch (keyEvent.getKeyCode()) {
                    case KeyEvent.KEYCODE_ENTER:
                        moveExpectedCursor(1);
                        break;
                    case KeyEvent.KEYCODE_DEL:
                        if (mComposingText.length() > 0) {
                            mComposingText.setLength(mComposingText.length() - 1);
                        }
                        if (mCurrentCursorPosition > 0) {
                            mCurrentCursorPosition -= 1;
                        }
                        break;
                    case KeyEvent.KEYCODE_UNKNOWN:
                        if (null != keyEvent.getCharacters()) {
                            moveExpectedCursor(keyEvent.getCharacters().length());
                        }
                        break;
                    default:
                        if (keyEvent.getUnicodeChar() != 0) {
                            moveExpectedCursor(Character.charCount(keyEvent.getUnicodeChar()));
                        }
                        break;
                }
            }
            mIC.sendKeyEvent(keyEvent);
        }
    }

    public void performEditorAction(final int actionId) {
        refreshConnection();
        if (null != mIC) {
            mIC.performEditorAction(actionId);
        }
    }

    public void setSelection(final int start, final int end) {
        refreshConnection();
        if (null != mIC) {
            mCurrentCursorPosition = start;
            mIC.setSelection(start, end);
        }
    }

    private void moveExpectedCursor(final int delta) {
        if (mCurrentCursorPosition != INVALID_CURSOR_POSITION) {
            mCurrentCursorPosition += delta;
        }
    }

    public CharSequence getTextBeforeCursor(final int n, final int flags) {
        refreshConnection();
        if (null != mIC) {
            return mIC.getTextBeforeCursor(n, flags);
        }
        return null;
    }

    public CharSequence getTextAfterCursor(final int n, final int flags) {
        refreshConnection();
        if (null != mIC) {
            return mIC.getTextAfterCursor(n, flags);
        }
        return null;
    }

    /**
     * @return the code point just before the cursor, or -1 when there is none or no editor.
     */
    public int getCodePointBeforeCursor() {
        final CharSequence textBeforeCursor = getTextBeforeCursor(2, 0);
        if (TextUtils.isEmpty(textBeforeCursor)) {
            return -1;
        }
        return Character.codePointBefore(textBeforeCursor, textBeforeCursor.length());
    }

    /**
     * The editor's own selection start when it reports one, else the position we expect after our
     * edits; -1 when neither is known.
     */
    public int getCursorPosition() {
        refreshConnection();
        if (null != mIC) {
            final ExtractedText extracted = mIC.getExtractedText(new ExtractedTextRequest(), 0);
            if (null != extracted && extracted.selectionStart >= 0) {
                mCurrentCursorPosition = extracted.startOffset + extracted.selectionStart;
            }
        }
        return mCurrentCursorPosition;
    }

    /**
     * The caps mode the field asks for at the cursor, as TextUtils.CAP_MODE_* bits within the
     * inputType's cap flags. Inside a composing word only character caps can apply. With
     * hasSpaceBefore a space is taken to follow the text, as it will once the phantom space is
     * written. The locale is the subtype's; sentence and word rules are the same for the
     * keyboard's languages.
     */
    public int getCursorCapsMode(final int inputType, final Locale locale,
            final boolean hasSpaceBefore) {
        refreshConnection();
        if (null == mIC) {
            return 0;
        }
        if (mComposingText.length() > 0) {
            if (hasSpaceBefore) {
                return (TextUtils.CAP_MODE_CHARACTERS | TextUtils.CAP_MODE_WORDS) & inputType;
            }
            return TextUtils.CAP_MODE_CHARACTERS & inputType;
        }
        CharSequence textBeforeCursor = mIC.getTextBeforeCursor(LOOKUP_TEXT_LENGTH, 0);
        if (null == textBeforeCursor) {
            return 0;
        }
        if (hasSpaceBefore) {
            textBeforeCursor = textBeforeCursor + " ";
        }
        return TextUtils.getCapsMode(textBeforeCursor, textBeforeCursor.length(), inputType);
    }

    /**
     * Whether a selection update is one our own edits caused and the editor reports late: it lands
     * where we expect the cursor, or between the old position and the expected one. An update that
     * leaves from the expected position is a real move.
     */
    public boolean isBelatedExpectedUpdate(final int oldSelStart, final int newSelStart) {
        if (newSelStart == mCurrentCursorPosition) return true;
        if (oldSelStart == mCurrentCursorPosition) return false;
        return (newSelStart - oldSelStart) * (mCurrentCursorPosition - newSelStart) >= 0;
    }

    public boolean sameAsTextBeforeCursor(final CharSequence text) {
        final CharSequence beforeText = getTextBeforeCursor(text.length(), 0);
        return TextUtils.equals(text, beforeText);
    }

    public boolean isCursorAtTheBeginningOfInputView() {
        final CharSequence textBeforeCursor = getTextBeforeCursor(1, 0);
        return null != textBeforeCursor && textBeforeCursor.length() == 0;
    }

    public boolean isCursorAtTheEndOfInputView() {
        final CharSequence textAfterCursor = getTextAfterCursor(1, 0);
        return null != textAfterCursor && textAfterCursor.length() == 0;
    }

    /**
     * A word around the cursor: mCharsBefore chars of it are before the cursor and mCharsAfter
     * after it.
     */
    public static class Range {
        public final int mCharsBefore;
        public final int mCharsAfter;
        public final String mWord;

        public Range(final int charsBefore, final int charsAfter, final String word) {
            if (charsBefore < 0 || charsAfter < 0) {
                throw new IndexOutOfBoundsException();
            }
            mCharsBefore = charsBefore;
            mCharsAfter = charsAfter;
            mWord = word;
        }
    }

    private static boolean isSeparator(final int code, final String sep) {
        return sep.indexOf(code) != -1;
    }

    /**
     * The word around the cursor, bounded by the given separators, together with
     * additionalPrecedingWordsCount more words before it. Returns null without an editor.
     */
    public Range getWordRangeAtCursor(final String sep, final int additionalPrecedingWordsCount) {
        refreshConnection();
        if (null == mIC || null == sep) {
            return null;
        }
        final CharSequence before = mIC.getTextBeforeCursor(LOOKUP_TEXT_LENGTH, 0);
        final CharSequence after = mIC.getTextAfterCursor(LOOKUP_TEXT_LENGTH, 0);
        if (null == before || null == after) {
            return null;
        }
        int start = before.length();
        while (start > 0 && !isSeparator(before.charAt(start - 1), sep)) start--;
        for (int i = 0; i < additionalPrecedingWordsCount; i++) {
            while (start > 0 && isSeparator(before.charAt(start - 1), sep)) start--;
            while (start > 0 && !isSeparator(before.charAt(start - 1), sep)) start--;
        }
        int end = 0;
        while (end < after.length() && !isSeparator(after.charAt(end), sep)) end++;
        final String word = before.subSequence(start, before.length()).toString()
                + after.subSequence(0, end);
        return new Range(before.length() - start, end, word);
    }

    /**
     * The word around the cursor with the settings' word separators as its bounds.
     */
    public Range getWordRangeNoSeparatorsAtCursor(final SettingsValues settings) {
        return getWordRangeAtCursor(settings.mWordSeparators, 0);
    }

    /**
     * Up to n words before the cursor, the nearest first. Words are parted by spaces; any other
     * separator ends the list, so "ok. see you|" gives only words after the period. While a word
     * is being composed, that word is not counted.
     */
    public ArrayList<CharSequence> getPreviousWordsList(final String separators,
            final boolean isComposingWord, final int n) {
        final ArrayList<CharSequence> words = new ArrayList<>();
        final CharSequence before = getTextBeforeCursor(LOOKUP_TEXT_LENGTH, 0);
        if (n <= 0 || TextUtils.isEmpty(before)) {
            return words;
        }
        int end = before.length();
        if (isComposingWord) {
            while (end > 0 && !isSeparator(before.charAt(end - 1), separators)) end--;
        }
        while (words.size() < n) {
            while (end > 0 && isSpace(before.charAt(end - 1))) end--;
            if (end == 0 || isSeparator(before.charAt(end - 1), separators)) {
                break;
            }
            int start = end;
            while (start > 0 && !isSeparator(before.charAt(start - 1), separators)) start--;
            words.add(before.subSequence(start, end).toString());
            if (start > 0 && !isSpace(before.charAt(start - 1))) {
                break;
            }
            end = start;
        }
        return words;
    }

    /**
     * Up to n tokens of the cursor's line, the nearest first, split on whitespace with
     * punctuation kept on them. A word right before the cursor is the first token.
     */
    public ArrayList<CharSequence> getPreviousWordsListIncludingSeparator(final int n) {
        final ArrayList<CharSequence> words = new ArrayList<>();
        final CharSequence before = getTextBeforeCursor(LOOKUP_TEXT_LENGTH, 0);
        if (n <= 0 || TextUtils.isEmpty(before)) {
            return words;
        }
        final String line = before.toString().substring(before.toString().lastIndexOf('\n') + 1);
        final String[] tokens = line.split("[\\s\\u00a0]+");
        for (int i = tokens.length - 1; i >= 0 && words.size() < n; i--) {
            if (!tokens[i].isEmpty()) {
                words.add(tokens[i]);
            }
        }
        return words;
    }

    private static boolean isSpace(final char c) {
        return c == ' ' || c == NBSP;
    }

    public void removeTrailingSpace() {
        if (' ' == getCodePointBeforeCursor()) {
            deleteSurroundingText(1, 0);
        }
    }

    /**
     * Turns the ". " of a double-space period back into two spaces. Returns false, changing
     * nothing, when the text before the cursor is not ". ".
     */
    public boolean revertDoubleSpace() {
        final CharSequence textBeforeCursor = getTextBeforeCursor(2, 0);
        if (!TextUtils.equals(". ", textBeforeCursor)) {
            Log.d(TAG, "Tried to revert double-space combo but we didn't find \". \" just before the cursor.");
            return false;
        }
        beginBatchEdit();
        deleteSurroundingText(2, 0);
        commitText("  ", 1);
        endBatchEdit();
        return true;
    }

    /**
     * Undoes a punctuation swap: "x " goes back to " x". Returns false, changing nothing, when no
     * space is just before the cursor.
     */
    public boolean revertSwapPunctuation() {
        final CharSequence textBeforeCursor = getTextBeforeCursor(2, 0);
        if (null == textBeforeCursor || textBeforeCursor.length() < 2
                || ' ' != textBeforeCursor.charAt(1)) {
            Log.d(TAG, "Tried to revert a swap of punctuation but we didn't find a space just before the cursor.");
            return false;
        }
        beginBatchEdit();
        deleteSurroundingText(2, 0);
        commitText(" " + textBeforeCursor.subSequence(0, 1), 1);
        endBatchEdit();
        return true;
    }
}
