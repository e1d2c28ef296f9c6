package com.quadeno.labankey.settings.ui.suggestion;

import android.content.Context;

import com.quadeno.inputmethod.labankey.Servers;

import java.io.File;

/**
 * Suggestion dictionaries of other languages than Vietnamese, downloaded from the suggestion
 * dictionary screen into files/external_dictionaries/LANGUAGE.dict (the format of
 * docs/dictionary-format.md). Vietnamese comes with the keyboard (DictionaryDownloadManager);
 * English is the language offered for download, all English locales sharing the file "en".
 */
public final class ExternalDictionary {
    private static final String DOWNLOAD_URL = "https://files.example/sticker_dictionary/external/";
    private static final String FOLDER = "external_dictionaries";
    private static final String EXTENSION = ".dict";

    public enum ExternalDictionarySupportStatus {
        NOT_SUPPORT, SUPPORT_DOWNLOAD, DOWNLOADED
    }

    private ExternalDictionary() {
    }

    private static String language(final String localeCode) {
        final int sep = localeCode.indexOf('_');
        return sep < 0 ? localeCode : localeCode.substring(0, sep);
    }

    /**
     * Vietnamese, whose dictionary the keyboard fetches by itself.
     */
    public static boolean isDefaultSupportDictionaryLanguage(final String localeCode) {
        return localeCode != null && "vi".equals(language(localeCode));
    }

    public static boolean isDownloadableFromLabanServer(final String localeCode) {
        return localeCode != null && "en".equals(language(localeCode));
    }

    public static String getDownloadLink(final String language) {
        return Servers.map(DOWNLOAD_URL + language(language) + EXTENSION);
    }

    public static String getExternalDictionaryFilePath(final Context context, final String language) {
        final File folder = new File(context.getFilesDir(), FOLDER);
        folder.mkdirs();
        return new File(folder, language(language) + EXTENSION).getAbsolutePath();
    }

    /**
     * Whether the dictionary of the language has been downloaded (a non-empty file).
     */
    public static boolean isExternalDictionaryUsable(final Context context, final String language) {
        final File file = new File(getExternalDictionaryFilePath(context, language));
        return file.isFile() && file.length() > 0;
    }

    public static boolean removeExternalDictionaryFile(final Context context, final String language) {
        return new File(getExternalDictionaryFilePath(context, language)).delete();
    }
}
