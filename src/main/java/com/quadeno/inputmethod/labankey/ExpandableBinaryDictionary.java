package com.quadeno.inputmethod.labankey;

import android.content.Context;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.locks.ReentrantReadWriteLock;

/**
 * An updatable dictionary kept in the folder files/NAME.dict (the user history, the shortcuts).
 * Its file is read on first use; a subclass that builds its contents from elsewhere fills a fresh
 * dictionary in loadInitialContentsLocked after setNeedsToRecreate. Reads take the read lock;
 * writes run one after another on a background thread under the write lock.
 */
public abstract class ExpandableBinaryDictionary extends Dictionary {
    private static final String DICT_FILE_EXTENSION = ".dict";
    // The dictionary's data file inside its folder.
    private static final String DATA_FILE_NAME = "dictionary.txt";
    private static final String HEADER = "labankey-dictionary 1";

    protected final Context mContext;
    protected final String mDictName;
    protected final Locale mLocale;
    private final File mDictFile;
    private BinaryDictionary mBinaryDictionary;
    private boolean mNeedsToRecreate;
    private boolean mNeedsToReload;
    private final ReentrantReadWriteLock mLock = new ReentrantReadWriteLock();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private volatile Future<?> mLastTask;

    /**
     * @param dictFile the dictionary's folder; null for files/dictName.dict
     */
    public ExpandableBinaryDictionary(final Context context, final String dictName,
                                      final Locale locale, final String dictType,
                                      final File dictFile) {
        super(dictType);
        mContext = context;
        mDictName = dictName;
        mLocale = locale;
        mDictFile = dictFile != null ? dictFile
                : new File(context.getFilesDir(), dictName + DICT_FILE_EXTENSION);
    }

    /**
     * The name a dictionary is stored under: its folder's name, or name.locale.
     */
    public static String getDictName(final String name, final Locale locale, final File dictFile) {
        return dictFile != null ? dictFile.getName() : name + "." + locale.toString();
    }

    /**
     * Fills a fresh dictionary with addUnigramLocked; the write lock is held.
     */
    protected abstract void loadInitialContentsLocked();

    /**
     * The attributes written into the comment lines of a new dictionary file.
     */
    protected Map<String, String> getHeaderAttributeMap() {
        final Map<String, String> attributeMap = new LinkedHashMap<>();
        attributeMap.put("dictionary", mDictName);
        attributeMap.put("locale", mLocale.toString());
        attributeMap.put("version", String.valueOf(System.currentTimeMillis() / 1000));
        return attributeMap;
    }

    public void setNeedsToRecreate() {
        synchronized (this) {
            mNeedsToRecreate = true;
        }
    }

    public void setNeedsReload() {
        synchronized (this) {
            mNeedsToReload = true;
        }
    }

    private File getDataFile() {
        return new File(mDictFile, DATA_FILE_NAME);
    }

    /**
     * Loads the dictionary from its file on first use or after setNeedsToReload; rebuilds it
     * through loadInitialContentsLocked after setNeedsToRecreate. Runs on the calling thread.
     */
    public void reloadDictionaryIfRequired() {
        final boolean recreate;
        synchronized (this) {
            if (!mNeedsToRecreate && !mNeedsToReload && mBinaryDictionary != null) {
                return;
            }
            recreate = mNeedsToRecreate;
            mNeedsToRecreate = false;
            mNeedsToReload = false;
        }
        mLock.writeLock().lock();
        try {
            if (mBinaryDictionary != null) {
                mBinaryDictionary.close();
            }
            if (recreate || !getDataFile().exists()) {
                createEmptyDictFile();
            }
            mBinaryDictionary = new BinaryDictionary(getDataFile().getAbsolutePath(), 0, 0,
                    false, mLocale, mDictType, true /* isUpdatable */);
            if (recreate) {
                loadInitialContentsLocked();
                mBinaryDictionary.flushBinaryDictionary();
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }

    private void createEmptyDictFile() {
        mDictFile.mkdirs();
        Writer writer = null;
        try {
            writer = new OutputStreamWriter(new FileOutputStream(getDataFile()), "UTF-8");
            writer.write(HEADER + "\n");
            for (final Map.Entry<String, String> attribute : getHeaderAttributeMap().entrySet()) {
                writer.write("# " + attribute.getKey() + "=" + attribute.getValue() + "\n");
            }
        } catch (IOException e) {
            // The dictionary then starts empty in memory and is written by the next flush.
        } finally {
            if (writer != null) {
                try {
                    writer.close();
                } catch (IOException e) {
                }
            }
        }
    }

    protected BinaryDictionary getBinaryDictionary() {
        return mBinaryDictionary;
    }

    /**
     * Adds a word while the write lock is held (from loadInitialContentsLocked or a write task).
     */
    protected void addUnigramLocked(final String word, final int frequency,
                                    final String shortcutTarget, final int shortcutFreq,
                                    final boolean isNotAWord, final boolean isBlacklisted,
                                    final int timestamp) {
        if (mBinaryDictionary != null) {
            mBinaryDictionary.addUnigramEntry(word, frequency, shortcutTarget, shortcutFreq,
                    false /* isBeginningOfSentence */, isNotAWord, isBlacklisted, timestamp);
        }
    }

    /**
     * Runs the task on the dictionary's background thread, under the write lock.
     */
    protected void asyncExecuteTaskWithWriteLock(final Runnable task) {
        mLastTask = mExecutor.submit(new Runnable() {
            @Override
            public void run() {
                mLock.writeLock().lock();
                try {
                    task.run();
                } finally {
                    mLock.writeLock().unlock();
                }
            }
        });
    }

    /**
     * Writes the dictionary to its file in the background.
     */
    public void asyncFlushBinaryDictionary() {
        asyncExecuteTaskWithWriteLock(new Runnable() {
            @Override
            public void run() {
                if (mBinaryDictionary != null) {
                    mDictFile.mkdirs();
                    mBinaryDictionary.flushBinaryDictionary();
                }
            }
        });
    }

    /**
     * For tests: waits until the write tasks queued so far have run.
     */
    void waitAllTasksForTests() {
        final Future<?> last = mLastTask;
        if (last == null) {
            return;
        }
        try {
            last.get();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public ArrayList<SuggestedWordInfo> getSuggestions(final TaskSync taskSync,
            final WordComposer composer, final PrevWordsInfo prevWordsInfo,
            final ProximityInfo proximityInfo,
            final SettingsValuesForSuggestion settingsValuesForSuggestion, final int sessionId,
            final float[] inOutLanguageWeight, final boolean useFullEditDistance,
            final long otherDictionary) {
        reloadDictionaryIfRequired();
        mLock.readLock().lock();
        try {
            return mBinaryDictionary == null ? null : mBinaryDictionary.getSuggestions(taskSync,
                    composer, prevWordsInfo, proximityInfo, settingsValuesForSuggestion,
                    sessionId, inOutLanguageWeight, useFullEditDistance, otherDictionary);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public boolean isInDictionary(final String word) {
        return getFrequency(word) >= 0;
    }

    @Override
    public boolean isValidNgram(final PrevWordsInfo prevWordsInfo, final String word) {
        reloadDictionaryIfRequired();
        mLock.readLock().lock();
        try {
            return mBinaryDictionary != null && mBinaryDictionary.isValidNgram(prevWordsInfo, word);
        } finally {
            mLock.readLock().unlock();
        }
    }

    @Override
    public int getFrequency(final String word) {
        reloadDictionaryIfRequired();
        mLock.readLock().lock();
        try {
            return mBinaryDictionary == null ? -1 : mBinaryDictionary.getFrequency(word);
        } finally {
            mLock.readLock().unlock();
        }
    }

    /**
     * The native handle, or 0 before the dictionary is loaded.
     */
    public long getNativeDictionary() {
        final BinaryDictionary dictionary = mBinaryDictionary;
        return dictionary == null ? 0 : dictionary.getNativeDictionary();
    }

    @Override
    public void close() {
        mExecutor.shutdown();
        mLock.writeLock().lock();
        try {
            if (mBinaryDictionary != null) {
                mBinaryDictionary.close();
                mBinaryDictionary = null;
            }
        } finally {
            mLock.writeLock().unlock();
        }
    }
}
