/*
 * Builds one set of emoji labels per process from six category string-array resources, then uses
 * it to drop suggestions whose appended text is not in the set. getInstance creates the single
 * instance lazily from the application context. isSupport answers membership, and filterEmoji
 * removes entries through it from the list a SuggestedWords object hands out.
 */
package com.quadeno.labankey.emoji;

import android.content.Context;
import android.content.res.Resources;

import com.android.inputmethod.keyboard.internal.CodesArrayParser;
import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.inputmethod.labankey.SuggestedWords;
import com.quadeno.inputmethod.labankey.base.R;

import java.util.ArrayList;
import java.util.HashSet;

public class EmojiFilter {
    private static volatile EmojiFilter sInstance = null;
    private HashSet<String> mSupportedEmojis;
    /**
     * Resource ids of the category string arrays; the constructor adds every entry of each array
     * to the supported set. sCategoryDrawableId lists the matching image arrays in the same order,
     * index for index.
     */
    protected static int[] sCategoryId = {R.array.emoji_faces, R.array.emoji_food_drink, R.array.emoji_activities,
            R.array.emoji_travel_places, R.array.emoji_nature, R.array.emoji_objects};
    protected static int[] sCategoryDrawableId = {R.array.emoji_faces_image,R.array.emoji_food_drink_image,R.array.emoji_activities_image,
            R.array.emoji_travel_places_image,R.array.emoji_nature_image,R.array.emoji_objects_image};

    /**
     * Stores the label parsed by CodesArrayParser.parseLabel, not the raw array item, so lookups
     * must use that parsed form. An emoji listed in two categories is stored once, because the set
     * ignores duplicates.
     */
    private EmojiFilter(Context context) {
        mSupportedEmojis = CollectionUtils.newHashSet();

        Resources res = context.getResources();
        for (int i = 0; i < sCategoryId.length; ++i) {
            String[] emojiArr = res.getStringArray(sCategoryId[i]);
            for (String emoji:emojiArr) {
                mSupportedEmojis.add(CodesArrayParser.parseLabel(emoji));
            }
        }
    }

    public static EmojiFilter getInstance(Context context) {
        // Double-checked locking. The volatile field makes the instance built inside the lock
        // visible to other threads. The second null test stops two threads that both passed the
        // first test from each building one. Only the first caller's context is used; later
        // callers' contexts are ignored.
        if (sInstance == null) {
            synchronized (EmojiFilter.class) {
                if (sInstance == null) {
                    sInstance = new EmojiFilter(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    public boolean isSupport(String emojiCode) {
        // An empty set, e.g. when every category array is empty, makes every code unsupported, so
        // filterEmoji would then remove every suggestion.
        if (mSupportedEmojis == null || mSupportedEmojis.isEmpty()) {
           return false;
        }
        return mSupportedEmojis.contains(emojiCode);
    }

    public void filterEmoji(SuggestedWords suggestedWords) {
        // Null or empty input is left as it is. Otherwise unsupported entries are removed from the
        // list returned by getSuggestedWordInfoList.
        if (suggestedWords == null || suggestedWords.isEmpty()) {
            return;
        }
        final ArrayList<SuggestedWords.SuggestedWordInfo> suggestedWordInfoList =
                suggestedWords.getSuggestedWordInfoList();

        final int size = suggestedWordInfoList.size();
        // Walks from the last index down so that remove(i) only shifts entries already checked.
        // With entries 0..2, removing index 2 leaves 0 and 1 where they were. A forward loop over
        // the cached size would skip the entry after each removal and read past the end.
        if (size > 0) {
            //remove unsupported emoji
            for (int i = size - 1; i >= 0; --i) {
                final SuggestedWords.SuggestedWordInfo word = suggestedWordInfoList.get(i);
                  // The string from getWordsForAppending is the lookup key, so it must equal a
                  // parsed label exactly.
                  if (!isSupport(word.getWordsForAppending())) {
                      suggestedWordInfoList.remove(i);
                  }
            }
        }
    }
}
