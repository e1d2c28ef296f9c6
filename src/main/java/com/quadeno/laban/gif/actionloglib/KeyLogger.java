/*
 * Process-wide singleton that counts usage in memory and periodically hands the counts to
 * CounterLogger. Scalar counters track key strokes, words, and suggestion touches and updates. Six
 * maps hold per-id counts for stickers, the four share targets and downloads, each keyed with its
 * own prefix. flushCounter rolls the stored day start forward when more than a day has passed. A
 * new thread then logs every positive counter, empties the maps and zeroes the scalars while
 * holding the instance lock.
 */
package com.quadeno.laban.gif.actionloglib;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;

import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.laban.gif.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.adlog.AdLogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Counts key strokes, typed words, suggestion use, stickers, shares and downloads,
 * and writes the counts to the counter log on flush.
 */
@SuppressLint("CommitPrefEdits")
public class KeyLogger {
    /**
     * Created on the first call to instance() and reused for the life of the process.
     */
    private static KeyLogger sInstance;
    /**
     * Preference key for the start of the current counter day; updateStartCounterTime writes it
     * and getCounterTime reads it.
     */
    private static final String PREF_COUNTER_TIME_ON_MAIN_KEYBOARD = "zkb_count_time";

    /**
     * Type codes for increaseShareCounter; each selects one map and key prefix (shr_fb_, shr_zl_,
     * shr_me_, shr_oth_, dwn_). Any other value matches no case and is ignored.
     */
    public static final int SHARE_FB = 0;
    public static final int SHARE_ZL = 1;
    public static final int SHARE_ME = 2;
    public static final int SHARE_OTHER = 3;
    public static final int DOWNLOAD = 4;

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

    /**
     * Start of the current day window. A reset reloads the stored start, so flushCounter starts a
     * new window only once a day has passed.
     */
    private long mCounterStartTime = 0L;
    /**
     * Scalar counts since the last flush; each is logged only when positive and zeroed by
     * resetLogCounter.
     */
    private int mKeyStrokeCounter = 0;
    private int mWordTypeCounter = 0;
    private int mSuggestionTouchCounter = 0;
    private int mSuggestionUpdateCounter = 0;
    /**
     * Per-id counts keyed by prefixed names such as stc_42; each map is emptied right after its
     * entries are logged.
     */
    private HashMap<String, Integer> mStickerCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareFbCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareZlCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareMeCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mShareOtherCounters = CollectionUtils.newHashMap();
    private HashMap<String, Integer> mDownloadCounters = CollectionUtils.newHashMap();

    private KeyLogger() {
    }

    /**
     * Seeds the window start from the stored day start, or from today's start when none is stored.
     * Without this call the start stays 0, so the first flushCounter always opens a new day.
     */
    public void initLogCounter(Context context) {
        mCounterStartTime = getCounterTime(context);
    }

    public synchronized void increaseKeyStrokeCounter() {
        ++mKeyStrokeCounter;
    }

    /**
     * Adds a whole batch at once; a negative value lowers the total, and a total of zero or less
     * is skipped at flush.
     */
    public synchronized void increaseWordTypeCounterByValue(int word) {
        mWordTypeCounter += word;
    }

    public synchronized void increaseSuggestionTouchCounterByValue(int value) {
        mSuggestionTouchCounter += value;
    }

    public synchronized void increaseSuggestionUpdateCounter() {
        ++mSuggestionUpdateCounter;
    }

    /**
     * Only the scalars are zeroed here; writeCounterToDb empties the maps. Reloading the start
     * from preferences picks up any new day that updateStartCounterTime stored.
     */
    private void resetLogCounter(Context context) {
        mCounterStartTime = getCounterTime(context);
        mKeyStrokeCounter = 0;
        mWordTypeCounter = 0;
        mSuggestionTouchCounter = 0;
        mSuggestionUpdateCounter = 0;
    }

    private void updateStartCounterTime(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The value from ReportLogUtils.getStartTimeOfThisDay is stored, not the current time, so
        // each window's start comes from that method.
        long time = ReportLogUtils.getStartTimeOfThisDay();
        // commit writes synchronously, so the new start is already stored before the logger
        // thread's resetLogCounter reads it back.
        prefs.edit().putLong(PREF_COUNTER_TIME_ON_MAIN_KEYBOARD, time).commit();
        mCounterStartTime = time;
    }

    private long getCounterTime(Context context) {
        // Falls back to the start of today when the key has never been written.
        long defaultTime = ReportLogUtils.getStartTimeOfThisDay();
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getLong(PREF_COUNTER_TIME_ON_MAIN_KEYBOARD, defaultTime);
    }

    /**
     * Example: if the window began 25 hours ago, the start moves to today's start and an ad log
     * for the current time is requested asynchronously; at 23 hours nothing changes. Counters are
     * written on every call either way.
     */
    public void flushCounter(final Context context) {
        // more than a day since the counter start time
        if (System.currentTimeMillis() - mCounterStartTime > DateUtils.DAY_IN_MILLIS) {
            updateStartCounterTime(context);
            AdLogUtils.createAdLogForDateAsync(context, System.currentTimeMillis());
        }

        // The write and the reset run on one thread holding the instance lock. Synchronized
        // increments therefore wait until both finish, and no count can land between logging and
        // zeroing.
        Thread loggerThread = new Thread(new Runnable() {
            public void run() {
                synchronized (KeyLogger.this) {
                    writeCounterToDb(context);
                    resetLogCounter(context);
                }
            }
        });
        loggerThread.setPriority(Thread.NORM_PRIORITY);
        loggerThread.start();

    }

    /**
     * Called only from flushCounter's thread under the instance lock. An exception stops the
     * remaining writes and goes to CrashLogger; maps not yet reached keep their entries for the
     * next flush.
     */
    private void writeCounterToDb(Context context) {
        try {
            // The codes ks, wt, sgt and sgtupd name the four scalar counters in the log.
            if (mKeyStrokeCounter > 0)
                CounterLogger.log(context, "ks", mKeyStrokeCounter);

            if (mWordTypeCounter > 0)
                CounterLogger.log(context, "wt", mWordTypeCounter);

            if (mSuggestionTouchCounter > 0)
                CounterLogger.log(context, "sgt", mSuggestionTouchCounter);

            if (mSuggestionUpdateCounter > 0)
                CounterLogger.log(context, "sgtupd", mSuggestionUpdateCounter);

            // Each map is logged entry by entry and then emptied; an empty map is skipped with no
            // call to CounterLogger.
            if (mStickerCounters != null && !mStickerCounters.isEmpty()){
                Set<Map.Entry<String, Integer>> entries = mStickerCounters.entrySet();
                for (Map.Entry<String, Integer> entry : entries){
                    CounterLogger.log(context, entry.getKey(), entry.getValue());
                }
                clearEmojiCounter();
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
            CrashLogger.logException(ex);
        }
    }

    /**
     * Drops pending sticker counts without logging them; writeCounterToDb calls it right after
     * logging them.
     */
    public void clearEmojiCounter() {
        mStickerCounters.clear();
    }

    public void clearShareFbCounter(){
        mShareFbCounters.clear();
    }

    /**
     * Empties the map filled by the SHARE_ZL case.
     */
    public void clearShareZlFbCounter(){
        mShareZlCounters.clear();
    }
    public void clearShareMeCounter(){
        mShareMeCounters.clear();
    }
    public void clearShareOtherCounter(){
        mShareOtherCounters.clear();
    }
    public void clearDownloadCounter(){
        mDownloadCounters.clear();
    }

    /**
     * The key is stc_ plus id: the first use stores 1 and each later use adds 1, so three calls
     * with id 7 leave stc_7 at 3.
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
     * Each case builds a key from its own prefix and counts it the same way increaseStickerCounter
     * does. For example, SHARE_ME with id 5 called twice gives shr_me_5 = 2, which is logged and
     * removed at the next flush.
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

            // DOWNLOAD is handled by this share method but keeps its own map and the dwn_ prefix.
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
