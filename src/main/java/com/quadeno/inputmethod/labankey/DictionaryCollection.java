/*
 * Combines several Dictionary objects so callers can treat them as one dictionary. Suggestions
 * from every member are appended in list order, a correction comes from the first member only, and
 * word lookups succeed if any member accepts the word. Frequency lookups take the highest value
 * any member reports. Members live in a copy-on-write list, so add and remove calls can run while
 * queries iterate.
 */
package com.quadeno.inputmethod.labankey;

import android.util.Log;

import com.android.inputmethod.keyboard.ProximityInfo;
import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.inputmethod.labankey.SuggestedWords.SuggestedWordInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * This class encapsulates one or more dictionaries as a single dictionary.
 */
public final class DictionaryCollection extends Dictionary {

	private final String TAG = DictionaryCollection.class.getSimpleName();

	/**
	 * Constructors and addDictionary never store null, so the loops below call members without
	 * null checks.
	 */
	protected final CopyOnWriteArrayList<Dictionary> mDictionaries;

	public DictionaryCollection(String dictType) {
		super(dictType);
		mDictionaries = CollectionUtils.newCopyOnWriteArrayList();
	}

	public DictionaryCollection(String dictType, Collection<Dictionary> dictionaries) {
		super(dictType);
		mDictionaries = CollectionUtils.newCopyOnWriteArrayList(dictionaries);
		// Removing a singleton of null strips every null entry, not just the first one.
		mDictionaries.removeAll(Collections.<Dictionary> singleton(null));
	}

	public DictionaryCollection(String dictType, Dictionary... dictionaries) {
		super(dictType);
		if (dictionaries == null) {
			mDictionaries = CollectionUtils.newCopyOnWriteArrayList();
		} else {
			mDictionaries = CollectionUtils.newCopyOnWriteArrayList(dictionaries);
			mDictionaries.removeAll(Collections.<Dictionary> singleton(null));
		}
	}

	@Override
	public ArrayList<SuggestedWordInfo> getSuggestions(final TaskSync parent,
			final WordComposer codes, final PrevWordsInfo prevWordsInfo,
			final ProximityInfo proximityInfo, final SettingsValuesForSuggestion settingsValues,
			final int sessionId, final float[] languageWeight, boolean useFullEditDistance, long mainDictionary) {

		// The size is read once, so a member added during the call is not queried.
		final CopyOnWriteArrayList<Dictionary> dictionaries = mDictionaries;
		ArrayList<SuggestedWordInfo> suggestions = null;
		final int length = dictionaries.size();
		// An empty collection returns null rather than an empty list, so callers must handle both.
		if (0 < length) {
			suggestions = dictionaries.get(0).getSuggestions(
					parent, codes, prevWordsInfo, proximityInfo, settingsValues, sessionId,
					languageWeight, useFullEditDistance, mainDictionary);
			// A null result from the first member is replaced with an empty list so later results
			// have somewhere to go.
			if (null == suggestions)  suggestions = new ArrayList<SuggestedWordInfo>();
			// Results are appended without dedup or re-sorting; members returning [x] and [x, y]
			// give [x, x, y].
			for (int i = 1; i < length; i++) {
				final Dictionary dictionary = mDictionaries.get(i);
				final ArrayList<SuggestedWordInfo> sugg = dictionary.getSuggestions(
						parent, codes, prevWordsInfo, proximityInfo, settingsValues, sessionId,
						languageWeight, useFullEditDistance, mainDictionary);
				if (null != sugg) {
					suggestions.addAll(sugg);
				}
			}
		}

		return suggestions;
	}

	@Override
	public ArrayList<SuggestedWordInfo> getEmojiSuggestions(String chars, PrevWordsInfo prevWordsInfo,
			final CharSequence[] input, final ProximityInfo proximityInfo,
			SettingsValuesForSuggestion settingsValuesForSuggestion, int sessionId,
			float[] languageWeight, boolean useFullEditDistance) {
		// Returns null whatever the members hold.
		return null;
	}

	@Override
	public SuggestedWordInfo getCorrection(final WordComposer codes,
			final PrevWordsInfo prevWordsInfo, final ProximityInfo proximityInfo,
			SettingsValuesForSuggestion settingsValuesForSuggestion,
			final int sessionId, final float[] languageWeight, int correctionLevel, int inputMethod, 
			int enhancedTelex, int modernStyle, int spellCheckOn, int quickPrefix, 
			int quickSuffix, long englishDictionary, long userHistoryDictionary, 
			long baseCharDictionaryNativeDict) {

		final CopyOnWriteArrayList<Dictionary> dictList = mDictionaries;
		// Only the first member is asked for a correction; the others are ignored.
		return dictList.isEmpty() ? null : dictList.get(0).getCorrection(
				codes, prevWordsInfo, proximityInfo, settingsValuesForSuggestion, sessionId, languageWeight, 
				correctionLevel, inputMethod, enhancedTelex, modernStyle, spellCheckOn, quickPrefix, 
				quickSuffix, englishDictionary, userHistoryDictionary, baseCharDictionaryNativeDict);
	}

	@Override
	public boolean isInDictionary(String word) {
		// Members are checked from last to first, and the loop stops at the first one that
		// contains the word.
		for (int i = mDictionaries.size() - 1; i >= 0; --i) {
			if (mDictionaries.get(i).isInDictionary(word))  return true;
		}
		return false;
	}

	@Override
	public boolean isValidNgram(PrevWordsInfo prevWordsInfo, String word) {
		for (int i = mDictionaries.size() - 1; i >= 0; --i) {
			if (mDictionaries.get(i).isValidNgram(prevWordsInfo, word))  return true;
		}
		return false;
	}

	@Override
	public boolean isValidUnigram(String word) {
		for (int i = mDictionaries.size() - 1; i >= 0; --i) {
			if (mDictionaries.get(i).isValidUnigram(word))  return true;
		}
		return false;
	}

	@Override
	public int getFrequency(String word) {
		// Starts at -1, so an empty collection or one where no member knows the word yields -1;
		// member values 5, -1 and 12 give 12.
		int frequency = -1;
		for (int i = mDictionaries.size() - 1; i >= 0; --i) {
			int tempFreq = mDictionaries.get(i).getFrequency(word);
			frequency = Math.max(tempFreq, frequency);
		}
		return frequency;
	}

	@Override
	public boolean isInitialized() {
		// Counts as initialized as soon as it holds one member, whatever that member's own state.
		return !mDictionaries.isEmpty();
	}

	@Override
	public void close() {
		for (final Dictionary dictionary : mDictionaries) {
			dictionary.close();
		}
	}

	public void addDictionary(final Dictionary newDict) {
		if (newDict == null) return;
		// A duplicate is only logged and is still added, so its suggestions are then appended
		// twice.
		if (mDictionaries.contains(newDict)) {
			Log.w(TAG, "This collection already contains this dictionary: " + newDict);
		}
		mDictionaries.add(newDict);
	}

	public void removeDictionary(final Dictionary dict) {
		if (!mDictionaries.contains(dict)) {
			Log.w(TAG, "This collection does not contain this dictionary: " + dict);
		} else {
			// Removes only the first occurrence of a dictionary added more than once.
			mDictionaries.remove(dict);
		}
	}

	public long[] getNativeDictionaries() {
		ArrayList<Long> dicts = new ArrayList<Long>();
		// Walking from last to first puts handles in reverse member order, and members reporting
		// -1 are skipped.
		for (int i = mDictionaries.size() - 1; i >= 0; --i) {
			long nativeDict = ((ReadOnlyBinaryDictionary) mDictionaries.get(i)).getNativeDict();
			if (nativeDict != -1) {
				dicts.add(nativeDict);
			}
		}
		long[] dictsArray = null;
		// Returns null rather than an empty array when no handles were collected.
		if (dicts.isEmpty()) {
			return dictsArray;
		}
		dictsArray = new long[dicts.size()];
		// The copy keeps the reversed order built above.
		for (int i = dicts.size() - 1; i >= 0; --i) {
			dictsArray[i] = dicts.get(i).longValue();
		}
		return dictsArray;
	}

}
