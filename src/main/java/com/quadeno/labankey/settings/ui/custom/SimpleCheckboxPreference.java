package com.quadeno.labankey.settings.ui.custom;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.util.AttributeSet;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * A check box preference in the settings screens' own row layout.
 */
public class SimpleCheckboxPreference extends CheckBoxPreference {

    public SimpleCheckboxPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.simple_checkbox_preference_layout);
    }
}
