/*
 * Accumulates keyboard usage counts in memory and periodically writes them out through
 * CounterLogger. Callers bump the counters through synchronized increase methods on the single
 * instance. flushCounter then, under the same lock, logs each positive scalar counter and every
 * entry of the keyed maps, and then zeroes the scalars. A window start kept in default
 * SharedPreferences is loaded by initLogCounter and advanced during flushCounter.
 */
package com.quadeno.labankey.report;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.report.adlog.AdLogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

@SuppressLint("CommitPrefEdits")
public class KeyLogger {
    /**
     * Preference key for the start time of the current counting window; getCounterTime reads it
     * and updateStartCounterTime writes it.
     */
    private static final String PREF_COUNTER_TIME_ON_MAIN_KEYBOARD = "kb_count_time";

    /**
     * Type codes for increaseShareCounter; any other value is ignored there. They match the share
     * codes of the sticker ShareActivity (Zalo 0, Facebook 1, Messenger 2, other 3).
     */
    public static final int SHARE_ZL = 0;
    public static final int SHARE_FB = 1;
    public static final int SHARE_ME = 2;
    public static final int SHARE_OTHER = 3;
    /**
     * increaseShareCounter handles this like the share codes, but counts it in its own map under
     * the prefix dwn_.
     */
    public static final int DOWNLOAD = 4;

    /**
     * Start of the current counting window in milliseconds. It is 0 until initLogCounter loads it,
     * so a flushCounter before that treats the window as more than a day old.
     */
    private long mCounterStartTime = 0;
    private int mKeyStrokeCounter = 0;
    private int mWordTypeCounter = 0;
    private int mSuggestionTouchCounter = 0;
    private int mEmojiTouchCounter = 0;
    private int mSuggestionUpdateCounter = 0;
    /**
     * decreaseCorrectedWordsCounter can lower this, so it may be zero or negative at flush time.
     */
    private int mCorrectedWords = 0;
    /**
     * It is reset and logged with the others under code "cr".
     */
    private int mUnwillingCorrections;
    private int mEmojiSuggestionChosenCounter = 0;
    private int mEmojiMoreSuggestionChosenCounter = 0;
    private int mEmojiSearchChosenCounter = 0;
    private int mEmojiSuggestionUpdateCounter = 0;

    private int mEmojiSuggestionViewMore = 0;
    private int mEmojiSuggestionFirstChose = 0;
    private int mEmojiSuggestionMoreChose = 0;

    private int mEmojiReplace = 0;
    private int mEmojiInsert = 0;
    private int mEmojiInsertFromRow = 0;

    /**
     * Maps free-form counter codes to totals and is filled by increaseEmojiCounter; each key is
     * logged exactly as stored.
     */
    private HashMap<String, Integer> mEmojiCounters = CollectionUtils.newHashMap();

    /**
     * Per-sticker counts keyed by a prefix plus id, e.g. "stc_" + id. Each map is emptied only
     * after all its entries are logged.
     */
    private HashMap<String, Integer> mStickerCounters = CollectionUtils.newHashMap();
    /**
     * The share and download maps use the same key-to-count scheme, one map per
     * increaseShareCounter type, each with its own key prefix.
     */
    private HashMap<String, Integer> mShareFbCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareZlCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareMeCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareOtherCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mDownloadCounters = CollectionUtils.newHashMap();

    private static volatile KeyLogger sInstance;

    /**
     * Double-checked locking on the volatile field. The constructor does no work, so the window
     * start still has to be loaded with initLogCounter.
     */
    public static KeyLogger instance() {
        if (sInstance == null) {
            synchronized (KeyLogger.class) {
                if (sInstance == null) {
                    sInstance = new KeyLogger();
                }
            }
        }

        return sInstance;
    }

    private KeyLogger() {

    }

    /**
     * Restores the saved window start, or the start of today when none is saved; the counters keep
     * their values.
     */
    public void initLogCounter(Context context) {
        mCounterStartTime = getCounterTime(context);
    }

    /**
     * Every increase and decrease method is synchronized on the instance, the same lock the flush
     * thread holds while writing and resetting. A change therefore lands either in the current
     * batch or in the next one.
     */
    public synchronized void increaseKeyStrokeCounter() {
        ++mKeyStrokeCounter;
    }

    public synchronized void increaseWordTypeCounterByValue(int value) {
        mWordTypeCounter += value;
    }

    public synchronized void increaseSuggestionTouchCounterByValue(int value) {
        mSuggestionTouchCounter += value;
    }

    public synchronized void increaseEmojiKeyStrokeCounter() {
        ++mEmojiTouchCounter;
    }

    public synchronized void increaseSuggestionUpdateCounter() {
        ++mSuggestionUpdateCounter;
    }

    public synchronized void increaseCorrectedWordsCounter() {
        ++mCorrectedWords;
    }

    /**
     * Undoes an earlier correction count; nothing keeps the total from going below zero.
     */
    public synchronized void decreaseCorrectedWordsCounter() {
        --mCorrectedWords;
    }

    public synchronized void increaseUnwillingCorrectionCounter() {
        ++mUnwillingCorrections;
    }

    public synchronized void increaseEmojiSuggestionChosen() {
        mEmojiSuggestionChosenCounter++;
    }

    public synchronized void increaseEmojiMoreSuggestionChosen() {
        mEmojiMoreSuggestionChosenCounter++;
    }

    public synchronized void increaseEmojiSearchChosen() {
        mEmojiSearchChosenCounter++;
    }

    public synchronized void increaseEmojiUpdate() {
        mEmojiSuggestionUpdateCounter++;
    }

    public synchronized void increaseEmojiViewMore() {
        mEmojiSuggestionViewMore++;
    }

    public synchronized void increaseEmojiFirstChose() {
        mEmojiSuggestionFirstChose++;
    }

    public synchronized void increaseEmojiMoreChose() {
        mEmojiSuggestionMoreChose++;
    }

    public synchronized void increaseEmojiReplaceCounter() {
        mEmojiReplace++;
    }

    public synchronized void increaseEmojiInsertCounter() {
        mEmojiInsert++;
    }

    public synchronized void increaseEmojiInsertFromRowCounter() {
        mEmojiInsertFromRow++;
    }

    /**
     * Called only with the instance lock held, right after writeCounterToDb. It rereads the window
     * start from preferences, which picks up any new start that flushCounter committed before the
     * thread began. The keyed maps are not touched here.
     */
    private void resetLogCounter(Context context) {
        mCounterStartTime = getCounterTime(context);
        mKeyStrokeCounter = 0;
        mWordTypeCounter = 0;
        mSuggestionTouchCounter = 0;
        mEmojiTouchCounter = 0;
        mSuggestionUpdateCounter = 0;
        mCorrectedWords = 0;
        mUnwillingCorrections = 0;
        mEmojiSuggestionChosenCounter = 0;
        mEmojiMoreSuggestionChosenCounter = 0;
        mEmojiSearchChosenCounter = 0;
        mEmojiSuggestionUpdateCounter = 0;

        mEmojiSuggestionViewMore = 0;
        mEmojiSuggestionFirstChose = 0;
        mEmojiSuggestionMoreChose = 0;

        mEmojiReplace = 0;
        mEmojiInsert = 0;
        mEmojiInsertFromRow = 0;
    }

    /**
     * Uses commit rather than apply, so the new start is already stored when the flush thread's
     * resetLogCounter reads it back. Example: a saved start of yesterday 00:00 becomes today
     * 00:00.
     */
    private void updateStartCounterTime(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        final long lastCounterTime = ReportLogUtils.getStartTimeOfThisDay(); // date dd/MM/yyyy 00:00:00 am (hh:mm:ss sssss)
        sharedPreferences.edit().putLong(PREF_COUNTER_TIME_ON_MAIN_KEYBOARD, lastCounterTime).commit();
        mCounterStartTime = lastCounterTime;
    }

    /**
     * Returns the saved window start, or the start of today when nothing has been saved yet.
     */
    private long getCounterTime(Context context) {
        long startTimeOfThisDay = ReportLogUtils.getStartTimeOfThisDay(); //date dd/MM/yyyy 00:00:00 am (hh:mm:ss sssss)
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PREF_COUNTER_TIME_ON_MAIN_KEYBOARD, startTimeOfThisDay);
    }

    /**
     * Once the window is older than one day (AlarmManager.INTERVAL_DAY), it moves
     * to the start of today and an ad log is created for now. The counters are then written and
     * reset on a new thread.
     */
    public void flushCounter(final Context context) {
        // Example: a window that started yesterday at 00:00 and is flushed today at 10:00 is 34
        // hours old. That is more than the 24-hour INTERVAL_DAY, so the start moves. A flush at
        // 23:00 on the first day sees 23 hours and leaves the window as it is.
        if ((System.currentTimeMillis() - mCounterStartTime) > AlarmManager.INTERVAL_DAY) {
            updateStartCounterTime(context);
            AdLogUtils.createAdLogForDateAsync(context, System.currentTimeMillis());
        }
        // Writing and resetting share one synchronized block, so increments made while the flush
        // runs wait for it and count toward the next batch instead of being wiped.
        Thread loggerThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    synchronized (KeyLogger.this) {
                        writeCounterToDb(context);
                        resetLogCounter(context);
                    }
            }
        });
        // A new thread inherits the creating thread's priority, so the priority is set to normal
        // explicitly.
        loggerThread.setPriority(Thread.NORM_PRIORITY);
        loggerThread.start();
    }

    /**
     * Each scalar counter is logged under its own short code only when it is above zero. A zero or
     * negative total produces no entry but is still zeroed by resetLogCounter afterwards.
     */
    private void writeCounterToDb(Context context) {
        try{
            if (mKeyStrokeCounter > 0) {
                CounterLogger.log(context, "ks", mKeyStrokeCounter);
            }
            if (mWordTypeCounter > 0) {
                CounterLogger.log(context, "wt", mWordTypeCounter);
            }
            if (mSuggestionTouchCounter > 0) {
                CounterLogger.log(context, "sgt", mSuggestionTouchCounter);
            }
            if (mEmojiTouchCounter > 0) {
                CounterLogger.log(context, "emkst", mEmojiTouchCounter);
            }
            if (mSuggestionUpdateCounter > 0) {
                CounterLogger.log(context, "sgtupd", mSuggestionUpdateCounter);
            }
            if (mCorrectedWords > 0) {
                CounterLogger.log(context, "cw", mCorrectedWords);
            }
            if (mUnwillingCorrections > 0) {
                CounterLogger.log(context, "cr", mUnwillingCorrections);
            }
            if (mEmojiReplace > 0) {
                CounterLogger.log(context, "emoji_replace", mEmojiReplace);
            }
            if (mEmojiInsert > 0) {
                CounterLogger.log(context, "emoji_insert", mEmojiInsert);
            }

            if (mEmojiSuggestionChosenCounter > 0) {
                CounterLogger.log(context, "emsg", mEmojiSuggestionChosenCounter);
            }
            if (mEmojiMoreSuggestionChosenCounter > 0) {
                CounterLogger.log(context, "emsgm", mEmojiMoreSuggestionChosenCounter);
            }
            if (mEmojiSearchChosenCounter > 0) {
                CounterLogger.log(context, "emksts", mEmojiSearchChosenCounter);
            }
            if (mEmojiSuggestionUpdateCounter > 0) {
                CounterLogger.log(context, "emsgupdate", mEmojiSuggestionUpdateCounter);
            }
            if (mEmojiSuggestionViewMore > 0) {
                CounterLogger.log(context, "emsgviewmore", mEmojiSuggestionViewMore);
            }
            if (mEmojiSuggestionFirstChose > 0) {
                CounterLogger.log(context, "emsgtfirst", mEmojiSuggestionFirstChose);
            }
            if (mEmojiSuggestionMoreChose > 0) {
                CounterLogger.log(context, "emsgtmore", mEmojiSuggestionMoreChose);
            }
            if (mEmojiInsertFromRow > 0) {
                CounterLogger.log(context, "emkrst", mEmojiInsertFromRow);
            }
            // Map entries are logged with their keys as codes. The clear methods take the instance
            // lock, which this thread already holds; Java locks are reentrant, so these nested
            // calls do not block.
            if (mEmojiCounters != null && !mEmojiCounters.isEmpty()) {
                Set<Map.Entry<String, Integer>> entries = mEmojiCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries) {
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearEmojiCounter();
            }

            if (mStickerCounters != null && !mStickerCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mStickerCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearStickerCounter();
            }

            if (mShareFbCounters != null && !mShareFbCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mShareFbCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearShareFbCounter();
            }

            if (mShareZlCounters != null && !mShareZlCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mShareZlCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearShareZlFbCounter();
            }

            if (mShareMeCounters != null && !mShareMeCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mShareMeCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearShareMeCounter();
            }

            if (mShareOtherCounters != null && !mShareOtherCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mShareOtherCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearShareOtherCounter();
            }

            if (mDownloadCounters != null && !mDownloadCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mDownloadCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearDownloadCounter();
            }
        } catch (Exception ex) {
            // A failure stops the remaining logs for this flush. resetLogCounter still runs
            // afterwards and zeroes the scalars, while maps not yet reached keep their entries for
            // the next flush.
            CrashLogger.logException(ex);
        }
    }

    /**
     * Each clear method empties one keyed map under the instance lock. writeCounterToDb calls them
     * after logging, and outside callers can use them to drop pending counts.
     */
    public synchronized void clearEmojiCounter() {
        mEmojiCounters.clear();
    }

    public synchronized void clearStickerCounter() {
        mStickerCounters.clear();
    }

    public synchronized void clearShareFbCounter(){
        mShareFbCounters.clear();
    }

    public synchronized void clearShareZlFbCounter(){
        mShareZlCounters.clear();
    }
    public synchronized void clearShareMeCounter(){
        mShareMeCounters.clear();
    }
    public synchronized void clearShareOtherCounter(){
        mShareOtherCounters.clear();
    }
    public synchronized void clearDownloadCounter(){
        mDownloadCounters.clear();
    }

    /**
     * Adds increaseValue to the total under emojiCounterCode, or starts it at increaseValue when
     * the code is new. Example: calls with ("a", 2) and then ("a", 3) leave "a" at 5 until the
     * next flush.
     */
    public synchronized void increaseEmojiCounter(final String emojiCounterCode, final int increaseValue ) {
        if (mEmojiCounters == null) {
            return;
        }
        if (mEmojiCounters.containsKey(emojiCounterCode)) {
            int countValue = mEmojiCounters.get(emojiCounterCode);
            mEmojiCounters.put(emojiCounterCode, (countValue + increaseValue));
        } else {
            mEmojiCounters.put(emojiCounterCode, increaseValue);
        }
    }

    /**
     * Keys each sticker as "stc_" plus the id and counts one per call; a null id yields the key
     * "stc_null" through string concatenation. Example: two calls with "12" leave "stc_12" at 2.
     */
    public synchronized void increaseStickerCounter(String id) {
        String name = "stc_" + id;
        if (mStickerCounters != null){
            if (mStickerCounters.containsKey(name)){
                int value = mStickerCounters.get(name);
                mStickerCounters.put(name, value+1);
            }
            else {
                mStickerCounters.put(name, 1);
            }
        }

    }

    /**
     * Picks the map and key prefix for the type, then counts one per call under prefix plus id.
     * Each map is logged and cleared separately at flush. Example: id "7" shared twice with
     * SHARE_FB and once with SHARE_OTHER gives "shr_fb_7" = 2 and "shr_oth_7" = 1.
     */
    public synchronized void increaseShareCounter(String id, int type) {
        switch (type){
            case SHARE_FB:
                String name = "shr_fb_" + id;
                if (mShareFbCounters != null){
                    if (mShareFbCounters.containsKey(name)) {
                        int value = mShareFbCounters.get(name);
                        mShareFbCounters.put(name, value + 1);
                    } else {
                        mShareFbCounters.put(name, 1);
                    }
                }
                break;

            case SHARE_ZL:
                String name1 = "shr_zl_" + id;
                if (mShareZlCounters != null){
                    if (mShareZlCounters.containsKey(name1)) {
                        int value = mShareZlCounters.get(name1);
                        mShareZlCounters.put(name1, value + 1);
                    } else {
                        mShareZlCounters.put(name1, 1);
                    }
                }
                break;

            case SHARE_ME:
                String name2 = "shr_me_" + id;
                if (mShareMeCounters != null){
                    if (mShareMeCounters.containsKey(name2)) {
                        int value = mShareMeCounters.get(name2);
                        mShareMeCounters.put(name2, value + 1);
                    } else {
                        mShareMeCounters.put(name2, 1);
                    }
                }
                break;

            case SHARE_OTHER:
                String name3 = "shr_oth_" + id;
                if (mShareOtherCounters != null){
                    if (mShareOtherCounters.containsKey(name3)) {
                        int value = mShareOtherCounters.get(name3);
                        mShareOtherCounters.put(name3, value + 1);
                    } else {
                        mShareOtherCounters.put(name3, 1);
                    }
                }
                break;

            case DOWNLOAD:
                String name4 = "dwn_" + id;
                if (mDownloadCounters != null){
                    if (mDownloadCounters.containsKey(name4)) {
                        int value = mDownloadCounters.get(name4);
                        mDownloadCounters.put(name4, value + 1);
                    } else {
                        mDownloadCounters.put(name4, 1);
                    }
                }
                break;
        }

    }
}
