/*
 * Runs the user history dictionary through its whole cycle on the Vietnamese locale. A word is
 * learned with its previous word, written to a text file under the app's files folder, reloaded,
 * then removed. The main dictionary is passed to every learning call and is closed at the end
 * together with the history dictionary.
 */
package com.quadeno.inputmethod.labankey;

import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.typed;
import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.words;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UserHistoryDictionaryTest {
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Asks the dictionary for suggestions for a typed prefix after one previous word and returns
     * only the suggested words. An empty typed word with a previous word tests next-word
     * prediction alone.
     */
    private static List<String> suggest(final Dictionary dict, final String typedWord,
                                        final String prevWord) {
        return words(dict.getSuggestions(null, typed(typedWord),
                new PrevWordsInfo(new PrevWordsInfo.WordInfo(prevWord)), null,
                new SettingsValuesForSuggestion(true), 0, null, false, 0));
    }

    @Test
    public void aTypedWordIsLearnedKeptOnDiskAndForgotten() {
        final DictionaryCollection main = new DictionaryCollection("main",
                DictionaryTestUtils.openMain());
        final UserHistoryDictionary history = UserHistoryDictionary.getDictionary(mContext);
        // The learner hands over the words typed, the index of the word to learn, the count and
        // the time.
        history.addNgramEntries(new String[] {"ăn", "phở"}, 0, 2, 1000000, main);
        // Index 1 learns "phở" with "ăn" before it, which is what lets the empty-prefix query
        // after "ăn" find it. The first call at index 0 learns "ăn" with no previous word.
        history.addNgramEntries(new String[] {"ăn", "phở"}, 1, 2, 1000000, main);
        // Learning runs as queued tasks, so the queries below would race them without this wait.
        history.waitAllTasksForTests();
        assertTrue(suggest(history, "ph", "").contains("phở"));
        assertTrue(suggest(history, "", "ăn").contains("phở"));

        history.asyncFlushBinaryDictionary();
        history.waitAllTasksForTests();
        // The flushed file sits in a folder named from the dictionary name and locale plus
        // ".dict".
        assertTrue(new File(mContext.getFilesDir(),
                UserHistoryDictionary.getDictName(UserHistoryDictionary.NAME, LocaleUtils.VN, null)
                        + ".dict/dictionary.txt").isFile());
        // The reload reads the flushed file back in, so the next query checks what was stored on
        // disk.
        history.forceReload();
        assertTrue(suggest(history, "ph", "").contains("phở"));

        // Removing the word also drops it as a prediction after "ăn", as the second check below
        // shows.
        history.removeUnigramEntry("phở");
        history.waitAllTasksForTests();
        assertFalse(suggest(history, "ph", "").contains("phở"));
        assertFalse(suggest(history, "", "ăn").contains("phở"));
        UserHistoryDictionary.closeDictionary(LocaleUtils.VN);
        main.close();
    }
}
