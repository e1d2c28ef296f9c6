/*
 * Records the last three words typed in the current app for keyword ad matching, and notifies a
 * single listener each time a word enters the queue. Digits are collected separately, up to ten
 * characters, and are either prefixed to the next word or pushed as a word of their own. Words are
 * lowercased and filtered through LabanKeyUtils before queuing. Nothing is recorded while AdConfig
 * reports ads disabled. Switching to a different package name through
 * updateBufferStageDependOnPackageName clears the queue.
 */
package com.quadeno.labankey.ads.controller;

import android.text.TextUtils;

import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.ads.AdConfig;

import java.util.LinkedList;

public class AdsWordBuffer {
    private static final int AD_BUFFER_NUMBER_SIZE = 10;

    private static volatile AdsWordBuffer sInstance;
    private AdsWordBufferListener mAdWordBufferListener;
    /**
     * Capacity 3: offering a fourth word evicts the oldest, and AdsController reads the words with
     * the newest last.
     */
    private final FixedSizeLinkedQueue<String> mTypedWord = new FixedSizeLinkedQueue<>(3);
    private String mCurrentAppPackageName;

    /**
     * Holds digit code points not yet attached to a word; capped at AD_BUFFER_NUMBER_SIZE
     * characters.
     */
    private StringBuilder mNumberBuilder = new StringBuilder(AD_BUFFER_NUMBER_SIZE);

    private AdsWordBuffer() {
    }

    public static AdsWordBuffer getInstance() {
        if (sInstance == null) {
            synchronized (AdsWordBuffer.class) {
                if (sInstance == null) {
                    sInstance = new AdsWordBuffer();
                }
            }
        }
        return sInstance;
    }

    public void setListener(AdsWordBufferListener adWordBufferListener) {
        this.mAdWordBufferListener = adWordBufferListener;
    }

    public void removeListener() {
        mAdWordBufferListener = null;
    }

    public void addNumberCodePoint(int codePoint) {
        synchronized (mNumberBuilder) {
            // Code points past the cap are dropped, so a longer number keeps only its first ten
            // characters.
            if (mNumberBuilder.length() < AD_BUFFER_NUMBER_SIZE) {
                mNumberBuilder.appendCodePoint(codePoint);
            }
        }
    }

    public void clearNumberBuffer() {
        mNumberBuilder.setLength(0);
    }

    /**
     * Push number string buffer into word buffer
     */
    public void pushNumberBuffer() {
        // Queues the pending digits as a standalone word and empties the digit buffer; does
        // nothing when ads are disabled or no digits are pending.
        if (AdConfig.getInstance().isEnabled() && mNumberBuilder.length() > 0) {
            pushNumberBufferToMainBuffer();
            clearNumberBuffer();
        }
    }

    /**
     * Push word into word buffer
     */
    public void push(String word) {
        if (AdConfig.getInstance().isEnabled() && !TextUtils.isEmpty(word)) {
            // If filtering leaves nothing, the word is ignored and any pending digits are kept.
            word = LabanKeyUtils.removeNotVietnameseAlphabetCharacter(word.toLowerCase());

            if (!TextUtils.isEmpty(word)) {
                if (mNumberBuilder != null && mNumberBuilder.length() > 0) {
                    // Pending digits are joined without a space, so 12 followed by gb queues
                    // "12gb".
                    word = mNumberBuilder.toString() + word;
                    clearNumberBuffer();
                }

                // The listener is notified only after the word is in the queue, so the keyword
                // search sees it as the newest entry.
                if (!mTypedWord.offer(word)) {
                    mTypedWord.removeFirst();
                    if (mTypedWord.offer(word)) {
                        notifyNewWordAdded(word);
                    }
                } else {
                    notifyNewWordAdded(word);
                }
            }
        }
    }

    private void pushNumberBufferToMainBuffer() {
        if (AdConfig.getInstance().isEnabled()) {
            String word = mNumberBuilder.toString();
            if (!mTypedWord.offer(word)) {
                mTypedWord.removeFirst();
                if (mTypedWord.offer(word)) {
                    notifyNewWordAdded(word);
                }
            } else {
                notifyNewWordAdded(word);
            }
        }
    }

    /**
     * Returns the live queue, so AdsController reads the words as they stand at the time of the
     * call.
     */
    public LinkedList<String> getTypedWord() {
        return mTypedWord;
    }

    private void notifyNewWordAdded(String newWord) {
        if (mAdWordBufferListener != null) {
            mAdWordBufferListener.onWordAdded(newWord);
        }
    }

    public void clearBuffer() {
        mTypedWord.clear();
    }

    public boolean isEmpty() {
        return mTypedWord == null || mTypedWord.isEmpty();
    }

    /**
     * Both null or both empty clears the words but keeps the name. A different non-empty name, or
     * an empty one replacing a non-empty name, clears the words and stores the name. The same
     * name, or null replacing an empty name or the reverse, changes nothing.
     */
    public void updateBufferStageDependOnPackageName(String currentPackageName) {
        if ((currentPackageName == null && mCurrentAppPackageName == null)
                || ("".equals(currentPackageName) && "".equals(mCurrentAppPackageName))) {
            clearBuffer();
        } else if ((TextUtils.isEmpty(currentPackageName) && !TextUtils.isEmpty(mCurrentAppPackageName))
                || (!TextUtils.isEmpty(currentPackageName)
                && !currentPackageName.equals(mCurrentAppPackageName))) {
            // Different package name => update package name
            clearBuffer();
            mCurrentAppPackageName = currentPackageName;
        }
    }

    public String getCurrentAppPackageName() {
        return mCurrentAppPackageName;
    }

    @Override
    public String toString() {
        return "AdsWordBuffer{" +
                "mAdWordBufferListener=" + mAdWordBufferListener +
                ", mTypedWord=" + mTypedWord +
                '}';
    }

    public interface AdsWordBufferListener {
        void onWordAdded(String newWord);
    }

    /**
     * Inner non-static LinkedList subclass with a raw element type; offer evicts from the head
     * until there is room, then appends.
     */
    public class FixedSizeLinkedQueue<S> extends LinkedList {
        private int mMaxSize;

        public FixedSizeLinkedQueue(int mMaxSize) {
            this.mMaxSize = mMaxSize;
        }

        @Override
        public boolean offer(Object o) {
            // With mMaxSize 3 and three words queued, one removal leaves two, and the new word
            // becomes the third.
            while (size() >= mMaxSize) {
                super.removeFirst();
            }
            return super.offer(o);
        }
    }
}
