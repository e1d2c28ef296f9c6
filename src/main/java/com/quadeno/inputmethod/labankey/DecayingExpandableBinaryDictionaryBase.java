package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.text.format.DateUtils;

import java.io.File;
import java.util.Locale;

/**
 * An updatable dictionary whose learned words fade: words and pairs not used for
 * FORGETTING_PERIOD_IN_SECONDS are dropped, checked at most once per GC_INTERVAL_IN_MILLIS.
 */
public abstract class DecayingExpandableBinaryDictionaryBase extends ExpandableBinaryDictionary {
    private static final int FORGETTING_PERIOD_IN_SECONDS = (int) (90 * DateUtils.DAY_IN_MILLIS / 1000);
    private static final long GC_INTERVAL_IN_MILLIS = DateUtils.DAY_IN_MILLIS;

    private long mLastGcTime = System.currentTimeMillis();

    protected DecayingExpandableBinaryDictionaryBase(final Context context, final String dictName,
                                                     final Locale locale, final String dictType,
                                                     final File dictFile) {
        super(context, dictName, locale, dictType, dictFile);
    }

    /**
     * Learned contents live only in the dictionary's own file.
     */
    @Override
    protected void loadInitialContentsLocked() {
    }

    /**
     * Drops the entries not used for the forgetting period, when the last check is a GC interval
     * old. The write lock is held. With mindsBlockByGC false it never runs on this call.
     */
    protected void runGCIfRequiredLocked(final boolean mindsBlockByGC) {
        final long now = System.currentTimeMillis();
        final BinaryDictionary dictionary = getBinaryDictionary();
        if (!mindsBlockByGC || dictionary == null || now - mLastGcTime < GC_INTERVAL_IN_MILLIS) {
            return;
        }
        mLastGcTime = now;
        dictionary.forgetEntriesOlderThan((int) (now / 1000) - FORGETTING_PERIOD_IN_SECONDS);
    }

    /**
     * Learns a word in the background; a word the filter finds a distracter is kept as not a word.
     */
    public void addUnigramEntryWithCheckingDistracter(final String word, final int probability,
            final String shortcutTarget, final int shortcutProbability, final boolean isNotAWord,
            final boolean isBlacklisted, final int timestamp,
            final DistracterFilter distracterFilter) {
        reloadDictionaryIfRequired();
        asyncExecuteTaskWithWriteLock(new Runnable() {
            @Override
            public void run() {
                runGCIfRequiredLocked(true /* mindsBlockByGC */);
                final boolean isDistracter = distracterFilter != null
                        && distracterFilter.isDistracterToWordsInDictionaries(word);
                addUnigramLocked(word, probability, shortcutTarget, shortcutProbability,
                        isNotAWord || isDistracter, isBlacklisted, timestamp);
            }
        });
    }
}
