/*
 * Builds a suggestion dictionary from the user's shortcut macro file and rebuilds it whenever
 * ShortcutManager reports a change. The constructor registers with the shared ShortcutManager
 * instance and forces a first build, after which loadInitialContentsLocked reads the file line by
 * line and adds each valid shortcut as a unigram carrying its target. The header is tagged as a
 * shortcut dictionary, and the correction and emoji suggestion methods return null.
 * stopListeningDataChanged detaches the dictionary from ShortcutManager.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;

import com.android.inputmethod.keyboard.ProximityInfo;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

public class ShortcutDictionary extends ExpandableBinaryDictionary
        implements ShortcutManager.ShortcutChangedListener {

    private static final String NAME = "shortcuts";

    private static final String TAG = ShortcutDictionary.class.getSimpleName();

    /**
     * Every shortcut entry gets this same fixed frequency.
     */
    private static final int FREQUENCY_FOR_SHORTCUT = 250;

    private ShortcutManager mShortcutMgr;

    public ShortcutDictionary(final Context context, final Locale locale) {
        super(context,
                NAME /* dictName */, locale, "user", null /* dictFile */);

        mShortcutMgr = ShortcutManager.getInstance();
        mShortcutMgr.registerShortcutChangedListener(this);

        // This is the same two-call sequence that onShortcutChanged uses: flag the dictionary for
        // recreation, then reload it.
        setNeedsToRecreate();
        reloadDictionaryIfRequired();
    }

    @Override
    protected void loadInitialContentsLocked() {
        BufferedReader buf = null;
        try {
            buf = new BufferedReader(new FileReader(mContext.getFilesDir() +
                    "/" + ShortcutManager.VIET_MACRO_FILE));
            String line;
            // The first line is skipped
            buf.readLine();
            while ((line = buf.readLine()) != null) {
                ShortcutDefinition shortcutDef = ShortcutDefinition.parse(line);
                // Shortcuts must be 1 to 47 characters long, and empty, overlong or colon-less
                // lines are dropped without notice.
                if (shortcutDef != null && shortcutDef.mShortcut.length() > 0
                        && shortcutDef.mShortcut.length() < 48) {
                    // The shortcut is added as the word and the target as its shortcut, at
                    // FREQUENCY_FOR_SHORTCUT.
                    super.addUnigramLocked(shortcutDef.mShortcut, -1, shortcutDef.mTarget,
                            FREQUENCY_FOR_SHORTCUT, true, false, 0);
                }
            }
        } catch (IOException e) {
        } finally {
            // A missing or unreadable file is ignored, leaving only the entries added before the
            // failure, and the reader is closed either way.
            if (buf != null) {
                try {
                    buf.close();
                } catch (IOException e) {
                }
            }
        }
    }

    @Override
    public void onShortcutChanged(int event, String activeKey, String newKey) {
        // Any change event rebuilds the whole dictionary from the file, and the event and key
        // arguments are not used.
        setNeedsToRecreate();
        reloadDictionaryIfRequired();
    }

    @Override
    protected Map<String, String> getHeaderAttributeMap() {
        final Map<String, String> attributeMap = super.getHeaderAttributeMap();
        // Adds the shortcut dictionary marker on top of the base header attributes.
        attributeMap.put("IS_SHORTCUT_DICTIONARY_KEY", "1");
        return attributeMap;
    }

    public void stopListeningDataChanged() {
        mShortcutMgr.unregisterShortcutChangedListener(this);
    }

    @Override
    public SuggestedWords.SuggestedWordInfo getCorrection(WordComposer codes, PrevWordsInfo prevWordsInfo, ProximityInfo proximityInfo, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId, float[] languageWeight, final int correction_level, final int m_inputMethod, final int m_enhancedTelex, final int m_modernStyle, final int m_spellCheckOn, final int m_quickPrefix, final int m_quickSuffix, long englishDictionary, long userHistoryDictionary, long baseCharDictionaryNativeDict) {
        return null;
    }

    @Override
    public ArrayList<SuggestedWords.SuggestedWordInfo> getEmojiSuggestions(String prefix,
                                          PrevWordsInfo prevWordsInfo, CharSequence[] suggestions, ProximityInfo proximityInfo, SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId, float[] languageWeight, boolean isSMSInputTypeNavi) {
        return null;
    }
}
