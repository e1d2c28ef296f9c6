/*
 * Maps each emoji label to the drawable resource that draws it. The map is built once from
 * resource arrays listed in EmojiFilter and shared as a lazily created singleton. init must run
 * before getInstance returns anything but null. Unknown labels get -1, and
 * getDefaultEmojiDrawableId gives the first drawable found.
 */
package com.quadeno.labankey.emoji;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.support.annotation.Nullable;

import com.android.inputmethod.keyboard.internal.CodesArrayParser;
import com.android.inputmethod.latin.utils.CollectionUtils;

import java.util.HashMap;

public class EmojiDrawableMapping {

    /**
     * Returned for labels with no drawable; mDemoDrawableId also starts at this value.
     */
    private static final int DEFAULT_EMOJI_DRAWABLE_ID = -1;

    private HashMap<String, Integer> mEmojiDrawableHashMap;
    private int mDemoDrawableId;

    public int getEmojiDrawableId(String emojiCode) {
        if (mEmojiDrawableHashMap != null && mEmojiDrawableHashMap.containsKey(emojiCode)) {
            return mEmojiDrawableHashMap.get(emojiCode);
        }
        return DEFAULT_EMOJI_DRAWABLE_ID;
    }

    public int getDefaultEmojiDrawableId() {
        return mDemoDrawableId;
    }

    private static volatile EmojiDrawableMapping sInstance = null;
    @Nullable
    public static EmojiDrawableMapping getInstance () {
        return sInstance;
    }
    /**
     * Double-checked locking on the volatile field creates a single instance. Only the first
     * call's context is used; later calls ignore theirs.
     */
    public static void init(Context c) {
        if (sInstance == null) {
            synchronized (EmojiDrawableMapping.class) {
                if (sInstance == null)
                    sInstance = new EmojiDrawableMapping(c);
            }
        }
    }

    private EmojiDrawableMapping(Context c) {
        mEmojiDrawableHashMap = CollectionUtils.newHashMap();
        mDemoDrawableId = -1;
        Resources res = c.getResources();
        // EmojiFilter.sCategoryId and sCategoryDrawableId are parallel: entry i of the first is a
        // string array of emoji codes, and entry i of the second is a typed array of drawables in
        // the same order.
        for (int i = 0; i < EmojiFilter.sCategoryId.length; ++i) {
            final String [] emojiArr = res.getStringArray(EmojiFilter.sCategoryId[i]);
            final TypedArray emojiDrawableIds = res.obtainTypedArray(EmojiFilter.sCategoryDrawableId[i]);

            // Pairing stops at the shorter of the two arrays. A label that appears again in a
            // later category overwrites the earlier drawable.
            for (int j = 0, n = emojiArr.length; j < n && j < emojiDrawableIds.length(); ++j) {
                mEmojiDrawableHashMap.put(CodesArrayParser.parseLabel(emojiArr[j]), emojiDrawableIds.getResourceId(j, DEFAULT_EMOJI_DRAWABLE_ID));
                // Keeps the first resource id found; while entries give -1, the check moves on to
                // the next one.
                if (mDemoDrawableId == -1) {
                    mDemoDrawableId = emojiDrawableIds.getResourceId(j, DEFAULT_EMOJI_DRAWABLE_ID);
                }
            }

            // A TypedArray must be recycled after use.
            emojiDrawableIds.recycle();
        }
    }
}
