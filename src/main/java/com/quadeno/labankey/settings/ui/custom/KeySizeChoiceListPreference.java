/*
 * A settings row with five image buttons for picking the key size. The constructor reads parallel
 * label and value arrays and a default value from XML attributes, then builds one toggle drawable
 * per button. onSetInitialValue or updateSettingValue loads the current value and refreshes the
 * drawables and the label. onBindViewHolder attaches the drawables and this click listener to the
 * buttons. A click maps the button to an entry index, writes that entry's value to shared
 * preferences under the preference key, and shows that entry's label.
 */
package com.quadeno.labankey.settings.ui.custom;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.quadeno.inputmethod.drawable.ToolboxStatedRoundedDrawable;
import com.quadeno.inputmethod.drawable.ToolboxToggleDrawable;
import com.quadeno.inputmethod.labankey.base.R;

public class KeySizeChoiceListPreference extends Preference implements View.OnClickListener {
    /**
     * Currently selected entry value; updateToggleStatus parses it as an integer and
     * updatePrefsValueText calls equals on it, so it must be non-null before either runs.
     */
    private String mValue;

    /**
     * Fallback used by updateSettingValue when the key is absent, and handed to setDefaultValue
     * for the initial-value callback.
     */
    private String mDefaultValue;

    /**
     * Parallel arrays: mEntries[i] is the label shown for mEntryValues[i], and onClick indexes
     * both with the same number.
     */
    private CharSequence[] mEntryValues;
    private CharSequence[] mEntries;

    /**
     * Cached label, so a later rebind of the row view can show it again.
     */
    private String mPrefsValueText;

    /**
     * Null until the first bind; setPrefsValueText checks for that.
     */
    private TextView mPrefsValueTextView;

    /**
     * Created once and reused on every bind, so their toggle state survives rebinding; XS through
     * XL go to buttons 1 through 5.
     */
    private final ToolboxToggleDrawable keyboardSizeXS;
    private final ToolboxToggleDrawable keyboardSizeS;
    private final ToolboxToggleDrawable keyboardSizeM;
    private final ToolboxToggleDrawable keyboardSizeL;
    private final ToolboxToggleDrawable keyboardSizeXL;

    public KeySizeChoiceListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setLayoutResource(R.layout.single_choice_list_prefs_layout);
        // The attribute array is recycled right after the three reads.
        final TypedArray a = context.obtainStyledAttributes(attrs,
                R.styleable.KeySizeChoiceListPreference, 0, 0);
        mEntries = a.getTextArray(R.styleable.KeySizeChoiceListPreference_ksEntries);
        mEntryValues = a.getTextArray(R.styleable.KeySizeChoiceListPreference_ksEntryValues);
        mDefaultValue = a.getString(R.styleable.KeySizeChoiceListPreference_ksDefaultValue);
        a.recycle();

        int activedColor = 0xFF59A6FF;

        // Each size pairs an active icon with an inactive variant.
        keyboardSizeXS = new ToolboxToggleDrawable(
                context,
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_1, activedColor),
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_1_inactive, activedColor),
                false).deactiveInActiveStroke();

        keyboardSizeS = new ToolboxToggleDrawable(
                context,
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_2, activedColor),
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_2_inactive, activedColor),
                false).deactiveInActiveStroke();

        keyboardSizeM = new ToolboxToggleDrawable(
                context,
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_3, activedColor),
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_3_inactive, activedColor),
                false).deactiveInActiveStroke();

        keyboardSizeL = new ToolboxToggleDrawable(
                context,
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_4, activedColor),
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_4_inactive, activedColor),
                false).deactiveInActiveStroke();

        keyboardSizeXL = new ToolboxToggleDrawable(
                context,
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_5, activedColor),
                new ToolboxStatedRoundedDrawable(
                        context, R.drawable.ic_toolbar_key_size_5_inactive, activedColor),
                false).deactiveInActiveStroke();

        // Registers the XML default, which the support preference framework passes to
        // onSetInitialValue when it is not restoring a value.
        setDefaultValue(mDefaultValue);
    }

    @Override
    public void onBindViewHolder(PreferenceViewHolder holder) {
        super.onBindViewHolder(holder);
        ImageButton size1 = (ImageButton) holder.findViewById(R.id.btn_adjust_size_1);
        ImageButton size2 = (ImageButton) holder.findViewById(R.id.btn_adjust_size_2);
        ImageButton size3 = (ImageButton) holder.findViewById(R.id.btn_adjust_size_3);
        ImageButton size4 = (ImageButton) holder.findViewById(R.id.btn_adjust_size_4);
        ImageButton size5 = (ImageButton) holder.findViewById(R.id.btn_adjust_size_5);

        // Kept so clicks and updates can change the label without waiting for a rebind.
        mPrefsValueTextView = (TextView) holder.findViewById(R.id.prefsValue);

        mPrefsValueTextView.setText(mPrefsValueText);

        size1.setImageDrawable(keyboardSizeXS);
        size2.setImageDrawable(keyboardSizeS);
        size3.setImageDrawable(keyboardSizeM);
        size4.setImageDrawable(keyboardSizeL);
        size5.setImageDrawable(keyboardSizeXL);

        size1.setOnClickListener(this);
        size2.setOnClickListener(this);
        size3.setOnClickListener(this);
        size4.setOnClickListener(this);
        size5.setOnClickListener(this);
    }

    @Override
    protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
        // When restoreValue is true the persisted string is read; otherwise the default passed in
        // is used. Both the drawables and the label are then refreshed from it.
        setValue(restoreValue ? getPersistedString(mValue) : (String) defaultValue);

        updateToggleStatus();
        updatePrefsValueText();
    }

    @Override
    protected void onAttachedToHierarchy(PreferenceManager preferenceManager) {
        super.onAttachedToHierarchy(preferenceManager);
    }

    private void setValue(String value) {
        mValue = value;
    }

    /**
     * Before the first bind this does nothing; the caller has already stored the text in
     * mPrefsValueText for onBindViewHolder.
     */
    private void setPrefsValueText(String newText) {
        if (null != mPrefsValueTextView) {
            mPrefsValueTextView.setText(newText);
        }
    }

    /**
     * Re-reads the value from shared preferences, for when the setting was changed outside this
     * row.
     */
    public void updateSettingValue() {
        mValue = getSharedPreferences().getString(getKey(), mDefaultValue);

        updateToggleStatus();
        updatePrefsValueText();
    }

    /**
     * Linear search for the entry whose value equals mValue; e.g. "2" matching mEntryValues[2]
     * shows mEntries[2]. If nothing matches, the previous label stays.
     */
    private void updatePrefsValueText() {
        for (int i = 0; i < mEntryValues.length; i++) {
            if (mValue.equals(mEntryValues[i])) {
                mPrefsValueText = mEntries[i].toString();
                setPrefsValueText(mPrefsValueText);
                break;
            }
        }
    }

    /**
     * The parsed value selects one drawable: "4" turns on XS and turns the other four off, and a
     * value outside 0..4 turns all five off. This matches the stored entries only if each entry
     * value is the decimal string of its own index. Integer.parseInt throws NumberFormatException
     * for a non-numeric value.
     */
    private void updateToggleStatus() {
        int currentSize = Integer.parseInt(mValue);
        keyboardSizeXS.toggle(currentSize == 4);
        keyboardSizeS.toggle(currentSize == 3);
        keyboardSizeM.toggle(currentSize == 2);
        keyboardSizeL.toggle(currentSize == 1);
        keyboardSizeXL.toggle(currentSize == 0);
    }

    @Override
    public void onClick(View view) {
        // -1 marks a view that is not one of the five buttons; such clicks are ignored.
        int selectedSize = -1;

        // Buttons are ordered from the smallest size, entries from the largest
        int id = view.getId();
        if (id == R.id.btn_adjust_size_1) {
            selectedSize = 4;
        } else if (id == R.id.btn_adjust_size_2) {
            selectedSize = 3;
        } else if (id == R.id.btn_adjust_size_3) {
            selectedSize = 2;
        } else if (id == R.id.btn_adjust_size_4) {
            selectedSize = 1;
        } else if (id == R.id.btn_adjust_size_5) {
            selectedSize = 0;
        }

        if (selectedSize != -1) {
            // Guards against XML supplying fewer than five entries; with three entries, button 1
            // maps to index 4 and the click saves nothing.
            if (selectedSize >= mEntryValues.length) {
                return;
            }

            mValue = mEntryValues[selectedSize].toString();
            // apply() updates the in-memory preferences at once and writes to disk in the
            // background.
            getSharedPreferences().edit().putString(getKey(), mValue).apply();
            mPrefsValueText = mEntries[selectedSize].toString();
            setPrefsValueText(mPrefsValueText);

            // The label was already set above, so only the drawables need refreshing.
            updateToggleStatus();
        }
    }
}
