package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * What the system's input method manager and the keyboard's own subtype list say about this
 * keyboard: whether it is enabled, and which of its languages are.
 */
public final class ImfUtils {
    private ImfUtils() {
    }

    /**
     * This keyboard's entry among the enabled input methods, or null when it isn't enabled.
     */
    public static InputMethodInfo checkIfThisImeEnabled(Context context) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final String packageName = context.getPackageName();
        for (InputMethodInfo imi : imm.getEnabledInputMethodList()) {
            if (imi.getPackageName().equals(packageName)) {
                return imi;
            }
        }
        return null;
    }

    public static boolean checkIfSubtypeEnabled(Context context, InputMethodSubtype subtype) {
        return subtype != null && SubtypeManager.getInstance(context).getEnabledSubtypes().contains(subtype);
    }

    public static InputMethodSubtype getCurrentInputMethodSubtype(Context context, InputMethodSubtype defaultSubtype) {
        final InputMethodSubtype current = SubtypeManager.getInstance(context).getCurrentInputMethodSubtype();
        return current != null ? current : defaultSubtype;
    }

    /**
     * The locales enabled while the user has chosen none.
     */
    public static Set<String> getDefaultEnabledLocales(Context context) {
        return new HashSet<>(SubtypeManager.DEFAULT_ENABLED_LOCALES);
    }

    /**
     * True when the user can switch to something else: another enabled input method, or another
     * of this keyboard's languages.
     */
    public static boolean hasMultipleEnabledIMEsOrSubtypes(Context context, boolean shouldIncludeAuxiliarySubtypes) {
        final InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        final List<InputMethodInfo> enabled = imm.getEnabledInputMethodList();
        return enabled.size() > 1 || hasMultipleEnabledSubtypesInThisIme(context, shouldIncludeAuxiliarySubtypes);
    }

    /**
     * The no-language subtype counts only when auxiliary subtypes are included.
     */
    public static boolean hasMultipleEnabledSubtypesInThisIme(Context context, boolean shouldIncludeAuxiliarySubtypes) {
        int count = 0;
        for (InputMethodSubtype subtype : SubtypeManager.getInstance(context).getEnabledSubtypes()) {
            if (shouldIncludeAuxiliarySubtypes || !InputMethodSubtype.NO_LANGUAGE.equals(subtype.getLocale())) {
                count++;
            }
        }
        return count > 1;
    }
}
