/*
 * Manages the emoji palette's categories: which ones appear as tabs and in what order, which one
 * is current, each tab's icon, and the keys in each. Category ids 0 to 7 index the parallel name
 * and icon arrays, and mShownCategories maps each tab or page position back to an id. Keys are
 * read from string array resources on demand, except recents, which are kept in mRecentKeys and
 * rebuilt from RecentEmojiSupporter. Used keys either wait in a locked pending queue or go
 * straight into mRecentKeys via addToRecent, and both paths persist through the preferences.
 */
package com.quadeno.labankey.emoji;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.os.Build;

import com.android.inputmethod.keyboard.internal.CodesArrayParser;
import com.android.inputmethod.keyboard.internal.EmojiKeyView.EmojiKey;
import com.android.inputmethod.latin.utils.CollectionUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * This class contains all emoji keys in different categories.
 */
public final class EmojiCategory {
    /**
     * The ids double as indexes into sCategoryName and sCategoryTabIconAttr, so all three must
     * stay in the same order.
     */
    public static final int CATEGORY_ID_RECENTS = 0;
    public static final int CATEGORY_ID_FACES = 1;
    public static final int CATEGORY_ID_FOOD_DRINKS = 2;
    public static final int CATEGORY_ID_ACTIVITIES = 3;
    public static final int CATEGORY_ID_TRAVEL_PLACES = 4;
    public static final int CATEGORY_ID_NATURE = 5;
    public static final int CATEGORY_ID_OBJECTS = 6;
    public static final int CATEGORY_ID_EMOTICONS = 7;
    /**
     * Holds until initEmojiCategory reads the saved category.
     */
    private static final int CATEGORY_ID_UNSPECIFIED = -1;

    private static final String[] sCategoryName = {
        "recents", "faces", "food", "activities", "travel", "nature", "object", "emoticons"
    };
    private static final int[] sCategoryTabIconAttr = {
        R.styleable.EmojiPalettesView_iconEmojiRecentsTab,
        R.styleable.EmojiPalettesView_iconEmojiCategory1Tab,
        R.styleable.EmojiPalettesView_iconEmojiCategory2Tab,
        R.styleable.EmojiPalettesView_iconEmojiCategory3Tab,
        R.styleable.EmojiPalettesView_iconEmojiCategory4Tab,
        R.styleable.EmojiPalettesView_iconEmojiCategory5Tab,
        R.styleable.EmojiPalettesView_iconEmojiCategory6Tab,
        R.styleable.EmojiPalettesView_iconEmojiCategory7Tab
    };
    private static final int[] sCategoryElementId = {10, 11,12,13,14,15,16,17};
    private final int[] mCategoryTabIconId = new int[sCategoryName.length];
    private final HashMap<String, Integer> mCategoryNameToIdMap = CollectionUtils.newHashMap();
    /**
     * Holds category ids in tab order; a position in this list is both the tab index and the page
     * index.
     */
    private final ArrayList<Integer> mShownCategories = CollectionUtils.newArrayList();
    private int mCurrentCategoryId = CATEGORY_ID_UNSPECIFIED;
    private final SharedPreferences mPrefs;
    /**
     * Guards mPendingKeys and the updates made in addToRecent.
     */
    private final Object mLock = new Object();

    /**
     * mPendingKeys queues keys for flushPendingRecentKeys. mRecentKeys backs the recents tab, and
     * loadEmoji returns this same list.
     */
    private final ArrayDeque<EmojiKey> mPendingKeys = CollectionUtils.newArrayDeque();
    private final List<EmojiKey> mRecentKeys = CollectionUtils.newArrayList();

    public EmojiCategory(final SharedPreferences prefs, final TypedArray emojiPaletteViewAttr) {
        mPrefs = prefs;
        initEmojiCategory(emojiPaletteViewAttr);
    }

    /**
     * Runs at construction and from reInitEmojiCategory. On ICS or later the tabs are ids 0 to 7
     * in order. On older builds only recents, nature, objects and emoticons appear, and the
     * saved-category read falls back to objects instead of faces.
     */
    private void initEmojiCategory(final TypedArray emojiPaletteViewAttr) {
        for (int categoryId = 0; categoryId < sCategoryName.length; categoryId++) {
            mCategoryNameToIdMap.put(sCategoryName[categoryId], categoryId);
            mCategoryTabIconId[categoryId] = emojiPaletteViewAttr.getResourceId(
                    sCategoryTabIconAttr[categoryId], 0);
        }
        // Always show "Recents" category at the first tab.
        addShownCategoryId(CATEGORY_ID_RECENTS);
        // The codename checks matter only on builds older than ICS that report one of those names.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ||
        Build.VERSION.CODENAME.equalsIgnoreCase("KeyLimePie") ||
        Build.VERSION.CODENAME.equalsIgnoreCase("KitKat")) {
            addShownCategoryId(EmojiCategory.CATEGORY_ID_FACES);
            addShownCategoryId(EmojiCategory.CATEGORY_ID_FOOD_DRINKS);
            addShownCategoryId(EmojiCategory.CATEGORY_ID_ACTIVITIES);
            addShownCategoryId(EmojiCategory.CATEGORY_ID_TRAVEL_PLACES);
            mCurrentCategoryId = SettingsValues.readLastShownEmojiCategoryId(
                    mPrefs, CATEGORY_ID_FACES);
        } else {
            mCurrentCategoryId = SettingsValues.readLastShownEmojiCategoryId(
                    mPrefs, EmojiCategory.CATEGORY_ID_OBJECTS);
        }
        addShownCategoryId(EmojiCategory.CATEGORY_ID_NATURE);
        addShownCategoryId(EmojiCategory.CATEGORY_ID_OBJECTS);
        addShownCategoryId(EmojiCategory.CATEGORY_ID_EMOTICONS);
        reloadRecentEmojiKeyboard();
    }

    public static boolean isEmoticon(int categoryId) {
        // 7 is CATEGORY_ID_EMOTICONS.
        return categoryId == 7;
    }

    /**
     * Emoticons are plain text entries, and a new list is built on every call.
     */
    private static List<EmojiKey> loadEmoticon(final Context c)
    {
        final CharSequence[] o =  c.getResources().getTextArray(R.array.emoji_emoticons);
        List<EmojiKey> res = new ArrayList<>();
        for (CharSequence aO : o) {
            res.add(EmojiKey.newEmoticon(aO.toString()));
        }

        return res;
    }

    private List<EmojiKey> loadRecentEmojis()
    {
        List<EmojiKey> res = new ArrayList<>();
        // Stored entries are either integer codes or strings; anything else is skipped.
        for (Object o : RecentEmojiSupporter.getInstance().getCurrentRecentEmoji()) {
            if (o instanceof Integer)
                res.add(EmojiKey.newEmoji((Integer) o));
            else if (o instanceof String)
                res.add(EmojiKey.newEmoji((String) o));
        }
        return res;
    }

    /**
     * Returns the live mRecentKeys for recents, a fresh list for every other known id, and null
     * for an unknown id.
     */
    public List<EmojiKey> loadEmoji(final Context c, final int categoryId)
    {
        int resID = 0;
        switch (categoryId) {
            case CATEGORY_ID_RECENTS:
                return mRecentKeys;
            case CATEGORY_ID_FACES:
                resID = R.array.emoji_faces;
                break;
            case CATEGORY_ID_FOOD_DRINKS:
                resID = R.array.emoji_food_drink;
                break;
            case CATEGORY_ID_ACTIVITIES:
                resID = R.array.emoji_activities;
                break;
            case CATEGORY_ID_TRAVEL_PLACES:
                resID = R.array.emoji_travel_places;
                break;
            case CATEGORY_ID_NATURE:
                resID = R.array.emoji_nature;
                break;
            case CATEGORY_ID_OBJECTS:
                resID = R.array.emoji_objects;
                break;
            case CATEGORY_ID_EMOTICONS:
                return loadEmoticon(c);
            default:
                return null;
        }

        List<EmojiKey> res = new ArrayList<>();
        Paint paint = new Paint();

        for (CharSequence code :c.getResources().getTextArray(resID)) {
            String encode = code.toString();
            int mainCode = CodesArrayParser.parseCode(encode);
            String label = CodesArrayParser.parseLabel(encode);
            // Each entry encodes a code, a label and a minimum SDK; entries that need a newer SDK
            // than the device are dropped.
            int minSdk = CodesArrayParser.getMinSupportSdkVersion(encode);

            if (minSdk <= Build.VERSION.SDK_INT) {
                // Paint.hasGlyph exists from API 23, so the glyph check runs only there; a
                // NoSuchMethodError still drops the entry instead of crashing.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    //to reject some emoji that Android not render properly
                    try {
                        if (!paint.hasGlyph(label)) continue;
                    }
                    catch (NoSuchMethodError noSuchMethodError) {
                        continue;
                    }
                }
                res.add(EmojiKey.newEmoji(mainCode, label));
            }
        }
        return res;
    }

    /**
     * Clears and refills the list in place, so anyone holding the list returned by loadEmoji sees
     * the new contents.
     */
    public void reloadRecentEmojiKeyboard() {
        mRecentKeys.clear();
        mRecentKeys.addAll(loadRecentEmojis());
    }

    /**
     * The shown list must be cleared first because init appends to it; the name map and icon ids
     * are simply overwritten. Also re-reads the saved current category and reloads recents.
     */
    public void reInitEmojiCategory(final TypedArray emojiPaletteViewAttr) {
        mShownCategories.clear();
        initEmojiCategory(emojiPaletteViewAttr);
    }

    private void addShownCategoryId(final int categoryId) {
        mShownCategories.add(categoryId);
    }

    public String getCategoryName(final int categoryId) {
        // categoryId must be 0 to 7, or the array access throws.
        return sCategoryName[categoryId];
    }

    public int getCategoryId(final String categoryName) {
        // categoryName must be one of sCategoryName. An unknown name yields null, which throws
        // NullPointerException when unboxed.
        return mCategoryNameToIdMap.get(categoryName);
    }

    public int getCategoryIcon(final int categoryId) {
        return mCategoryTabIconId[categoryId];
    }

    public ArrayList<Integer> getShownCategories() {
        // Returns the live list, not a copy.
        return mShownCategories;
    }

    public int getCurrentCategoryId() {
        return mCurrentCategoryId;
    }

    public void setCurrentCategoryId(final int categoryId) {
        mCurrentCategoryId = categoryId;
        // Saved so that the next initEmojiCategory starts on this category.
        SettingsValues.writeLastShownEmojiCategoryId(mPrefs, mCurrentCategoryId);
    }

    public boolean isInRecentTab() {
        return mCurrentCategoryId == EmojiCategory.CATEGORY_ID_RECENTS;
    }

    // Returns the tab index of given categoryId, or 0 if it is not shown.
    public int getTabIdFromCategoryId(final int categoryId) {
        for (int i = 0; i < mShownCategories.size(); i++) {
            if (mShownCategories.get(i) == categoryId) return i;
        }
        return 0;
    }

    // Returns the page ID of given categoryId.
    public int getPageIdFromCategoryId(final int categoryId) {
        for (int i = 0; i < mShownCategories.size(); i++) {
            final int id = mShownCategories.get(i);

            if (id == categoryId) {
                return i;
            }
        }

        return 0;
    }

    // Returns the category ID at the given page position.
    public int getCategoryIdAndPageIdFromPagePosition(final int position) {
        // Returns only the category id; position must be below getTotalPageCountOfAllCategories.
        return mShownCategories.get(position);
    }

    // Total pages of all categories
    public int getTotalPageCountOfAllCategories() {
        return mShownCategories.size();
    }

    public void addPendingKey(final EmojiKey usedKey) {
        synchronized (mLock) {
            mPendingKeys.addLast(usedKey);
        }
    }

    public void flushPendingRecentKeys() {
        // Quick exit without the lock when nothing is queued; the queue is checked again under the
        // lock.
        if (mPendingKeys.isEmpty()) return;

        synchronized (mLock) {
            final RecentEmojiSupporter recentEmoji = RecentEmojiSupporter.getInstance();

            // Drains the queue oldest first, then writes once. mRecentKeys is not touched here, so
            // reloadRecentEmojiKeyboard is needed to show these keys.
            while (!mPendingKeys.isEmpty()) {
                EmojiKey emojiKey = mPendingKeys.pollFirst();
                recentEmoji.addRecentKey(emojiKey.label);
            }
            recentEmoji.flushRecentEmojiToPrefs(mPrefs);
        }
    }

    public void addToRecent(final EmojiKey emojiKey)
    {
        synchronized (mLock) {
            // Removing any equal entry first keeps the key listed once, now at the front.
            mRecentKeys.remove(emojiKey);
            mRecentKeys.add(0, emojiKey);
            saveRecentKeys();
        }
    }

    /**
     * Called from addToRecent with mLock held. Pushes every recent key, front to back, with
     * addRecentKey(label, false), then persists.
     */
    private void saveRecentKeys()
    {
        final RecentEmojiSupporter recentEmoji = RecentEmojiSupporter.getInstance();

        for (EmojiKey emojiKey : mRecentKeys) {
            recentEmoji.addRecentKey(emojiKey.label, false);
        }

        recentEmoji.flushRecentEmojiToPrefs(mPrefs);
    }
}
