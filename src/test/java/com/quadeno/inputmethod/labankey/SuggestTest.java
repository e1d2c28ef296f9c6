/*
 * Tests Suggest for Vietnamese with and without the main dictionary file in place. newSuggest
 * stores the availability flag reported by the constructor's listener in mAvailable, so each test
 * can check it right after construction. Words are passed as composers filled by
 * DictionaryTestUtils.typed. A fresh TaskSync stands for a current request, and one marked with
 * new data stands for an outdated one. Each test closes the Suggest it built, and the shortcut
 * test also closes its shortcut dictionary.
 */
package com.quadeno.inputmethod.labankey;

import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.typed;
import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class SuggestTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Boxed: it stays null until the listener is called, and unboxing it in an assertion fails the
     * test if the listener never ran.
     */
    private Boolean mAvailable;

    private Suggest newSuggest() {
        return new Suggest(mContext, LocaleUtils.VN, new Suggest.SuggestInitializationListener() {
            @Override
            public void onUpdateMainDictionaryAvailability(final boolean isMainDictionaryAvailable) {
                mAvailable = isMainDictionaryAvailable;
            }
        });
    }

    @Test
    public void anAbsentMainDictionaryGivesNoSuggestionsAndNoCrash() {
        final Suggest suggest = newSuggest();
        // The listener has already run during construction and reported that there is no main
        // dictionary.
        assertFalse(mAvailable);
        assertFalse(DictionaryFactory.isDictionaryAvailable(mContext, LocaleUtils.VN));
        // An empty list with no auto-correction is what Suggest gives when there is no dictionary.
        final SuggestedWords words = suggest.getSuggestedWords(new TaskSync(), typed("nh"),
                new CharSequence[0], null, null, 1, -1, 0, "non_additional");
        assertTrue(words.isEmpty());
        assertFalse(words.mWillAutoCorrect);
        // getCorrectedWord likewise returns null rather than a guess.
        assertNull(suggest.getCorrectedWord(typed("khong"), new CharSequence[0], null, null, 0, 1,
                0, 0, 0, 0, 0, 0));
        suggest.close();
    }

    @Test
    public void aWordTypedWithoutMarksIsAutoCorrectedInItsCase() throws Exception {
        // Copies the shipped word list to where the factory looks, before Suggest is built, so
        // that it loads.
        DictionaryTestUtils.installMain(mContext);
        final Suggest suggest = newSuggest();
        assertTrue(mAvailable);
        final SuggestedWords words = suggest.getSuggestedWords(new TaskSync(), typed("khong"),
                new CharSequence[0], null, null, 1, -1, 0, "non_additional");
        // khong is not a word but không is, so the first suggestion is the correction and will be
        // applied.
        assertTrue(words.mWillAutoCorrect);
        assertFalse(words.mTypedWordValid);
        assertEquals("không", words.getWord(0));
        assertTrue(words.getSuggestedWordInfo(0).mIsCorrectedWord);
        // The correction keeps the capital letter of the typed word: Khong gives Không.
        assertEquals("Không", suggest.getCorrectedWord(typed("Khong"), new CharSequence[0], null,
                null, 0, 1, 0, 0, 0, 0, 0, 0));
        // A word of the dictionary stands.
        assertFalse(suggest.getSuggestedWords(new TaskSync(), typed("ban"), new CharSequence[0],
                null, null, 1, -1, 0, "non_additional").mWillAutoCorrect);
        suggest.close();
    }

    @Test
    public void anOutdatedTaskGivesNull() throws Exception {
        DictionaryTestUtils.installMain(mContext);
        final Suggest suggest = newSuggest();
        final TaskSync taskSync = new TaskSync();
        // Marking new data on the TaskSync before the call makes the request outdated, and Suggest
        // returns null instead of a list.
        taskSync.setNewData();
        assertNull(suggest.getSuggestedWords(taskSync, typed("nh"), new CharSequence[0], null,
                null, 1, -1, 0, "non_additional"));
        suggest.close();
    }

    @Test
    public void aShortcutAppearsAsASuggestion() throws Exception {
        final File macros = new File(mContext.getFilesDir(), ShortcutManager.VIET_MACRO_FILE);
        // The file holds a comment line and two shortcut:target pairs.
        Files.write(macros.toPath(), "# shortcuts\nko:không\nVN:Việt Nam\n".getBytes("UTF-8"));
        final ShortcutDictionary shortcuts = new ShortcutDictionary(mContext, LocaleUtils.VN);
        final Suggest suggest = newSuggest();
        suggest.setShortcutDictionary(shortcuts);
        final SuggestedWords words = suggest.getSuggestedWords(new TaskSync(), typed("vn"),
                new CharSequence[0], null, null, 1, -1, 0, "non_additional");
        // The typed vn matches the VN shortcut despite the case difference, and its target leads
        // the list.
        assertEquals("Việt Nam", words.getWord(0));
        assertEquals(SuggestedWords.SuggestedWordInfo.KIND_SHORTCUT,
                words.getSuggestedWordInfo(0).mKind);
        // The shortcut itself is no word.
        assertFalse(words(words.getSuggestedWordInfoList()).contains("vn"));
        suggest.removeShortcutDictionary();
        // Once the shortcut dictionary is removed, the same input gives an empty list.
        assertTrue(suggest.getSuggestedWords(new TaskSync(), typed("vn"), new CharSequence[0],
                null, null, 1, -1, 0, "non_additional").isEmpty());
        // The data-change listener is stopped before the dictionary is closed.
        shortcuts.stopListeningDataChanged();
        shortcuts.close();
        suggest.close();
    }
}
