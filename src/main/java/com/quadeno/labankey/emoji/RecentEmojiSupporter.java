/*
 * Keeps an in-memory, ordered list of recently used emoji codes, backed by a JSON string in shared
 * preferences under "emoji_recent_keys". upDateRecentEmoji loads the saved list, addRecentKey
 * moves or adds one code, and a flush method writes the list back. Changes are held only in memory
 * until a flush. The single instance is created lazily with double-checked locking.
 */
package com.quadeno.labankey.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.StringUtils;

import java.util.List;

public class RecentEmojiSupporter {
    private static volatile RecentEmojiSupporter sInstance = null;
    private List<Object> mRecentEmojiJsonObject;

    private RecentEmojiSupporter() {
        mRecentEmojiJsonObject = CollectionUtils.newArrayList();
    }
    public static RecentEmojiSupporter getInstance() {
        if (sInstance == null) {
            synchronized (RecentEmojiSupporter.class) {
                if (sInstance == null) {
                    sInstance = new RecentEmojiSupporter();
                }
            }
        }
        return sInstance;
    }

    public void upDateRecentEmoji(Context baseContext) {
        String recentEmojiString = PrefUtils.getStringPreference(baseContext, "emoji_recent_keys", "");
        // An empty or missing preference keeps the current in-memory list, so codes added before
        // the first load survive. A non-empty string replaces the list entirely with whatever
        // jsonStrToList returns.
        if (!TextUtils.isEmpty(recentEmojiString)) {
            mRecentEmojiJsonObject = StringUtils.jsonStrToList(recentEmojiString);
        }
    }

    public void addRecentKey(String emojiCode) {
        addRecentKey(emojiCode, true);
    }

    /**
     * Moves an existing code rather than duplicating it: the old entry is removed, then important
     * puts the code at index 0 and otherwise at the end. E.g. [a, b, c] with ("c", true) gives [c,
     * a, b]; with ("c", false) it gives [a, b, c]. No size limit is applied, and any exception is
     * swallowed.
     */
    public void addRecentKey(String code, boolean important) {
        try {
            if (mRecentEmojiJsonObject.contains(code)) {
                mRecentEmojiJsonObject.remove(code);
            }
            if (important) {
                mRecentEmojiJsonObject.add(0, code);
            } else {
                mRecentEmojiJsonObject.add(code);
            }
        } catch (Exception ignore) {
        }
    }

    public void flushRecentEmojiToPrefs(SharedPreferences prefs) {
        // commit() writes synchronously, so the calling thread waits until the value is stored;
        // the Context overload goes through PrefUtils instead.
        prefs.edit().putString("emoji_recent_keys", StringUtils.listToJsonStr(mRecentEmojiJsonObject)).commit();
    }

    public void flushRecentEmojiToPrefs(Context ctx) {
        PrefUtils.setStringPreference(ctx.getApplicationContext(), "emoji_recent_keys", StringUtils.listToJsonStr(mRecentEmojiJsonObject));
    }

    public List<Object> getCurrentRecentEmoji() {
        // Returns the live list, not a copy, so a caller that changes it changes what the next
        // flush writes.
        return mRecentEmojiJsonObject;
    }

}
