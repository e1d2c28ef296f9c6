package com.quadeno.customviews;

import android.content.Context;
import android.support.v7.preference.ListPreference;
import android.util.AttributeSet;

/**
 * A list preference that shows the chosen entry as its summary.
 */
public class CustomListPreference extends ListPreference {

    public CustomListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Shows the display name of the current value as the summary; no summary when the value is
     * not among the entry values.
     */
    public void updateValueDisplayName() {
        final int index = findIndexOfValue(getValue());
        setSummary(index >= 0 && getEntries() != null ? getEntries()[index] : null);
    }

    /**
     * Takes the value again from the shared preferences, where it may have been changed
     * elsewhere, and updates the summary.
     */
    public void updatePreferenceValue() {
        setValue(getPersistedString(getValue()));
        updateValueDisplayName();
    }
}
