/*
 * A seek-bar preference with a checkbox and a clickable sub-title, whose values are read and
 * written through a ComplexSeekBarPreferenceValueProxy. The attribute constructor reads the range,
 * step, default, seek-bar key and sub-title. onBindViewHolder then finds the row's views, marks
 * the preference bound and loads the stored values. The checkbox value, read through the proxy
 * under the preference key, turns the seek bar, summary and sub-title on or off together.
 * setValueProxy must be given the complex proxy type before stored values can load.
 */
package com.quadeno.labankey.settings.ui.custom.seekbar;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.AppCompatCheckBox;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;

public class ComplexSeekBarPreference extends LbKeySeekBarPreference implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private TextView mSubPrefTextView;
    private View mSubPrefView;
    private View mCheckboxContainerView;
    private AppCompatCheckBox mCheckBox;

    private String mSubPrefTitle;
    /**
     * Same object as mValueProxy, typed to reach the checkbox and sub-title operations; null until
     * setValueProxy accepts a proxy.
     */
    private ComplexSeekBarPreferenceValueProxy mComplexSeekBarPreferenceConnector;

    public ComplexSeekBarPreference(Context context) {
        super(context);
    }

    public ComplexSeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The layout must provide the sub-title, summary, seek bar, checkbox and checkbox
        // container ids looked up in onBindViewHolder.
        setLayoutResource(R.layout.complex_seekbar_settings_layout);

        TypedArray mainTypedArrays = context.obtainStyledAttributes(attrs, R.styleable.ComplexSeekBarPreference, 0, 0);
        mMinValue = mainTypedArrays.getInt(R.styleable.ComplexSeekBarPreference_csbpMinValue, 0);
        mMaxValue = mainTypedArrays.getInt(R.styleable.ComplexSeekBarPreference_csbpMaxValue, 100);
        mStepValue = mainTypedArrays.getInt(R.styleable.ComplexSeekBarPreference_csbpStepValue, 0);
        mDefaultValue = mainTypedArrays.getInt(R.styleable.ComplexSeekBarPreference_csbpDefaultValue, 0);
        mSeekBarKey = mainTypedArrays.getString(R.styleable.ComplexSeekBarPreference_csbpSeekBarPrefKey);
        mSubPrefTitle = mainTypedArrays.getString(R.styleable.ComplexSeekBarPreference_csbpSubTitle);
        mainTypedArrays.recycle();
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder view) {
        super.onBindViewHolder(view);
        mSubPrefView = view.findViewById(R.id.subPrefView);
        mSubPrefTextView = (TextView) view.findViewById(R.id.subPrefTextView);
        mSummary = (TextView) view.findViewById(android.R.id.summary);
        mSeekBar = (SeekBar) view.findViewById(R.id.seekbar_settings);
        mCheckboxContainerView = view.findViewById(R.id.checkboxContainer);
        mCheckBox = (AppCompatCheckBox) view.findViewById(android.R.id.checkbox);
        mInit = true;

        if (!TextUtils.isEmpty(mSubPrefTitle) && mSubPrefTextView != null) {
            mSubPrefTextView.setText(mSubPrefTitle);
            mSubPrefTextView.setOnClickListener(this);
        }

        if (mSeekBar != null) {
            // Progress spans 0 to mMaxValue; the default shows until updateSettingsValue below
            // replaces it with the stored value.
            mSeekBar.setMax(mMaxValue);
            mSeekBar.setProgress(mDefaultValue);
            mSeekBar.setOnSeekBarChangeListener(this);
        }

        if (mCheckboxContainerView != null) {
            mCheckboxContainerView.setOnClickListener(this);
        }

        if(mCheckBox != null) {
            mCheckBox.setOnCheckedChangeListener(this);
        }
        // Stored values load only if a proxy is already set. A disabled preference then greys out
        // every child view, whatever the checkbox says.
        updateSettingsValue();
        if (!isEnabled()) {
            disableChildItem();
        }
    }

    @Override
    public void setValueProxy(LbKeySeekBarPreferenceValueProxy valueProxy) throws Exception {
        // mValueProxy is assigned before the type check, so a rejected proxy still stays in the
        // base class, where onStopTrackingTouch uses it.
        mValueProxy = valueProxy;
        if (!(valueProxy instanceof ComplexSeekBarPreferenceValueProxy)) {
            throw new Exception(getClass().getSimpleName() + " require a " + ComplexSeekBarPreferenceValueProxy.class.getName());
        }
        mComplexSeekBarPreferenceConnector = (ComplexSeekBarPreferenceValueProxy) valueProxy;
    }

    @Override
    public void updateSummary(int value) {
        // Without a proxy the summary is left unchanged.
        if (mComplexSeekBarPreferenceConnector != null) {
            mSummary.setText(mComplexSeekBarPreferenceConnector.getSeekBarValueText(value));
        }
    }

    @Override
    public void updateSettingsValue() {
        // Runs only after binding and with a proxy. The stored value becomes progress through
        // getProgressFromValue; for example, with a minimum of 10 a stored 30 gives progress 20.
        if (isInited() && mComplexSeekBarPreferenceConnector != null) {
            int value = mComplexSeekBarPreferenceConnector.readSeekBarPreferenceValue(getSeekBarKey());
            mSeekBar.setProgress(getProgressFromValue(value));

            if (mComplexSeekBarPreferenceConnector != null) {
                updateSummary(value);
            }

            // setChecked fires onCheckedChanged when the state changes, which enables children by
            // the checkbox alone. The branch below then also applies the preference's own enabled
            // flag.
            boolean isChecked = isChecked();
            mCheckBox.setChecked(isChecked);

            if (isEnabled() && isChecked) {
                enableChildItem();
            } else {
                disableChildItem();
            }
        }
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Before binding the views are null, so only the flag changes; the base class handles the
        // summary and seek bar.
        if (isInited()) {
            mSubPrefTextView.setEnabled(enabled);
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.checkboxContainer) {
            handleCheckBoxContainerOnClick();
        } else if (id == R.id.subPrefTextView) {
            mComplexSeekBarPreferenceConnector.handleSubPrefOnClickEvent(getKey(), getSeekBarKey());
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (mSeekBar != null) {
            // Reads mCheckBox rather than the isChecked argument, and ignores the preference's own
            // enabled flag.
            boolean enabled = mCheckBox.isChecked();
            mSeekBar.setEnabled(enabled);
            mSummary.setEnabled(enabled);
            mSubPrefTextView.setEnabled(enabled);
        }
    }

    private void handleCheckBoxContainerOnClick() {
        // Toggles first so the written value is the new state. When it turns on,
        // demoEnableSettings gets the checkbox key and the stored seek-bar value.
        mCheckBox.toggle();
        mComplexSeekBarPreferenceConnector.writeCheckBoxValue(getCheckboxKey(), mCheckBox.isChecked());

        if (mCheckBox.isChecked()) {
            mComplexSeekBarPreferenceConnector.demoEnableSettings(getCheckboxKey(), mComplexSeekBarPreferenceConnector.readSeekBarPreferenceValue(getSeekBarKey()));
        }
    }

    /**
     * The checkbox is stored under the preference's own key, while the seek bar uses mSeekBarKey.
     */
    public String getCheckboxKey() {
        return getKey();
    }

    private void disableChildItem() {
        mSeekBar.setEnabled(false);
        mSubPrefTextView.setEnabled(false);
        mSummary.setEnabled(false);
    }

    private void enableChildItem() {
        mSeekBar.setEnabled(true);
        mSubPrefTextView.setEnabled(true);
        mSummary.setEnabled(true);
    }

    public boolean isChecked() {
        // False when no proxy is set.
        return mComplexSeekBarPreferenceConnector != null && mComplexSeekBarPreferenceConnector.readCheckboxValue(getKey());
    }

    public interface ComplexSeekBarPreferenceValueProxy extends LbKeySeekBarPreferenceValueProxy {
        boolean readCheckboxValue(String checkBoxKey);

        void writeCheckBoxValue(String checkBoxKey, boolean checked);

        void demoEnableSettings(String checkboxKey, int value);

        void handleSubPrefOnClickEvent(String key, String seekBarKey);
    }
}
