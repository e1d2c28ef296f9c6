/*
 * Holds the word and shortcut fields of the add/edit form and turns their contents into
 * ShortcutManager changes. Each constructor records a mode and the original word and shortcut.
 * These come either from the launch bundle or from the pair a previous instance last stored. apply
 * stores the edited pair, first removing the original in edit mode, and delete removes the
 * original. The originals are what let an edit remove the old entry before adding the new one.
 */
package com.android.inputmethod.latin.userdictionary;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;

import com.quadeno.inputmethod.labankey.ShortcutManager;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;

/**
 * Contents class for the insert/edit screen.
 */
public class UserDictionaryAddWordContents {
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_WORD = "word";
    public static final String EXTRA_SHORTCUT = "shortcut";
    public static final String EXTRA_LOCALE = "locale";
    public static final String EXTRA_ORIGINAL_WORD = "originalWord";
    public static final String EXTRA_ORIGINAL_SHORTCUT = "originalShortcut";

    public static final int MODE_EDIT = 0;
    public static final int MODE_INSERT = 1;

    static final int CODE_WORD_ADDED = 0;
    static final int CODE_CANCEL = 1;
    static final int CODE_ALREADY_PRESENT = 2;

    /**
     * Either MODE_EDIT or MODE_INSERT. It decides whether apply and delete touch the original
     * entry.
     */
    private final int mMode;

    private final EditText mWordEditText;
    private final EditText mShortcutEditText;

    /**
     * The entry as it was when the form opened. It is used to detect an unchanged form and to find
     * the entry to remove.
     */
    private final String mOldWord;
    private final String mOldShortcut;

    /**
     * Set only when apply adds an entry. The second constructor reads these values as its
     * originals.
     */
    private String mSavedWord;
    private String mSavedShortcut;
    ShortcutManager mShortcutMgr;

    UserDictionaryAddWordContents(View view, Bundle args) {
        mShortcutMgr = ShortcutManager.getInstance();
        mWordEditText = (EditText) view.findViewById(R.id.user_dictionary_add_word_text);
        mShortcutEditText = (EditText) view.findViewById(R.id.user_dictionary_add_shortcut);

        if (null != args) {
            String word = args.getString(EXTRA_WORD);

            if (null != word) {
                mWordEditText.setText(word);
                mWordEditText.setSelection(mWordEditText.getText().length());
            }

            String shortcut = args.getString(EXTRA_SHORTCUT);
            if (null != shortcut && mShortcutEditText != null) {
                mShortcutEditText.setText(shortcut);
            }

            mOldShortcut = args.getString(EXTRA_SHORTCUT);
            // Bundle.getInt returns 0 for a missing key, and 0 is MODE_EDIT, so a bundle without
            // "mode" is treated as an edit.
            mMode = args.getInt(EXTRA_MODE);
            mOldWord = args.getString(EXTRA_WORD);
        } else {
            mMode = MODE_INSERT;
            mOldShortcut = null;
            mOldWord = null;
        }
    }

    /**
     * Starts in edit mode, taking as originals the pair that the given instance last stored; the
     * text fields are not filled here. If that instance never added an entry, both originals are
     * null.
     */
    UserDictionaryAddWordContents(View view, UserDictionaryAddWordContents oldInstanceToBeEdited) {
        mShortcutMgr = ShortcutManager.getInstance();
        mWordEditText = (EditText) view.findViewById(R.id.user_dictionary_add_word_text);
        mShortcutEditText = (EditText) view.findViewById(R.id.user_dictionary_add_shortcut);

        mMode = MODE_EDIT;
        mOldWord = oldInstanceToBeEdited.mSavedWord;
        mOldShortcut = oldInstanceToBeEdited.mSavedShortcut;
    }

    void saveStateIntoBundle(Bundle outState) {
        outState.putString(EXTRA_WORD, mWordEditText.getText().toString());
        outState.putString(EXTRA_ORIGINAL_WORD, mOldWord);
        if (mShortcutEditText != null) {
            outState.putString(EXTRA_SHORTCUT, mShortcutEditText.getText().toString());
        }
        // The original shortcut is written only when present, while the original word is always
        // written, even when it is null.
        if (mOldShortcut != null) {
            outState.putString(EXTRA_ORIGINAL_SHORTCUT, mOldShortcut);
        }
    }

    void delete(Context context) {
        if (mMode == MODE_EDIT) {
            // An empty original shortcut means there is no stored entry to remove. Insert mode
            // never deletes.
            if (!TextUtils.isEmpty(mOldShortcut)) {
                mShortcutMgr.delete(context, mOldShortcut, mOldWord);
            }
        }
    }

    int apply(Context context, Bundle outParameters) {
        if (null != outParameters) saveStateIntoBundle(outParameters);

        final String newWord = LabanKeyUtils.removeEnterCharacter(mWordEditText.getText().toString());
        String tmpShortcut = LabanKeyUtils.removeUnacceptableCharsInShortcutMode(mShortcutEditText.getText().toString());
        // An empty shortcut becomes null, so it compares equal to a null original shortcut in the
        // unchanged check below.
        final String newShortcut = (TextUtils.isEmpty(tmpShortcut)) ? null : tmpShortcut;

        if (mMode == MODE_EDIT) {
            // the word is not modified
            if (TextUtils.equals(newWord, mOldWord) && TextUtils.equals(newShortcut, mOldShortcut)) {
                // For example, a form opened with shortcut "brb" and word "be right back" and left
                // as is returns CODE_CANCEL with no store calls.
                return CODE_CANCEL;
            }

            // remove the old entry before saving the edited one
            if (!TextUtils.isEmpty(mOldShortcut)) {
                // The old entry is removed before the check below. So an edit that clears either
                // field deletes the entry, adds nothing and returns CODE_CANCEL.
                mShortcutMgr.delete(context, mOldShortcut, mOldWord);
            }
        }

        int error = CODE_CANCEL;

        // Both values must be non-empty after cleaning. A shortcut made only of removed characters
        // becomes null, and nothing is added.
        if (!TextUtils.isEmpty(newWord) && !TextUtils.isEmpty(newShortcut)) {
            mSavedWord = newWord;
            mSavedShortcut = newShortcut;
            mShortcutMgr.add(context, mSavedShortcut, mSavedWord);
            error = CODE_WORD_ADDED;
        }

        return error;
    }
}
