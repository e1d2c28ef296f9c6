package com.quadeno.inputmethod.labankey;

/**
 * This is a basic container class that holds the info on a word list.
 */
public final class WordListInfo {
    // The ID of this word list.
    public final String mId;
    // The locale for this word list.
    public final String mLocale;
    // The "checksum" of this word list.
    public final String mRawChecksum;

    /**
     * Constructs a word list information.
     */
    public WordListInfo(final String id, final String locale,
            final String rawChecksum) {
        // Values are stored as given, with no null or format checks.
        mId = id;
        mLocale = locale;
        mRawChecksum = rawChecksum;
    }
}
