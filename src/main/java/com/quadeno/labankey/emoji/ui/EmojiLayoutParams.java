/*
 * Computes the height left for the emoji keyboard. It starts from the default keyboard height for
 * the user's height adjustment, scales it by the five-row ratio when a fifth row is on for the
 * current orientation, and subtracts the category page indicator height.
 */
package com.quadeno.labankey.emoji.ui;

import android.content.res.Resources;

import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

public class EmojiLayoutParams {
    public final int mEmojiKeyboardHeight;

    public EmojiLayoutParams(final Resources res) {
        final SettingsValues settingsValues = SettingsValues.getCurrent();
        int mKeyboardHeight = ResourceUtils.getDefaultKeyboardHeight(res, settingsValues.getKeyboardHeightAdjust());
        final int orientation = res.getConfiguration().orientation;
        if (settingsValues.has5Row(orientation)) {
            // The compound *= narrows the product back to int and drops any fraction; e.g. with a
            // ratio of 1.25, a height of 600 becomes 750.
            mKeyboardHeight *= settingsValues.heightRatio5Row(orientation);
        }
        final int mEmojiCategoryPageIdViewHeight =
                (int) res.getDimension(R.dimen.emoji_category_page_id_height);
        mEmojiKeyboardHeight = mKeyboardHeight - mEmojiCategoryPageIdViewHeight;
    }
}
