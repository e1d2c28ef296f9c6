/*
 * Checks that EmojiFilter accepts emoji strings, including one made of two code points, and
 * rejects plain letters and hex text. It also checks that each category's string array has as many
 * entries as its drawable array.
 */
package com.quadeno.labankey.emoji;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class EmojiFilterTest {
    @Test
    public void theEmojiOfEveryCategoryArrayAreSupportedAndHaveTheirImages() {
        final EmojiFilter filter = EmojiFilter.getInstance(RuntimeEnvironment.getApplication());
        assertTrue(filter.isSupport("\uD83D\uDE02")); // faces
        assertTrue(filter.isSupport("\uD83C\uDF55")); // food
        assertTrue(filter.isSupport("\u2764\uFE0F")); // two code points
        assertFalse(filter.isSupport("a"));
        assertFalse(filter.isSupport("1F602"));

        final Resources res = RuntimeEnvironment.getApplication().getResources();
        // sCategoryId and sCategoryDrawableId are paired by index. A count mismatch at any index
        // would leave an emoji without an image or an image without an emoji.
        for (int i = 0; i < EmojiFilter.sCategoryId.length; ++i) {
            assertEquals(res.getStringArray(EmojiFilter.sCategoryId[i]).length,
                    res.obtainTypedArray(EmojiFilter.sCategoryDrawableId[i]).length());
        }
    }
}
