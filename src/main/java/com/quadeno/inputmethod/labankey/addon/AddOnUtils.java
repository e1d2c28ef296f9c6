/*
 * Sizes a view to match the keyboard area: its width is set to the default keyboard width, and its
 * height to the scaled keyboard height, which depends on whether a suggestion strip is counted.
 */
package com.quadeno.inputmethod.labankey.addon;

import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;

public class AddOnUtils {

    public static <T extends View> T layoutAsKeyboard(Context context, T view, boolean hasSuggestionStrip) {
        Resources resources = context.getResources();
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // A view that is not yet attached has no layout params, so placeholder params of zero size
        // are created and then overwritten below.
        if (layoutParams == null) {
            layoutParams = new ViewGroup.LayoutParams(0, 0);
        }
        layoutParams.width = ResourceUtils.getDefaultKeyboardWidth(resources);
        layoutParams.height = SettingsValues.getScaledKeyboardHeight(context, hasSuggestionStrip);
        view.setLayoutParams(layoutParams);
        // The same view is returned, typed as passed, for chaining.
        return view;
    }
}
