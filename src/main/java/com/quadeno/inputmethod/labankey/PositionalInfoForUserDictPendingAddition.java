package com.quadeno.inputmethod.labankey;

import android.view.inputmethod.EditorInfo;

/**
 * A word the user is adding to the personal dictionary from a dialog, with where it stood in the
 * field. Once the dialog tells the word actually added, the word in the field is replaced by it
 * when focus is back on the same field with the cursor where it was.
 */
public class PositionalInfoForUserDictPendingAddition {
    private final String mOriginalWord;
    private final int mCursorPos;
    private final EditorInfo mEditorInfo;
    private String mActualWordBeingAdded;

    /**
     * @param word the word as it stands in the field
     * @param cursorPos the cursor position just after the word
     * @param editorInfo the field the word is in
     */
    public PositionalInfoForUserDictPendingAddition(final String word, final int cursorPos,
            final EditorInfo editorInfo) {
        mOriginalWord = word;
        mCursorPos = cursorPos;
        mEditorInfo = editorInfo;
    }

    public void setActualWordBeingAdded(final String actualWordBeingAdded) {
        mActualWordBeingAdded = actualWordBeingAdded;
    }

    /**
     * @return true when the job is over (done, or no longer possible), false to try again at the
     *     next start of an input view
     */
    public boolean tryReplaceWithActualWord(final RichInputConnection connection,
            final EditorInfo editorInfo, final int currentCursorPosition) {
        // The dialog has not told the added word yet.
        if (null == mActualWordBeingAdded) return false;
        // Nothing to replace.
        if (mActualWordBeingAdded.equals(mOriginalWord)) return true;
        // Focus is not back on the word's field yet.
        if (!android.text.TextUtils.equals(editorInfo.packageName, mEditorInfo.packageName)
                || editorInfo.fieldId != mEditorInfo.fieldId) {
            return false;
        }
        // The cursor moved away from the word: give up.
        if (currentCursorPosition != mCursorPos) return true;
        connection.setComposingRegion(currentCursorPosition - mOriginalWord.length(),
                currentCursorPosition);
        connection.commitText(mActualWordBeingAdded, mActualWordBeingAdded.length());
        return true;
    }
}
