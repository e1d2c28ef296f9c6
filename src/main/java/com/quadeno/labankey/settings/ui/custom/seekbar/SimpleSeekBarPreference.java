/*
 * A plain seek-bar preference that keeps its value through the base class's proxy and shows the
 * proxy's text as its summary. For three key-size preferences, the storage key is the preference
 * key with the current theme name appended. That key is rebuilt on each load, so every theme keeps
 * its own value. Progress runs from 0 to max minus min and maps back through the base class's
 * offset conversions.
 */
package com.quadeno.labankey.settings.ui.custom.seekbar;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

public class SimpleSeekBarPreference extends LbKeySeekBarPreference {
    private SharedPreferences mPrefs;
    private String mCustomKey;

    public SimpleSeekBarPreference(Context context) {
        super(context);
    }

    public SimpleSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Default shared preferences are used here only to look up the current theme.
        mPrefs = PreferenceManager.getDefaultSharedPreferences(context);
        setLayoutResource(R.layout.simple_seekbar_settings_layout);

        TypedArray mainTypedArrays = context.obtainStyledAttributes(attrs, R.styleable.SimpleSeekBarPreference, 0, 0);
        mMinValue = mainTypedArrays.getInt(R.styleable.SimpleSeekBarPreference_sspMinValue, 0);
        mMaxValue = mainTypedArrays.getInt(R.styleable.SimpleSeekBarPreference_sspMaxValue, 100);
        mStepValue = mainTypedArrays.getInt(R.styleable.SimpleSeekBarPreference_sspStepValue, 0);
        mDefaultValue = mainTypedArrays.getInt(R.styleable.SimpleSeekBarPreference_sspDefaultValue, 0);

        String currentThemeName = SettingsValues.getThemeId(context, mPrefs).themeName;
        // Key size settings are stored per theme: the key gets the theme name appended
        if (getKey().equals("pref_increase_key_width") || getKey().equals("pref_increase_key_height")
                || getKey().equals("pref_adjust_key_text_size")) {
            mCustomKey = getKey() + currentThemeName;
        } else {
            mCustomKey = getKey();
        }
        mSeekBarKey = mCustomKey;

        mainTypedArrays.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        mSeekBar = (SeekBar) view.findViewById(R.id.simple_seekbar_settings);
        mSummary = (TextView) view.findViewById(android.R.id.summary);

        mInit = true;
        if (mSeekBar != null) {
            mSeekBar.setEnabled(isEnabled());
            // Progress spans 0 to max minus min; for example, 50 to 150 gives 0 to 100, which
            // matches getProgressFromValue's offset.
            mSeekBar.setMax(mMaxValue - mMinValue);
            mSeekBar.setOnSeekBarChangeListener(this);
        }
        updateSettingsValue();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (isInited()) {
        }
    }

    @Override
    public void setValueProxy(LbKeySeekBarPreferenceValueProxy valueProxy) {
        // Accepts any proxy type and never throws.
        mValueProxy = valueProxy;
    }

    @Override
    public void updateSettingsValue() {
        if (isInited() && mValueProxy != null) {
            // Per-theme keys are rebuilt from the current theme, so after a theme change the new
            // theme's value is read and written.
            if (!mCustomKey.equals(getKey())) {
                String currentThemeName = SettingsValues.getThemeId(getContext(), mPrefs).themeName;
                mCustomKey = getKey() + currentThemeName;
                mSeekBarKey = mCustomKey;
            }
            // The value is read by the current key and drives both progress and summary; with a
            // minimum of 50, a stored 80 gives progress 30.
            int value = mValueProxy.readSeekBarPreferenceValue(mCustomKey);
            mSeekBar.setProgress(getProgressFromValue(value));
            mSummary.setText(mValueProxy.getSeekBarValueText(value));
        }
    }

    @Override
    public void updateSummary(int value) {
        // Needs mValueProxy and mSummary set, because onProgressChanged calls it whenever progress
        // moves after binding.
        mSummary.setText(mValueProxy.getSeekBarValueText(value));
    }
}
