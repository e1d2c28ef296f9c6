/*
 * Tests the dictionary readers on Vietnamese data. It covers prefix suggestions ordered by score,
 * finding words typed without marks or with a slip, word pairs raising or predicting the next
 * word, and correction of unmarked or raw-key input. It also covers missing and headerless files,
 * reading a slice of a packed file, emoji lookup with pick feedback, and the served zip matching
 * its listed MD5. mMain is opened for each test instance and closed in tearDown. suggest and
 * correct wrap the long argument lists with fixed defaults.
 */
package com.quadeno.inputmethod.labankey;

import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.typed;
import static com.quadeno.inputmethod.labankey.DictionaryTestUtils.words;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONObject;
import org.json.JSONArray;

@RunWith(RobolectricTestRunner.class)
public class BinaryDictionaryTest {
    /**
     * JUnit makes a new instance for each test, so each test gets its own open dictionary, which
     * tearDown closes.
     */
    private final ReadOnlyBinaryDictionary mMain = DictionaryTestUtils.openMain();

    @After
    public void tearDown() {
        mMain.close();
    }

    /**
     * An empty PrevWordsInfo means no context. Otherwise the previous word is given as a one-word
     * context.
     */
    private ArrayList<SuggestedWordInfo> suggest(final String typedWord, final String prevWord) {
        final PrevWordsInfo prev = prevWord == null ? new PrevWordsInfo()
                : new PrevWordsInfo(new PrevWordsInfo.WordInfo(prevWord));
        // true turns prediction on, as the false case in nextWordPredictionsComeFromThePairs
        // shows. The remaining arguments are left null, 0 or false.
        return mMain.getSuggestions(null, typed(typedWord), prev, null,
                new SettingsValuesForSuggestion(true), 0, null, false, 0);
    }

    @Test
    public void suggestionsForAPrefixComeByFrequency() {
        final ArrayList<SuggestedWordInfo> suggestions = suggest("nh", null);
        assertEquals("những", suggestions.get(0).mWord);
        assertEquals("nhiều", suggestions.get(1).mWord);
        assertEquals("như", suggestions.get(2).mWord);
        // Starts at 1 so that each entry is compared with the one before it. The top three are
        // checked by name above.
        for (int i = 1; i < suggestions.size(); i++) {
            assertTrue(suggestions.get(i).mWord.startsWith("nh"));
            // Scores must never rise down the list.
            assertTrue(suggestions.get(i - 1).mScore >= suggestions.get(i).mScore);
        }
        // The typed part is kept for the strip to show faded.
        assertEquals("nh", suggestions.get(0).getTypedWordForDisplaying());
    }

    @Test
    public void lettersWithoutMarksAndSlipsFindTheMarkedWord() {
        // Plain letters without marks must reach the marked word as the top suggestion.
        assertEquals("người", suggest("nguoi", null).get(0).mWord);
        // One swapped pair of letters.
        assertTrue(words(suggest("khnog", null)).contains("không"));
    }

    @Test
    public void aPairRaisesTheWordThatFollowsThePreviousWord() {
        // With no context, cho leads. After xin, the pair lifts chào above it.
        assertEquals("cho", suggest("ch", null).get(0).mWord);
        assertEquals("chào", suggest("ch", "xin").get(0).mWord);
    }

    @Test
    public void nextWordPredictionsComeFromThePairs() {
        assertEquals("chào", suggest("", "xin").get(0).mWord);
        assertEquals("ơn", suggest("", "cảm").get(0).mWord);
        // An empty typed word with no previous word gives nothing, so predictions depend on a
        // previous word.
        assertTrue(suggest("", null).isEmpty());
        // Prediction switched off.
        assertTrue(mMain.getSuggestions(null, typed(""),
                new PrevWordsInfo(new PrevWordsInfo.WordInfo("xin")), null,
                new SettingsValuesForSuggestion(false), 0, null, false, 0).isEmpty());
    }

    /**
     * The 1 after the null is the correction level, and inputMethod picks how raw key input is
     * read. In aWordTypedWithoutMarksOrAsRawKeysIsCorrected, 0 reads nguwowif as người and 1 reads
     * ngu7o7i2 as người.
     */
    private String correct(final String typedWord, final int inputMethod) {
        final SuggestedWordInfo correction = mMain.getCorrection(typed(typedWord),
                new PrevWordsInfo(), null, null, 0, null, 1, inputMethod, 0, 0, 0, 0, 0, 0, 0, 0);
        // Returns null when no correction is offered, so assertNull checks that a word is left as
        // typed.
        return correction == null ? null : correction.mWord;
    }

    @Test
    public void aWordTypedWithoutMarksOrAsRawKeysIsCorrected() {
        assertEquals("không", correct("khong", 0));
        assertEquals("người", correct("nguwowif", 0));
        assertEquals("người", correct("ngu7o7i2", 1));
        // A slip on a word of three letters or more.
        assertEquals("không", correct("kgông", 0));
        // A word of the dictionary stands; correction level 0 is off.
        assertNull(correct("ban", 0));
        // The same input as the first check, with level 0 in place of 1, gives no correction.
        assertNull(mMain.getCorrection(typed("khong"), new PrevWordsInfo(), null, null, 0, null,
                0, 0, 0, 0, 0, 0, 0, 0, 0, 0));
    }

    @Test
    public void anAbsentDictionaryGivesNothing() {
        // A path that does not exist must give an invalid reader rather than a thrown error.
        final ReadOnlyBinaryDictionary absent = new ReadOnlyBinaryDictionary(
                "/nonexistent/main_vi.dict", 0, 0, false, LocaleUtils.VN, "main");
        assertFalse(absent.isValidDictionary());
        // Even with null settings, an invalid dictionary returns an empty list.
        assertTrue(absent.getSuggestions(null, typed("nh"), new PrevWordsInfo(), null, null, 0,
                null, false, 0).isEmpty());
        assertNull(absent.getCorrection(typed("khong"), new PrevWordsInfo(), null, null, 0, null,
                1, 0, 0, 0, 0, 0, 0, 0, 0, 0));
        // -1 is the frequency for a word that is not found.
        assertEquals(-1, absent.getFrequency("không"));
        absent.close();
    }

    @Test
    public void aFileWithoutTheHeaderIsNoDictionary() throws Exception {
        final java.io.File file = java.io.File.createTempFile("plain", ".txt");
        // A word line with no header line first, which must not be taken as a dictionary.
        Files.write(file.toPath(), "w\tkhông\t10\n".getBytes("UTF-8"));
        assertFalse(new BinaryDictionary(file.getPath(), 0, 0, false, LocaleUtils.VN, "main",
                false).isValidDictionary());
        file.delete();
    }

    @Test
    public void aDictionaryIsReadAtItsOffsetAndLength() throws Exception {
        // A header line, then one word with frequency 10. dict.length counts UTF-8 bytes, which
        // for phở is more than its character count.
        final byte[] dict = "labankey-dictionary 1\nw\tphở\t10\n".getBytes("UTF-8");
        final java.io.File file = java.io.File.createTempFile("packed", ".bin");
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Four leading bytes, so the dictionary starts at offset 4.
        out.write("xxxx".getBytes("UTF-8"));
        out.write(dict);
        out.write("w\tbún\t10\n".getBytes("UTF-8"));
        Files.write(file.toPath(), out.toByteArray());
        // Offset 4 and length dict.length cover only the embedded dictionary, so bún, written
        // after it, is outside the slice and gives -1.
        final BinaryDictionary binary = new BinaryDictionary(file.getPath(), 4, dict.length,
                false, LocaleUtils.VN, "main", false);
        assertEquals(10, binary.getFrequency("phở"));
        assertEquals(-1, binary.getFrequency("bún"));
        binary.close();
        file.delete();
    }

    @Test
    public void emojiAreFoundByKeywordAndPickingRaisesThem() throws Exception {
        final java.io.File file = java.io.File.createTempFile("emoji", ".dict");
        // Emoji lines hold a keyword, an emoji and a score. Two entries share the keyword cười
        // with scores 10 and 11, and one has the longer keyword cười lớn.
        Files.write(file.toPath(), ("labankey-dictionary 1\ne\tcười\t😀\t10\ne\tcười\t😂\t11\n"
                + "e\tcười lớn\t🤣\t5\n").getBytes("UTF-8"));
        final ReadOnlyBinaryDictionary emoji = new ReadOnlyBinaryDictionary(file.getPath(), 0, 0,
                false, LocaleUtils.VN, "emoji");
        // The prefix cư matches the keywords, and the score-11 emoji comes first.
        assertEquals("😂", emoji.searchEmoji("cư", null, null, 0, null, false).get(0).mWord);
        // Two picks of the score-10 emoji must lift it above the score-11 one in the next lookup.
        emoji.feedbackPickedEmoji("😀".codePoints().toArray());
        emoji.feedbackPickedEmoji("😀".codePoints().toArray());
        final ArrayList<SuggestedWordInfo> found = emoji.getEmojiSuggestions("cười", null, null,
                null, null, 0, null, false);
        assertEquals("😀", found.get(0).mWord);
        // mShouldAppend is set on the emoji suggestion.
        assertTrue(found.get(0).mShouldAppend);
        // Only the two entries for the exact keyword cười are returned, not the one under cười
        // lớn.
        assertEquals(2, found.size());
        emoji.close();
        file.delete();
    }

    @Test
    public void theServedZipHoldsTheWordListUnderItsListedMd5() throws Exception {
        // A path relative to the working directory the tests run from.
        final String folder = "servers/files.example/sticker_dictionary/dictProduct/";
        final JSONObject entry = new JSONArray(new String(Files.readAllBytes(
                Paths.get(folder + "data_file")), "UTF-8")).getJSONObject(0);
        final byte[] zip = Files.readAllBytes(Paths.get(folder + "main_vi_ver4.zip"));
        // %032x pads to 32 hex digits, because BigInteger drops leading zeros from the digest.
        final String md5 = String.format("%032x",
                new BigInteger(1, MessageDigest.getInstance("MD5").digest(zip)));
        assertEquals(entry.getString("zipMd5"), md5);
        assertTrue(entry.getString("fileLink").endsWith("/dictProduct/main_vi_ver4.zip"));
        try (ZipInputStream in = new ZipInputStream(new FileInputStream(folder + "main_vi_ver4.zip"))) {
            // Only the first entry is checked. Its name ties the zip to the main dictionary file
            // name.
            final ZipEntry zipEntry = in.getNextEntry();
            assertEquals("main_vi_ver4/" + DictionaryFactory.MAIN_DICT_FILE, zipEntry.getName());
            final ByteArrayOutputStream content = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // read returns -1 at the end of the entry, which ends the loop.
            for (int n; (n = in.read(buffer)) > 0; ) {
                content.write(buffer, 0, n);
            }
            // The unzipped bytes must equal the test's main dictionary file exactly.
            assertTrue(java.util.Arrays.equals(
                    Files.readAllBytes(DictionaryTestUtils.MAIN_DICT.toPath()), content.toByteArray()));
        }
    }
}
