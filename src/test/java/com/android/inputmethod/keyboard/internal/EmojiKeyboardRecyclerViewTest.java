/*
 * Inflates the emoji page RecyclerView for one category at a time, lays it out at 800 by 600 so
 * its first items exist as child views, and taps them to check what the click listener receives.
 * Labels and codes are compared against the category's string array after parsing with
 * CodesArrayParser. Recent emoji are kept by the RecentEmojiSupporter singleton in memory and in
 * the default shared preferences. Its in-memory list is cleared before each test, and the recents
 * test clears it again mid-test to force a reload from the preferences.
 */
package com.android.inputmethod.keyboard.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.android.inputmethod.keyboard.internal.EmojiKeyView.EmojiKey;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.emoji.EmojiCategory;
import com.quadeno.labankey.emoji.RecentEmojiSupporter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.List;

// Native graphics, so Paint.hasGlyph answers for the emoji as on a device.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class EmojiKeyboardRecyclerViewTest {
    private final Context mContext = RuntimeEnvironment.getApplication();
    /**
     * Every key passed to onKeyClick is collected here; long clicks and key-up events are ignored.
     */
    private final List<EmojiKeyView> mClicked = new ArrayList<>();
    private final EmojiKeyboardRecyclerView.OnKeyClickListener mListener =
            new EmojiKeyboardRecyclerView.OnKeyClickListener() {
                @Override
                public void onKeyClick(EmojiKeyView key) {
                    mClicked.add(key);
                }

                @Override
                public void onKeyLongClick(EmojiKeyView key, int pointerId) {}

                @Override
                public void onEmojiKeyUp(EmojiKeyView key, int pointerId) {}
            };
    private SharedPreferences mPrefs;

    @Before
    public void setUp() {
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // The singleton's recents list outlives a single test, so it is emptied before each one.
        RecentEmojiSupporter.getInstance().getCurrentRecentEmoji().clear();
    }

    private EmojiCategory newCategory() {
        // The attributes come from the EmojiPalettesView style and are recycled once the
        // category's constructor returns.
        final TypedArray attrs = mContext.obtainStyledAttributes(null,
                R.styleable.EmojiPalettesView, 0, R.style.EmojiPalettesView);
        final EmojiCategory category = new EmojiCategory(mPrefs, attrs);
        attrs.recycle();
        return category;
    }

    private static void tap(final View v) {
        final long now = SystemClock.uptimeMillis();
        // The point (5, 5) is in the tapped view's own coordinates. The up event follows 50 ms
        // after the down, which keeps it a short tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }

    private EmojiKeyboardRecyclerView showPage(final int categoryId) {
        final EmojiKeyboardRecyclerView page = (EmojiKeyboardRecyclerView) LayoutInflater
                .from(mContext).inflate(R.layout.emoji_keyboard_page_recycleview, null);
        page.setKeyboard(newCategory(), categoryId, mListener);
        // An exact measure and a layout are needed before children exist; without them
        // getChildAt(0) would have nothing to return.
        page.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY));
        page.layout(0, 0, 800, 600);
        return page;
    }

    @Test
    public void aCategoryPageListsItsEmojiAndATapPicksTheKey() {
        final String[] food = mContext.getResources().getStringArray(R.array.emoji_food_drink);
        final EmojiKeyboardRecyclerView page = showPage(EmojiCategory.CATEGORY_ID_FOOD_DRINKS);
        // The adapter holds one item per entry of the category's string array.
        assertEquals(food.length, page.getAdapter().getItemCount());

        final EmojiKeyView first = (EmojiKeyView) page.getChildAt(0);
        assertEquals(CodesArrayParser.parseLabel(food[0]), first.getLabel());
        tap(first);
        assertEquals(1, mClicked.size());
        // The clicked key's code is the one parsed from the first array entry.
        assertEquals(CodesArrayParser.parseCode(food[0]), mClicked.get(0).getEmoji().codePoint);

        // Emoticons are keys of text: code -3, sent as their label.
        final EmojiKeyView emoticon = (EmojiKeyView) showPage(EmojiCategory.CATEGORY_ID_EMOTICONS)
                .getChildAt(0);
        // Emoticon entries take -3 as their code and are sent as their label, which is the raw
        // array string.
        assertTrue(emoticon.getEmoji().isEmoticon);
        assertEquals(-3, emoticon.getEmoji().codePoint);
        assertEquals(mContext.getResources().getStringArray(R.array.emoji_emoticons)[0],
                emoticon.getLabel());
    }

    @Test
    public void aPickedEmojiGoesFirstInRecentsWhichSurviveAReload() {
        final EmojiCategory category = newCategory();
        category.addToRecent(EmojiKey.newEmoji(0x1F600, "\uD83D\uDE00"));
        category.addToRecent(EmojiKey.newEmoji(0x1F602, "\uD83D\uDE02"));

        // Forget the list in memory: a reload reads it back from the preferences.
        RecentEmojiSupporter.getInstance().getCurrentRecentEmoji().clear();
        // With the in-memory list emptied, this reload can only get the two picks back from the
        // preferences.
        RecentEmojiSupporter.getInstance().upDateRecentEmoji(mContext);
        final EmojiCategory reloaded = newCategory();
        final List<EmojiKey> recents = reloaded.loadEmoji(mContext,
                EmojiCategory.CATEGORY_ID_RECENTS);
        assertEquals(2, recents.size());
        // The most recent pick, 0x1F602, is listed first.
        assertEquals(EmojiKey.newEmoji(0x1F602), recents.get(0));

        // Picking an emoji already there moves it first without a second copy.
        reloaded.addToRecent(EmojiKey.newEmoji("\uD83D\uDE00"));
        assertEquals(2, recents.size());
        assertEquals("\uD83D\uDE00", recents.get(0).label);
    }
}
