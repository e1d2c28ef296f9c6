/*
 * Tests two parts of SuggestedWords: removing duplicates from a suggestion list, and applying a
 * shift mode to a suggestion's letter case. The helpers turn strings into SuggestedWordInfo
 * objects and back, so lists can be compared as plain words.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;

import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SuggestedWordsTest {
    private static ArrayList<SuggestedWordInfo> infos(final String... words) {
        final ArrayList<SuggestedWordInfo> infos = new ArrayList<>();
        for (final String word : words) {
            infos.add(new SuggestedWordInfo(word));
        }
        return infos;
    }

    private static ArrayList<String> words(final ArrayList<SuggestedWordInfo> infos) {
        final ArrayList<String> words = new ArrayList<>();
        for (final SuggestedWordInfo info : infos) {
            words.add(info.mWord);
        }
        return words;
    }

    @Test
    public void removeDupsDropsTheTypedWordAndLaterRepeats() {
        final ArrayList<SuggestedWordInfo> infos = infos("chào", "chao", "cho", "chào", "chao");
        // Trace: chao is the typed word and is dropped, the second chào repeats the first and is
        // dropped, and the final chao is the typed word again, leaving chào and cho.
        SuggestedWordInfo.removeDups("chao", infos);
        assertEquals(Arrays.asList("chào", "cho"), words(infos));
    }

    @Test
    public void theShiftModeSetsTheLetterCase() {
        final ArrayList<SuggestedWordInfo> infos = new ArrayList<>();
        infos.add(new SuggestedWordInfo("việt nam", 8, 10, SuggestedWordInfo.KIND_COMPLETION, "việt",
                5, 0));
        final SuggestedWords words = new SuggestedWords(infos, null, false, false, false, 1);
        // Shift modes 0, 5 and 3 give here lower case, a capital first letter and all capitals.
        assertEquals("việt nam", words.getWordWithShiftMode(0, 0));
        assertEquals("Việt nam", words.getWordWithShiftMode(0, 5));
        assertEquals("VIỆT NAM", words.getWordWithShiftMode(0, 3));
        // Only the words after the typed ones are appended.
        assertEquals("Nam", words.getAppendingWordWithShiftMode(0, 1));
        // Index 1 is past the single entry, and the result is null.
        assertEquals(null, words.getWordWithShiftMode(1, 0));
    }
}
