package com.quadeno.inputmethod.labankey;

import android.content.Context;

import com.quadeno.labankey.settings.ui.suggestion.ExternalDictionary;

import java.io.File;
import java.util.Locale;

/**
 * Finds and opens the main dictionary of a locale: the Vietnamese one that
 * DictionaryDownloadManager unzips into files/dictionaries/main_vi_ver4, or a dictionary
 * downloaded from the suggestion dictionary screen (ExternalDictionary) for other languages.
 */
public final class DictionaryFactory {
    // Where DictionaryDownloadManager puts what it fetches (its DICTIONARY_FOLDER, MAIN_DICT_FOLDER,
    // EMOJI_FOLDER and EMOJI_FILE): named here too, so the dictionaries open without the service.
    private static final String DICTIONARY_FOLDER = "dictionaries";
    private static final String MAIN_DICT_FOLDER = "main_vi_ver4";
    private static final String EMOJI_FOLDER = "emojiFinal";
    private static final String EMOJI_FILE = "emoji.dict";
    // The data file inside the main dictionary folder.
    public static final String MAIN_DICT_FILE = "main_vi.dict";

    private DictionaryFactory() {
    }

    /**
     * The main dictionary file of the locale, whether or not it is there yet.
     */
    public static File getMainDictionaryFile(final Context context, final Locale locale) {
        if ("vi".equals(locale.getLanguage())) {
            return new File(new File(new File(context.getFilesDir(), DICTIONARY_FOLDER),
                    MAIN_DICT_FOLDER), MAIN_DICT_FILE);
        }
        return new File(ExternalDictionary.getExternalDictionaryFilePath(context,
                locale.getLanguage()));
    }

    /**
     * The emoji list, whether or not it is there yet.
     */
    public static File getEmojiDictionaryFile(final Context context) {
        return new File(new File(new File(context.getFilesDir(), DICTIONARY_FOLDER), EMOJI_FOLDER),
                EMOJI_FILE);
    }

    public static boolean isDictionaryAvailable(final Context context, final Locale locale) {
        return getMainDictionaryFile(context, locale).isFile();
    }

    /**
     * The main dictionary as a collection of its read-only parts; empty when the file is missing.
     */
    public static DictionaryCollection createMainDictionaryFromManager(final Context context,
                                                                       final Locale locale) {
        final DictionaryCollection collection = new DictionaryCollection(Dictionary.TYPE_MAIN);
        final File file = getMainDictionaryFile(context, locale);
        if (file.isFile()) {
            final ReadOnlyBinaryDictionary dictionary = new ReadOnlyBinaryDictionary(
                    file.getAbsolutePath(), 0, file.length(), false, locale, Dictionary.TYPE_MAIN);
            if (dictionary.isValidDictionary()) {
                collection.addDictionary(dictionary);
            } else {
                dictionary.close();
            }
        }
        return collection;
    }
}
