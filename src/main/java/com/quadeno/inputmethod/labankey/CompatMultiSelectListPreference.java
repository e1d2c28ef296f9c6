package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.DialogPreference;
import android.util.AttributeSet;

import java.util.HashSet;
import java.util.Set;

/**
 * A preference holding a set of the entry values, chosen with check boxes. The dialog fragment
 * fills in the entries, lets prepareDialogBuilder put them in its dialog, and saves getNewValues
 * with setValues when isChange says the user changed something.
 */
public class CompatMultiSelectListPreference extends DialogPreference {
    private CharSequence[] mEntries;
    private CharSequence[] mEntryValues;
    /**
     * Used while nothing is stored yet.
     */
    private Set<String> mDefaultValues = new HashSet<>();
    /**
     * The choice being made in the dialog.
     */
    private final Set<String> mNewValues = new HashSet<>();
    private boolean mChange;

    public CompatMultiSelectListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setEntries(CharSequence[] entries) {
        mEntries = entries;
    }

    public void setEntryValues(CharSequence[] entryValues) {
        mEntryValues = entryValues;
    }

    public void setDefaultValues(Set<String> defaultValues) {
        mDefaultValues = defaultValues;
    }

    /**
     * The stored set, or the default values while nothing is stored.
     */
    public Set<String> getValues() {
        return getPersistedStringSet(mDefaultValues);
    }

    public void setValues(Set<String> values) {
        persistStringSet(values);
        notifyChanged();
    }

    public Set<String> getNewValues() {
        return mNewValues;
    }

    public boolean isChange() {
        return mChange;
    }

    public void setChange(boolean change) {
        mChange = change;
    }

    /**
     * Puts one check box per entry in the dialog, checked for the current values, and starts a new
     * choice from them.
     */
    public void prepareDialogBuilder(AlertDialog.Builder builder) {
        final Set<String> values = getValues();
        mNewValues.clear();
        mChange = false;
        final boolean[] checked = new boolean[mEntryValues.length];
        for (int i = 0; i < mEntryValues.length; i++) {
            final String value = mEntryValues[i].toString();
            checked[i] = values != null && values.contains(value);
            if (checked[i]) {
                mNewValues.add(value);
            }
        }
        builder.setMultiChoiceItems(mEntries, checked, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                final String value = mEntryValues[which].toString();
                if (isChecked) {
                    mNewValues.add(value);
                } else {
                    mNewValues.remove(value);
                }
                mChange = true;
            }
        });
    }
}
