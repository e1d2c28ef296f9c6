/*
 * Static helpers for sticker views: the pixel size of the keyboard area, the category indicator
 * background taken from the emoji palette style, and a background setter that keeps padding.
 */
package com.quadeno.laban.gif.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.laban.gif.R;

class StickerViewUtils {
    /**
     * Width is the default keyboard width; height is the default keyboard height scaled by the
     * user's height setting, stretched for a five-row layout, plus the suggestion strip height.
     * For example, a 600 px keyboard with a 1.2 five-row ratio gives 720 px plus the strip.
     */
    static int[] getKeyboardSize(Context context) {
        Resources res = context.getResources();
        int orientation = res.getConfiguration().orientation;
        int width = ResourceUtils.getDefaultKeyboardWidth(res);
        SettingsValues currentSettings = SettingsValues.getCurrent();
        int keyboardHeightAdjust;
        if (currentSettings != null) {
            keyboardHeightAdjust = currentSettings.getKeyboardHeightAdjust();
        } else {
            // Without current settings, 100 is passed as the height adjustment, and the five-row
            // stretch is skipped below.
            keyboardHeightAdjust = 100;
        }
        int mainKeyboardHeight = ResourceUtils.getDefaultKeyboardHeight(res, keyboardHeightAdjust);
        if (currentSettings != null && currentSettings.has5Row(orientation)) {
            float ratio = currentSettings.heightRatio5Row(orientation);
            // The product is truncated toward zero when cast back to pixels.
            mainKeyboardHeight = (int) (mainKeyboardHeight * ratio);
        }
        int height = mainKeyboardHeight + res.getDimensionPixelSize(R.dimen.suggestions_strip_height);

        return new int[]{width, height};
    }

    static int getButtonBgId(Context context, AttributeSet attrs, int defStyleAttr) {
        int mCategoryIndicatorBackgroundResId;
        // Reads the attribute through the given style attribute, falling back to the
        // EmojiPalettesView style.
        TypedArray emojiPalettesViewAttr = context.obtainStyledAttributes(attrs,
                R.styleable.EmojiPalettesView, defStyleAttr, R.style.EmojiPalettesView);
        // 0 is returned when the attribute is unset.
        mCategoryIndicatorBackgroundResId = emojiPalettesViewAttr.getResourceId(
                R.styleable.EmojiPalettesView_categoryIndicatorBackground, 0);
        // The typed array is recycled only after the resource id has been read from it.
        emojiPalettesViewAttr.recycle();

        return mCategoryIndicatorBackgroundResId;
    }

    /**
     * set padding after set background, avoid remove custom padding
     */
    static void setBackgroundWithPadding(View v, int bgResId) {
        // The four padding values are captured before the background changes, because a background
        // drawable can replace the view's padding.
        int[] padding = new int[]{v.getPaddingLeft(), v.getPaddingTop(),
                v.getPaddingRight(), v.getPaddingBottom()};
        v.setBackgroundResource(bgResId);
        v.setPadding(padding[0], padding[1], padding[2], padding[3]);
    }
}
