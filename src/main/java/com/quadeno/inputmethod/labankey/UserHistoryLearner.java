/*
 * Keeps a rolling buffer of recently typed text, takes completed words off its front and feeds
 * them in sliding windows to a user history dictionary as n-gram entries, and answers
 * previous-word queries from the same buffer. Typing enters through addCodePoint and append; once
 * the buffer reaches BUFFER_SIZE chars, commitFirstStringInBuffer removes the leading word, and
 * addToUserHistory collects it in mCommittedWords, passing each full window to addNgramEntries
 * before dropping the oldest word. Punctuation, email addresses and emoji break the context, which
 * learnAndClearCommittedWords flushes. Public mutators lock on mBuffer and the private helpers
 * rely on the caller holding that lock. reset drains the buffer and flushes pending words.
 */
package com.quadeno.inputmethod.labankey;

import android.text.TextUtils;

import com.android.inputmethod.latin.utils.CollectionUtils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UserHistoryLearner {
    private static final String TAG = UserHistoryLearner.class.getSimpleName();
    private static final boolean DEBUG = false;

    /**
     * Buffer length in chars at which append and addCodePoint commit one leading word; only one
     * word is committed per call, so a single long append can leave the buffer above this size.
     */
    private static final int BUFFER_SIZE = 60;

    /**
     * Size of the sliding word window; addToUserHistory learns when mCommittedWords reaches it and
     * then drops the oldest word, so the list holds at most 4 words between calls.
     */
    private static final int HISTORY_CONTEXT_WORD_COUNT = 5;

    /**
     * Frequency passed with every addNgramEntries call.
     */
    private static final int FREQUENCY = 2;
    /**
     * Words committed since the last context break, oldest first; only addToUserHistory adds to
     * it.
     */
    private final LinkedList<String> mCommittedWords = new LinkedList<>();
    private final StringBuilder mBuffer = new StringBuilder(BUFFER_SIZE);
    /**
     * Taken from the settings that are current at construction and kept for the lifetime of this
     * instance.
     */
    private final SpacingAndPunctuations mSpacingAndPunctuations =
            SettingsValues.getCurrent().mSpacingAndPunctuations;
    private UserHistoryDictionary mUserHistoryDictionary;
    private Dictionary mMainDictionary;
    /**
     * Count of chars before the first word in the buffer, set by getLongestNonSpaceSeparatedString
     * and reset to 0 once commitFirstStringInBuffer has used it in its delete length.
     */
    private int mPrecedingSeparatorsCount = 0;
    /**
     * True while the current window has not yet been passed to addNgramEntries as a full window;
     * it selects between learning every index and learning only the last one.
     */
    private boolean mLearnFirstTime = true;
    /**
     * Requests a flush right after the next word is added, used when that word ends in
     * punctuation, is an email address or precedes an emoji.
     */
    private boolean mNeedsToClearCommittedWordsAfterLearning = false;
    /**
     * Set by the single-char deleteLast; while set, the trailing partial word in the buffer is
     * treated as stale and dropped by append or the previous-word readers.
     */
    private boolean mHasDeletionBeforeTypingAgain = false;
    /**
     * Set for email addresses so that pending words are flushed before the address joins the
     * window.
     */
    private boolean mNeedsToClearCommittedWordsBeforeAdding = false;

    /**
     * RichInputConnection for accessing the underlying text field in a text editor.
     */
    private RichInputConnection mInputConnection;

    private static final Pattern EMAIL_ADDRESS = Pattern.compile("[a-zA-Z0-9\\+\\.\\_\\%\\-\\+]{1,256}\\@[a-zA-Z0-9][a-zA-Z0-9\\-]{0,64}(\\.[a-zA-Z0-9][a-zA-Z0-9\\-]{0,25})+");
    private static final Pattern newlineRegex = Pattern.compile("\\n+");
    private static final Pattern spaceRegex = Pattern.compile("\\s+");

    /**
     * reset runs here on an empty buffer, so it only sets mLearnFirstTime and leaves
     * mCommittedWords empty.
     */
    public UserHistoryLearner(UserHistoryDictionary userHistoryDictionary) {
        mUserHistoryDictionary = userHistoryDictionary;
        reset();
    }

    /**
     * Sets the connection used as a fallback for reading previous words.
     *
     * @param inputConnection The connection to the current text field
     */
    public void setInputConnection(final RichInputConnection inputConnection) {
        mInputConnection = inputConnection;
    }

    public void setMainDictionary(Dictionary mainDictionary) {
        mMainDictionary = mainDictionary;
    }

    public boolean isMainDictionaryAvailable() {
        return mMainDictionary != null;
    }

    /**
     * Unlike append, this clears the deletion flag without removing the trailing partial word, so
     * the typed char extends whatever the deletion left behind.
     */
    public void addCodePoint(int codePoint) {
        synchronized (mBuffer) {
            if (mHasDeletionBeforeTypingAgain) {
                mHasDeletionBeforeTypingAgain = false;
            }
            mBuffer.appendCodePoint(codePoint);
            if (mBuffer.length() >= BUFFER_SIZE) {
                commitFirstStringInBuffer();
            }
        }
    }

    /**
     * Turns a trailing double space into a period and space when the char before it can be
     * followed by a period, e.g. "ok  " becomes "ok. "; buffers shorter than three chars are left
     * alone.
     */
    public void handleDoubleSpacePeriod() {
        synchronized (mBuffer) {
            int len = mBuffer.length();
            if (len <= 0 || len < 3) {
                return;
            }
            String lastThreeChars = mBuffer.substring(mBuffer.length() - 3);
            boolean beforeDoubleSpace = StringUtils.canBeFollowedByPeriod(lastThreeChars.charAt(0));
            boolean isDoubleSpace = lastThreeChars.codePointAt(1) == ' '
                    && lastThreeChars.codePointAt(2) == ' ';
            if (beforeDoubleSpace && isDoubleSpace) {
                mBuffer.delete(len - 2, len);
                mBuffer.append(". ");
            }
        }
    }

    /**
     * Turns any trailing ". " back into two spaces, whether or not handleDoubleSpacePeriod
     * produced it.
     */
    public void revertDoubleSpace() {
        synchronized (mBuffer) {
            int len = mBuffer.length();
            if (len <= 0 || len < 2) {
                return;
            }
            String lastTwoChars = mBuffer.substring(len - 2);
            boolean doubleSpaceFound = ". ".equals(lastTwoChars);
            if (doubleSpaceFound) {
                mBuffer.delete(len - 2, len);
                mBuffer.append("  ");
            }
        }
    }

    /**
     * Returns the first word of the input, skipping leading word separators.
     * When the word is followed by a separator other than a space or NBSP, the committed words
     * are flagged to be learned and cleared after the next learning.
     */
    private String extractFirstWord(String inputWord) {
        StringBuilder word = new StringBuilder();
        int N = inputWord.length();
        int codePoint;
        boolean hasAWordBeforeTheFirstWordSeparator = false;
        // Example: "abc." returns "abc" and raises the flag, while "abc def" returns "abc" without
        // it because the space leaves the context open.
        for (int i = 0; i < N; i += Character.charCount(codePoint)) {
            codePoint = inputWord.codePointAt(i);
            if (mSpacingAndPunctuations.isWordSeparator(codePoint)) {
                if (hasAWordBeforeTheFirstWordSeparator) {
                    if  (codePoint != 32 && codePoint != 160) {
                        // prepare to learn extracted word immediately followed by a separator
                        mNeedsToClearCommittedWordsAfterLearning = true;
                    }
                    break;
                }
            } else {
                hasAWordBeforeTheFirstWordSeparator = true;
                word.appendCodePoint(codePoint);
            }
        }
        return word.toString();
    }

    /**
     * Returns the leading run of non-space chars, skipping spaces, NBSPs and word separators that
     * come before the first word char and counting them in mPrecedingSeparatorsCount; separators
     * after the first word char stay in the result. Each leading non-space separator breaks the
     * context, so pending words are learned and cleared. Example, if '.' is a word separator: "
     * .abc. def" gives "abc." with a count of 3.
     */
    private String getLongestNonSpaceSeparatedString(StringBuilder input) {
        int N = input.length();
        boolean hasAWordBeforeTheLastWordSeparator = false;
        StringBuilder output = new StringBuilder();
        int codePoint;
        mPrecedingSeparatorsCount = 0;
        for (int i = 0; i < N; i += Character.charCount(codePoint)) {
            codePoint = input.codePointAt(i);
            if (codePoint != 32 && codePoint != 160) {
                if (mSpacingAndPunctuations.isWordSeparator(codePoint)) {
                    if (hasAWordBeforeTheLastWordSeparator) {
                        output.appendCodePoint(codePoint);
                    } else {
                        mPrecedingSeparatorsCount++;
                        learnAndClearCommittedWords();
                    }
                } else {
                    hasAWordBeforeTheLastWordSeparator = true;
                    output.appendCodePoint(codePoint);
                }
            } else {
                if (hasAWordBeforeTheLastWordSeparator) {
                    break;
                }
                mPrecedingSeparatorsCount++;
            }
        }
        return output.toString();
    }


    /**
     * Returns the index of the first surrogate pair in the text, or -1 if there is none.
     *
     * @param string String to search for emoji
     * @return Index of the first surrogate pair; otherwise -1.
     */

    private int indexOfEmoji(CharSequence string) {
        if (TextUtils.isEmpty(string) || string.length() < 2) {
            return -1;  // smallest possible emoji has two chars, assuming all surrogates
        }
        int length = string.length();
        int index = 0;
        for (int i = 1; i < length; i++) {
            if (Character.isSurrogatePair(string.charAt(index), string.charAt(i))) {
                return index;
            }
            index++;
        }
        return -1;
    }

    /**
     * Removes the first word and its leading separators from the buffer and hands the lowercased
     * word to addToUserHistory; runs under the caller's lock on mBuffer. An email address at the
     * start is taken whole, an emoji cuts the word short, and a word with digits or special
     * characters is not learned but ends the context.
     */
    private void commitFirstStringInBuffer() {
        String input = getLongestNonSpaceSeparatedString(mBuffer);
        // An empty run means the buffer held only spaces, NBSPs and separators, so it is dropped
        // whole and the per-buffer state reset.
        if (TextUtils.isEmpty(input)) {
            mBuffer.setLength(0);
            mHasDeletionBeforeTypingAgain = false;
            mPrecedingSeparatorsCount = 0;
            mNeedsToClearCommittedWordsBeforeAdding = false;
            return;
        }
        int deleteLength = 0;
        String word = "";
        boolean needsToForceLearn = false;
        Matcher matcher = EMAIL_ADDRESS.matcher(input);
        if (matcher.find()) {
            int matchStart = matcher.start();
            // Only force commit & force learn when an email address starts from
            // the first character of the word
            if (matchStart == 0) {
                word = matcher.group();
                needsToForceLearn = true;
                // Deletes the whole non-space run, so chars after the address, such as a trailing
                // comma, are removed without being learned.
                deleteLength = mPrecedingSeparatorsCount + input.length();
                mNeedsToClearCommittedWordsAfterLearning = true;
                mNeedsToClearCommittedWordsBeforeAdding = true;
            } else {
                // An address later in the run does not count; the first word is taken as usual.
                word = extractFirstWord(input);
                deleteLength = mPrecedingSeparatorsCount + word.length();
            }
        } else {
            word = extractFirstWord(input);

            // When the word contains an emoji, only the part before it is committed and the
            // emoji is removed from the buffer together with it.
            int emojiIndex = indexOfEmoji(word);

            if (emojiIndex >= 0)
            {
                // +2 because surrogate pairs require 2 characters
                word = word.substring(0, emojiIndex);
                // Example: one preceding space, then "hi" and an emoji gives index 2, word "hi"
                // and a delete length of 1 + 2 + 2 = 5; chars after the emoji stay in the buffer.
                deleteLength = mPrecedingSeparatorsCount + emojiIndex + 2;
                // An emoji breaks the context. When it is the first char, the word becomes empty,
                // so the pending words are learned and cleared here and the emoji is still deleted.
                if (TextUtils.isEmpty(word)) {
                    learnAndClearCommittedWords();
                    mNeedsToClearCommittedWordsAfterLearning = false;
                } else {
                    mNeedsToClearCommittedWordsAfterLearning = true;
                }
            } else {
                // Example: "abc." after 3 preceding chars deletes 6 chars, leaving the '.' at the
                // front, where the next commit counts it as a leading separator and breaks the
                // context.
                deleteLength = mPrecedingSeparatorsCount + word.length();

            }
        }
        mPrecedingSeparatorsCount = 0;

        if (!TextUtils.isEmpty(word)) {
            if (needsToForceLearn) {
                addToUserHistory(word.toLowerCase(), FREQUENCY, getTimestamp());
            } else {
                // Do not add words containing digit or special character to the user history
                boolean isContainingDigitOrSpecialCharacter = StringUtils.containsDigitOrSpecialCharacter(word);
                if (isContainingDigitOrSpecialCharacter) {
                    // mLearnFirstTime is false only after a full window went to addNgramEntries,
                    // and the words still in mCommittedWords were part of that window, so they are
                    // dropped; otherwise they have not been passed on yet and are learned first.
                    if (mLearnFirstTime) {
                        learnAndClearCommittedWords();
                    } else {
                        mCommittedWords.clear();
                        mLearnFirstTime = true;
                    }
                } else {
                    addToUserHistory(word.toLowerCase(), FREQUENCY, getTimestamp());
                }
            }
        }
        if (deleteLength > 0) {
            mBuffer.delete(0, deleteLength);
        }
    }

    /**
     * Nothing is recorded while either dictionary is missing, so the window stays empty until
     * setMainDictionary supplies one. With mLearnFirstTime set, the first full window is passed
     * with every index from 0 to 3; later windows, each differing from the last by one new word,
     * only with index 3. Example: after words a b c d e, the calls cover indices 0 to 3 and the
     * window becomes b c d e.
     */
    private void addToUserHistory(String word, int frequency, int timestamp) {
        if (TextUtils.isEmpty(word) || mUserHistoryDictionary == null || mMainDictionary == null) {
            return;
        }
        // An email address starts a new context, so earlier words are flushed before it is added.
        if (mNeedsToClearCommittedWordsBeforeAdding) {
            mNeedsToClearCommittedWordsBeforeAdding = false;
            learnAndClearCommittedWords();
        }
        mCommittedWords.add(word);
        // when mCommittedWords contains the given number of words, adds them to our language
        // model and drops the oldest one. N = 5.
        if (mCommittedWords.size() >= HISTORY_CONTEXT_WORD_COUNT) {

            String[] wordsToLearn = getCommittedWords();

            if (mLearnFirstTime) {
                mLearnFirstTime = false;
                for (int i = 0; i <= HISTORY_CONTEXT_WORD_COUNT - 2; i++) {
                    mUserHistoryDictionary.addNgramEntries(wordsToLearn, i, frequency, timestamp, mMainDictionary);
                }
            } else {
                mUserHistoryDictionary.addNgramEntries(wordsToLearn, HISTORY_CONTEXT_WORD_COUNT - 2, frequency, timestamp, mMainDictionary);
            }
            mCommittedWords.removeFirst();
        }
        // Flushing right after learning makes the next word start a new context.
        if (mNeedsToClearCommittedWordsAfterLearning) {
            learnAndClearCommittedWords();
            mNeedsToClearCommittedWordsAfterLearning = false;
        }
    }

    private String[] getCommittedWords()
    {
        String[] words = new String[mCommittedWords.size()];
        return mCommittedWords.toArray(words);
    }

    /**
     * Seconds since the epoch, narrowed to the int that addNgramEntries takes.
     */
    private int getTimestamp() {
        return (int) TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Drops len trailing chars, or clears the buffer when len covers it; with an empty buffer it
     * instead removes the newest committed word, so a deletion past the buffer's start reaches the
     * learning window. Unlike deleteLast(), it leaves mHasDeletionBeforeTypingAgain alone.
     */
    public void deleteLast(int len) {
        if (len <= 0) {
            return;
        }
        synchronized (mBuffer) {
            int bufferLen = mBuffer.length();
            if (bufferLen <= 0) {
                // If the buffer is empty, we need to remove the last word of the committed words.
                if (mCommittedWords.size() > 0) {
                    mCommittedWords.removeLast();
                }
                return;
            }
            if (len < bufferLen) {
                mBuffer.delete(bufferLen - len, bufferLen);
                logWithBufferInfo("deleteLast(" + len + ")");
            } else {
                mBuffer.setLength(0);
            }
        }
    }

    /**
     * Removes one code point, two chars for a surrogate pair, and marks the trailing partial word
     * as stale for the next append or previous-word query.
     */
    public void deleteLast() {
        synchronized (mBuffer) {
            int len = mBuffer.length();
            if (len <= 0) {
                return;
            }
            int lastCodePoint = mBuffer.codePointBefore(len);
            if (Character.isSupplementaryCodePoint(lastCodePoint)) {
                mBuffer.delete(len - 2, len);
            } else {
                mBuffer.deleteCharAt(len - 1);
            }
            mHasDeletionBeforeTypingAgain = true;
            logWithBufferInfo("deleteLast()");
        }
    }

    /**
     * Called with mBuffer locked by the caller; removes the trailing run of non-separator chars,
     * e.g. "see yo" becomes "see ".
     */
    private void deleteLastString() {
        int len = mBuffer.length();
        if (len <= 0) {
            return;
        }
        int lastStringLength = getLastStringLength();
        if (lastStringLength > 0) {
            mBuffer.delete(len - lastStringLength, len);
        }
    }

    /**
     * Walks back code point by code point to the last word separator; the result is the length of
     * the chars after it, 0 when the buffer ends with a separator, e.g. 5 for "hi there".
     */
    private int getLastStringLength() {
        int stringLength = 0;
        int len = mBuffer.length();
        if (len <= 0) {
            return stringLength;
        }
        int offset = len;
        int codePoint;
        while (offset > 0) {
            codePoint = mBuffer.codePointBefore(offset);
            if (mSpacingAndPunctuations.isWordSeparator(codePoint)) {
                break;
            }
            offset -= Character.charCount(codePoint);
        }
        if (offset < len) {
            int firstCodePoint = mBuffer.codePointAt(offset);
            if (mSpacingAndPunctuations.isWordSeparator(firstCodePoint)) {
                stringLength = len - (offset + 1);
            } else {
                stringLength = len - (offset);
            }
        }
        return stringLength;
    }

    /**
     * Returns the last string (or part of the string) in the buffer.
     */
    private String getLastString() {
        StringBuilder lastWord = new StringBuilder();
        int len = mBuffer.length();
        if (len <= 0) {
            return "";
        }
        int offset = len;
        int codePoint;
        while (offset > 0) {
            codePoint = mBuffer.codePointBefore(offset);
            if (mSpacingAndPunctuations.isWordSeparator(codePoint)) {
                break;
            }
            offset -= Character.charCount(codePoint);
            lastWord.appendCodePoint(codePoint);
        }
        if (lastWord.length() > 0) {
            // Code points were collected back to front; StringBuilder.reverse keeps surrogate
            // pairs in order, so emoji come out intact.
            return lastWord.reverse().toString();
        }
        return "";
    }

    public void append(String string) {
        if (TextUtils.isEmpty(string)) {
            return;
        }
        synchronized (mBuffer) {
            if (mHasDeletionBeforeTypingAgain) {
                mHasDeletionBeforeTypingAgain = false;
                // Remove the last string in mBuffer when the appended text starts with it,
                // ignoring case.
                String lastString = getLastString();
                if (!TextUtils.isEmpty(lastString)) {
                    String lowerString = string.toLowerCase();
                    if (lowerString.startsWith(lastString.toLowerCase())) {
                        mBuffer.delete(mBuffer.length() - lastString.length(), mBuffer.length());
                    }
                }
            }
            mBuffer.append(string);
            if (mBuffer.length() >= BUFFER_SIZE) {
                commitFirstStringInBuffer();
            }
        }
    }

    /**
     * Commits the whole buffer word by word and flushes the window, so nothing typed before a
     * reset goes unlearned, then clears the per-buffer flags.
     */
    public void reset() {
        synchronized (mBuffer) {
            learnAndResetRemainingBuffer();
            mHasDeletionBeforeTypingAgain = false;
            mPrecedingSeparatorsCount = 0;
            mNeedsToClearCommittedWordsBeforeAdding = false;
        }
    }

    /**
     * Get previous n words in reversed order from the buffer.
     */
    private ArrayList<CharSequence> getPreviousWordsInReversedOrderInner(int n) {
        if (n <= 0) {
            return null;
        }
        StringBuilder buffer;
        synchronized (mBuffer) {
            if (mHasDeletionBeforeTypingAgain) {
                deleteLastString();
                mHasDeletionBeforeTypingAgain = false;
            }
            buffer = new StringBuilder(mBuffer.toString());
        }
        if (buffer == null) {
            return null;
        }
        int len = buffer.length();
        StringBuilder wb = new StringBuilder();
        ArrayList<CharSequence> previousWords = new ArrayList<>();
        int previousWordCount = 0;
        if (len <= 0) {
            return previousWords;
        }
        int offset = len;
        int codePoint;
        while (offset > 0) {
            codePoint = buffer.codePointBefore(offset);
            if (mSpacingAndPunctuations.isWordSeparator(codePoint)) {
                String word = wb.reverse().toString();
                if (!TextUtils.isEmpty(word) && TextUtils.getTrimmedLength(word) > 0) {
                    previousWords.add(word.trim());
                    previousWordCount ++;
                    //only get N words
                    if (previousWordCount == n) {
                        return previousWords;
                    }
                }
                wb.setLength(0);
                // A newline (10) is neither 32 nor 160, so it also ends the scan here.
                if (codePoint != 32 && codePoint != 160 || codePoint == 10) {
                    // Stop at any separator other than a space or NBSP.
                    break;
                }
            } else if (mSpacingAndPunctuations.isSentenceSeparator(codePoint)) {
                break;
            } else {
                wb.appendCodePoint(codePoint);
            }
            offset -= Character.charCount(codePoint);
        }
        // offset reaches 0 only when no separator stopped the scan, so the first word of the
        // buffer is added when room is left.
        if (offset == 0 && previousWords.size() < n) {
            String word = wb.reverse().toString();
            if (!TextUtils.isEmpty(word) && TextUtils.getTrimmedLength(word) > 0) {
                previousWords.add(word.trim());
                return previousWords;
            }
        }
        return previousWords;
    }

    /**
     * Get Previous N words in reversed order, falling back to the input connection when the
     * buffer does not hold enough words.
     */
    public ArrayList<CharSequence> getPreviousWordsInReversedOrder(String separators, boolean isComposingWord, int n) {
        ArrayList<CharSequence> previousWords = getPreviousWordsInReversedOrderInner(n);
        if (CollectionUtils.isEmptyList(previousWords) || previousWords.size() < n) {
            if (mInputConnection != null) {
                previousWords = mInputConnection.getPreviousWordsList(separators, isComposingWord, n);
            }
        }
        return previousWords;
    }

    /**
     * Splits the text after the last newline on whitespace, so punctuation stays attached to each
     * token, and returns up to n trailing tokens newest first. Example: "good morning dear friend"
     * with n = 2 gives ["friend", "dear"]. When no token is found, it asks the input connection
     * and drops the first element of that list.
     */
    public ArrayList<CharSequence> getPreviousWordsIncludingSeparatorInReversedOrderEmoji(int n) {
        String buffer;
        if(n<=0) {return null;}
        ArrayList<CharSequence> previousWords = new ArrayList<>();
        buffer = mBuffer.toString();
        int indexResetPreWord = 0;
        int i;
        for (i = 0; i < buffer.length(); i++) {
            if (buffer.charAt(i) == '\n') {
                indexResetPreWord = i;
            }
        }

        // only consider the text after the last newline
        String[] w;
        if (indexResetPreWord > 0) {
            w = newlineRegex.split(buffer.substring(indexResetPreWord + 1, buffer.length()));
        } else {
            w = newlineRegex.split(buffer);
        }
        if (w != null && w.length > 0) {
            w = spaceRegex.split(w[w.length - 1]);
        }
        int start = w.length - n;
        int end = w.length - 1;
        if (start < 0) {
            start = 0;
        }
        i = w.length - 1;
        while (i >= start) {
            if (!w[i].isEmpty()) {
                // Index end - i puts the newest token at 0; an empty token can only be w[0], the
                // last one visited, so skipping it leaves no gap.
                previousWords.add(end - i, w[i]);
            }
            i--;
        }
        if (CollectionUtils.isEmptyList(previousWords) && mInputConnection != null) {
            previousWords = mInputConnection.getPreviousWordsListIncludingSeparator(n);
            if (previousWords.size() > 0) {
                previousWords.remove(0);
            }
        }
        return previousWords;
    }

    /**
     * With limit -1 the trailing empty piece is kept, so a buffer ending in a newline yields no
     * tokens and falls back to the connection; unlike the emoji variant, the connection's list is
     * returned whole.
     */
    public ArrayList<CharSequence> getPreviousWordsIncludingSeparatorInReversedOrder(int n) {
        String buffer;
        if(n<=0) {return null;}
        ArrayList<CharSequence> previousWords = new ArrayList<>();
        buffer = mBuffer.toString();
        String[] w;
        w = newlineRegex.split(buffer, -1);
        if (w != null && w.length > 0) {
            w = spaceRegex.split(w[w.length - 1]);
        }
        int start = w.length - n;
        int end = w.length - 1;
        if (start < 0) {
            start = 0;
        }
        for(int i = w.length - 1; i >= start; i--) {
            if(!w[i].isEmpty()) {
                previousWords.add(end - i, w[i]);
            }
        }
        if(CollectionUtils.isEmptyList(previousWords) && mInputConnection != null) {
            previousWords = mInputConnection.getPreviousWordsListIncludingSeparator(n);
        }
        return previousWords;
    }

    /**
     * Returns the previous n words from the buffer, most recent first, concatenated.
     */
    public CharSequence getNPreviousWordsInReversedOrder(String separators, boolean isComposingWord, int n) {
        if (n <= 0) {
            return null;
        }
        StringBuilder buffer;
        synchronized (mBuffer) {
            if (mHasDeletionBeforeTypingAgain) {
                deleteLastString();
                mHasDeletionBeforeTypingAgain = false;
            }
            buffer = new StringBuilder(mBuffer.toString());
        }
        if (buffer == null) {
            return null;
        }
        int len = buffer.length();
        StringBuilder wb = new StringBuilder();
        String previousWords = new String();
        if (len <= 0) {
            return previousWords;
        }
        int offset = len;
        int codePoint;
        while (offset > 0) {
            codePoint = buffer.codePointBefore(offset);
            if (mSpacingAndPunctuations.isWordSeparator(codePoint)) {
                String word = wb.reverse().toString();
                if (!TextUtils.isEmpty(word) && TextUtils.getTrimmedLength(word) > 0) {
                    previousWords += word.trim();
                    n--;
                    //only get N words
                    if (n == 0) {
                        return previousWords;
                    }
                }
                wb.setLength(0);
                if (codePoint != 32 && codePoint != 160 || codePoint == 10) {
                    // Stop at any separator other than a space or NBSP.
                    break;
                }
            } else if (mSpacingAndPunctuations.isSentenceSeparator(codePoint)) {
                break;
            } else {
                wb.appendCodePoint(codePoint);
            }
            offset -= Character.charCount(codePoint);
        }
        if (offset == 0 && n > 0) {
            String word = wb.reverse().toString();
            if (!TextUtils.isEmpty(word) && TextUtils.getTrimmedLength(word) > 0) {
                previousWords += word.trim();
                return previousWords;
            }
        }
        return previousWords;
    }

    /**
     * With mLearnFirstTime set, the window has not been passed on yet, so every index from 0 to
     * num - 1 is learned, e.g. three words give three calls; otherwise the earlier words went in
     * with the last full window and only index num - 1 is added. Words are only added while
     * mUserHistoryDictionary is set, so a non-empty window implies a dictionary.
     */
    private void learnAndClearCommittedWords() {
        int num = mCommittedWords.size();
        if (num > 0) {
            String[] wordsToLearn = getCommittedWords();
            if (mLearnFirstTime) {
                for (int i = 0; i <= num - 1; i++) {
                    mUserHistoryDictionary.addNgramEntries(wordsToLearn, i, FREQUENCY, getTimestamp(), mMainDictionary);
                }
            } else {
                mUserHistoryDictionary.addNgramEntries(wordsToLearn, num - 1, FREQUENCY, getTimestamp(), mMainDictionary);
            }
        }
        mLearnFirstTime = true;
        mCommittedWords.clear();
    }

    /**
     * Each commit removes at least the leading word or clears the buffer, so the loop ends; the
     * final flush learns the words still in the window.
     */
    private void learnAndResetRemainingBuffer() {
        while (mBuffer.length() > 0) {
            commitFirstStringInBuffer();
        }
        learnAndClearCommittedWords();
    }

    private String logBuffer() {
        return "buffer=[" + mBuffer.toString() + "]";
    }

    private void logWithBufferInfo(String message) {
    }

    private void log(String msg) {
    }

    private void dump(String message, List<? extends CharSequence> words) {
    }
}
