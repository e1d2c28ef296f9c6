package com.quadeno.inputmethod.labankey;

import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

/**
 * Shared pieces of the dictionary tests: the shipped word list, a composer holding a typed word.
 */
final class DictionaryTestUtils {
    // The main Vietnamese word list, as the files server serves it.
    static final File MAIN_DICT = new File(
            "servers/files.example/sticker_dictionary/dictProduct/main_vi_ver4/main_vi.dict");

    static {
        System.loadLibrary("jni_labanime");
    }

    private DictionaryTestUtils() {
    }

    /**
     * A composer holding the typed word, as VietComposer leaves it after processing keys.
     */
    static WordComposer typed(final String word) {
        final WordComposer composer = new WordComposer();
        word.codePoints().forEach(codePoint -> composer.add(codePoint, -1, -1, false));
        return composer;
    }

    static ReadOnlyBinaryDictionary openMain() {
        return new ReadOnlyBinaryDictionary(MAIN_DICT.getAbsolutePath(), 0, MAIN_DICT.length(),
                false, LocaleUtils.VN, "main");
    }

    /**
     * Puts the word list where DictionaryDownloadManager unzips it.
     */
    static void installMain(final android.content.Context context) throws Exception {
        final File target = DictionaryFactory.getMainDictionaryFile(context, LocaleUtils.VN);
        target.getParentFile().mkdirs();
        Files.copy(MAIN_DICT.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    static List<String> words(final List<SuggestedWordInfo> infos) {
        final ArrayList<String> words = new ArrayList<>();
        for (final SuggestedWordInfo info : infos) {
            words.add(info.mWord);
        }
        return words;
    }
}
