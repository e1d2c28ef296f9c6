/*
 * Keeps a per-locale history dictionary and decides when it should be written to disk. Word and
 * n-gram additions set an in-memory modified flag. needsToFlush combines that flag with a force
 * flag and the last flush time, which is kept in the default SharedPreferences so it lasts across
 * restarts. asyncFlushBinaryDictionary consumes the modified flag, requests the write, then
 * records the flush state. Instance lookup, caching and closing are delegated to
 * PersonalizationHelper.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.text.format.DateUtils;

import java.util.Locale;

/**
 * Both flags are volatile because needsToFlush reads them without taking the dictionary's lock.
 */
public class UserHistoryDictionary extends UserHistoryDictionaryBase {
    public static final String NAME = UserHistoryDictionary.class.getSimpleName();
    private static final String TAG = UserHistoryDictionary.NAME;

    private static final String PREF_HAS_NEWLY_FLUSHED_TO_DISK_KEY = "has-newly-flushed-to-disk";
    private static final String PREF_LAST_FLUSHED_TIMESTAMP_KEY = "last-flushed-timestamp";
    private static final long FLUSH_INTERVAL_IN_MILLIS = DateUtils.HOUR_IN_MILLIS;

    /**
     * Set by any word or n-gram addition; cleared only when a flush is actually requested.
     */
    private volatile boolean mIsModified = false;
    private volatile boolean mIsForceFlush = false;
    private SharedPreferences mPref;

    /**
     * The name is built from NAME and the locale; the type is "history" and no explicit file is
     * passed.
     */
    public UserHistoryDictionary(final Context context, final Locale locale) {
        super(context, getDictName(NAME, locale, null), locale, "history", null);
        mPref = PreferenceManager.getDefaultSharedPreferences(context);
        mIsModified = false;
    }

    public static UserHistoryDictionary getDictionary(final Context context, final Locale locale) {
        return PersonalizationHelper.getUserHistoryDictionary(context, locale);
    }

    /**
     * Calls without a locale fall back to LocaleUtils.VN.
     */
    public static UserHistoryDictionary getDictionary(final Context context) {
        return getDictionary(context, LocaleUtils.VN);
    }

    public static UserHistoryDictionary getCachedDictionary(final Locale locale) {
        return PersonalizationHelper.getUserHistoryDictionaryFromCache(locale);
    }

    public static UserHistoryDictionary getCachedDictionary() {
        return getCachedDictionary(LocaleUtils.VN);
    }

    public static void closeDictionary(final Locale locale) {
        PersonalizationHelper.closeUserHistoryDictionary(locale);
    }

    /**
     * Marking first is required, because reloadDictionaryIfRequired only reloads when a reload has
     * been flagged.
     */
    public void forceReload() {
        this.setNeedsReload();
        this.reloadDictionaryIfRequired();
    }

    /**
     * Blank or whitespace-only input is dropped before trimming. For example, "  xin  " is stored
     * as "xin", while a word longer than 48 characters after trimming is ignored.
     */
    public static void addUnigramWord(final UserHistoryDictionary dict, final String word,
                                      final boolean isNotAWord, final int timestamp, final DistracterFilter distracterFilter) {
        if (TextUtils.isEmpty(word) || TextUtils.getTrimmedLength(word) == 0) {
            return;
        }
        final String trimmedWord = word.trim();
        final int trimmedWordLen = trimmedWord.length();
        if (trimmedWordLen > 48) {
            return;
        }
        // Stored with probability 2 and no shortcut, filtered through the distracter filter.
        dict.addUnigramEntryWithCheckingDistracter(trimmedWord, 2,
                null, -1, isNotAWord, false, timestamp, distracterFilter);
        // Sets the flag under the dictionary's monitor, the same lock asyncFlushBinaryDictionary
        // checks it under.
        setModified(dict, true);
    }

    @Override
    public void addNgramEntries(final String[] prevWordsContext, final int contextStartIndexInPrevWordsContext,
                                final int ngramSize, final int bigramFrequency, final Dictionary mainDict) {
        super.addNgramEntries(prevWordsContext, contextStartIndexInPrevWordsContext, ngramSize, bigramFrequency, mainDict);
        // The flag is set as soon as the write task is queued, before that task has run.
        setModified(true);
    }

    @Override
    public void asyncFlushBinaryDictionary() {
        // The check and clear happen together under the lock, so two concurrent callers cannot
        // both pass for one set of changes.
        synchronized (this) {
            if (!isModified()) {
                return;
            }
            setModified(false);
        }
        super.asyncFlushBinaryDictionary();
        // The modified flag is cleared before the flush is requested. Clearing the force flag and
        // recording the time happen only after the flush has been requested.
        synchronized (this) {
            setForceFlush(false);
            markHasNewlyFlushedToDisk(true);
            updateLastFlushedTimestamp(System.currentTimeMillis());
        }
    }

    public boolean isModified() {
        return mIsModified;
    }

    public void setModified(final boolean isModified) {
        mIsModified = isModified;
    }

    public boolean isForceFlush() {
        return mIsForceFlush;
    }

    public void setForceFlush(final boolean isForceFlush) {
        mIsForceFlush = isForceFlush;
    }

    public static void setModified(final UserHistoryDictionary dict, final boolean isModified) {
        synchronized (dict) {
            dict.setModified(isModified);
        }
    }

    public boolean hasNewlyFlushedToDisk() {
        return mPref.getBoolean(PREF_HAS_NEWLY_FLUSHED_TO_DISK_KEY, false);
    }

    public void markHasNewlyFlushedToDisk(final boolean hasNewlyFlushedToDisk) {
        mPref.edit().putBoolean(PREF_HAS_NEWLY_FLUSHED_TO_DISK_KEY, hasNewlyFlushedToDisk).apply();
    }

    /**
     * A stored value of 0 means no flush has ever been recorded, so the first modification can
     * flush at once. Otherwise a flush is due after an hour. For example, last = 1,000,000 and now
     * = 4,600,000 gives a difference of 3,600,000, which equals HOUR_IN_MILLIS, so the method
     * returns true.
     */
    public boolean needsToFlush() {
        final long lastFlushedTimestamp = mPref.getLong(PREF_LAST_FLUSHED_TIMESTAMP_KEY, 0);
        return isModified() && (isForceFlush()
                || lastFlushedTimestamp <= 0
                || System.currentTimeMillis() - lastFlushedTimestamp >= FLUSH_INTERVAL_IN_MILLIS);
    }

    public void updateLastFlushedTimestamp(final long timestamp) {
        mPref.edit().putLong(PREF_LAST_FLUSHED_TIMESTAMP_KEY, timestamp).apply();
    }
}
