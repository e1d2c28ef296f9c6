/*
 * Base for seek-bar preferences that map a stored integer to seek-bar progress and store it
 * through a value proxy. Subclasses set the range, step, default and key, and find mSeekBar and
 * mSummary when bound before setting mInit. While isInited is false, setEnabled leaves those views
 * alone. A drag updates the summary with the clipped value, and the value is written and reported
 * to the proxy only when the touch ends.
 */
package com.quadeno.labankey.settings.ui.custom.seekbar;

import android.content.Context;
import android.support.v7.preference.Preference;
import android.util.AttributeSet;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Abstract Base class for all seekBarPreference
 */
public abstract class LbKeySeekBarPreference extends Preference implements SeekBar.OnSeekBarChangeListener {
    protected int mMinValue;
    protected int mMaxValue;
    protected int mStepValue;
    protected int mDefaultValue;

    protected String mSeekBarKey;
    protected SeekBar mSeekBar;
    protected TextView mSummary;
    /**
     * Set by subclasses once the views are found; setEnabled checks it before touching mSummary
     * and mSeekBar.
     */
    protected boolean mInit;
    /**
     * Set through setValueProxy; onStopTrackingTouch calls it directly, so it must be set before a
     * drag ends.
     */
    protected LbKeySeekBarPreferenceValueProxy mValueProxy;

    public LbKeySeekBarPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LbKeySeekBarPreference(Context context) {
        super(context);
    }

    abstract public void setValueProxy(LbKeySeekBarPreferenceValueProxy valueProxy) throws Exception;

    abstract public void updateSummary(int value);

    abstract public void updateSettingsValue();

    // Default handler, progress = value - mMinValue
    protected int getProgressFromValue(int value) {
        return value - mMinValue;
    }

    // Default handler, value = mMinValue + progress
    protected int getValueFromProgress(int progress) {
        return mMinValue + progress;
    }

    // Default handler, value in range of [mMinValue, mMaxValue] and is multiple of mStepValue
    protected int clipValue(int value) {
        // Clamps first, then rounds down to a multiple of the step counted from zero, or up when
        // rounding down would fall below the minimum. With a range of 0 to 100 and a step of 5, 57
        // becomes 55. A step of 0 or 1 skips the rounding.
        int clippedValue = Math.min(mMaxValue, Math.max(mMinValue, value));
        if (mStepValue > 1) {
            clippedValue -= (clippedValue % mStepValue);
            // For example, with a minimum of 3 and a step of 5, an input of 4 rounds down to 0,
            // which is below 3, so it becomes 5.
            if (clippedValue < mMinValue) {
                clippedValue += mStepValue;
            }
        }
        return clippedValue;
    }

    // For user convenient
    protected int getClippedValueFromProgress(int progress) {
        return clipValue(getValueFromProgress(progress));
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if (isInited()) {
            mSummary.setEnabled(enabled);
            mSeekBar.setEnabled(enabled);
        }
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // A user drag only changes the summary. A programmatic change snaps progress to the
        // clipped value; with a minimum of 0 and a step of 5, progress 57 becomes 55.
        int value = getClippedValueFromProgress(progress);
        updateSummary(value);
        if (!fromUser) {
            mSeekBar.setProgress(getProgressFromValue(value));
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The final value is clipped the same way as the summary, then written under mSeekBarKey
        // and passed to feedBackSeekBarValue.
        int value = getClippedValueFromProgress(seekBar.getProgress());
        mValueProxy.writeSeekBarValue(mSeekBarKey, value);
        mValueProxy.feedBackSeekBarValue(value);
    }

    public String getSeekBarKey() {
        return mSeekBarKey;
    }


    public int getMinValue() {
        return mMinValue;
    }

    public void setMinValue(int minValue) {
        mMinValue = minValue;
    }


    public int getMaxValue() {
        return mMaxValue;
    }

    public void setMaxValue(int maxValue) {
        mMaxValue = maxValue;
    }

    public int getDefaultValue() {
        return mDefaultValue;
    }

    public void setDefaultValue(int defaultValue) {
        this.mDefaultValue = defaultValue;
    }

    public int getStepValue() {
        return mStepValue;
    }

    public void setStepValue(int stepValue) {
        mStepValue = stepValue;
    }

    public boolean isInited() {
        return mInit;
    }

    /**
     * Storage and text callbacks the preferences delegate to, keyed by the seek-bar key;
     * getSeekBarValueText gives the summary text for a value.
     */
    public interface LbKeySeekBarPreferenceValueProxy {
        int readSeekBarPreferenceValue(String seekBarKey);

        int readSeekBarDefaultPreferenceValue(String seekBarKey);

        void writeSeekBarValue(String seekBarKey, int value);

        void writeSeekBarDefaultValue(String seekBarKey);

        String getSeekBarValueText(int value);

        void feedBackSeekBarValue(int richValue);
    }
}
