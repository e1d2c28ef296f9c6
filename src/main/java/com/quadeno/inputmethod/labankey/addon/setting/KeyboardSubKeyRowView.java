/*
 * View for choosing one of three number-row visibility values (hidden, shown, shown only in
 * portrait), stored under the "show_number_row" preference. The constructor resolves the three
 * values and builds one toggle drawable per choice, and onFinishInflate binds them to their image
 * buttons. fillSettingValues brings the toggles and status text in line with the stored value
 * whenever the view is made visible or a choice changes. A click writes the new value, queues a
 * pending request on the action listener and refreshes. The preference listener only logs changes,
 * and release must be called to unregister it.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.drawable.ToolboxStatedRoundedDrawable;
import com.quadeno.inputmethod.drawable.ToolboxToggleDrawable;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.PaintBuilder;
import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.report.ReportLogUtils;

public class KeyboardSubKeyRowView extends LinearLayout implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Default for the constructor's first read of "show_number_row"; later reads use mValueDisable
     * as their default instead.
     */
    private final String mDefaultRowState;

    private SharedPreferences mPrefs;
    private TextView mCurrentRowState;
    /**
     * Set through setActionListener; while it is null, clicks still store the new value but send
     * no request.
     */
    private AddOnActionListener mListener;

    /**
     * The three stored values this view understands, looked up from the string resources named by
     * the current SettingsValues; equality with them decides which toggle is on.
     */
    private final String mValueDisable, mValueEnable, mValueEnableWhenPortrait;
    /**
     * One toggle drawable per choice. fillSettingValues turns each one on only when its value
     * equals the stored value, so at most one is on.
     */
    private final ToolboxToggleDrawable keyboardRowDisable;
    private final ToolboxToggleDrawable keyboardRowEnable;
    private final ToolboxToggleDrawable keyboardRowEnableWhenPortrait;

    public KeyboardSubKeyRowView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mPrefs.registerOnSharedPreferenceChangeListener(this);

        Resources res = getResources();
        // Setting the resources' locale to the settings locale and applying it with
        // updateConfiguration makes the string lookups below resolve in that locale.
        res.getConfiguration().locale = SettingsValues.getCurrentSettingsLocale(context, mPrefs);
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        mDefaultRowState = res.getString(R.string.prefs_number_row_visibility_hide_value);

        mValueDisable = getContext().getString(
                SettingsValues.getCurrent().NUMBER_ROW_VISIBILITY_HIDE_VALUE);
        mValueEnable = getContext().getString(
                SettingsValues.getCurrent().NUMBER_ROW_VISIBILITY_SHOW_VALUE);
        mValueEnableWhenPortrait = getContext().getString(
                SettingsValues.getCurrent().NUMBER_ROW_VISIBILITY_SHOW_ONLY_PORTRAIT_VALUE);

        final int activedColor = 0xFF59A6FF;
        final int pressedColor = 0xFF8CC0FF;
        final int normalColor = 0xFFE9EBED;

        // This read sets the initial toggle states, so the buttons show the right choice even
        // before the first fillSettingValues call.
        String setting = mPrefs.getString("show_number_row", mDefaultRowState);
        keyboardRowDisable = new ToolboxToggleDrawable(context,
                new IconDrawable(context, R.drawable.ic_toolbar_action_numberbar, activedColor, pressedColor),
                new IconDrawable(context, R.drawable.ic_toolbar_action_numberbar, activedColor, normalColor),
                mValueDisable.equals(setting)).deactiveInActiveStroke();

        // The two enable choices use a plain stated rounded drawable for their inactive look,
        // while the disable choice uses tinted icons in both states.
        keyboardRowEnable = new ToolboxToggleDrawable(context,
                new IconDrawable(context, R.drawable.ic_toolbar_action_numberbar, activedColor, 0xFFFFFFFF),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_action_numberbar, 0xFFB4BCC0),
                mValueEnable.equals(setting)).deactiveInActiveStroke();
        keyboardRowEnableWhenPortrait = new ToolboxToggleDrawable(context,
                new IconDrawable(context, R.drawable.ic_toolbar_action_numberbar_on_keyboard, activedColor, 0xFFFFFFFF),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_action_numberbar_on_keyboard, 0xFFB4BCC0),
                mValueEnableWhenPortrait.equals(setting)).deactiveInActiveStroke();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mCurrentRowState = (TextView) findViewById(R.id.text_toolbar_extra_row_state);

        ImageButton rowDisable = (ImageButton) findViewById(R.id.btn_row_disable);
        ImageButton rowEnable = (ImageButton) findViewById(R.id.btn_row_enable);
        ImageButton rowEnableWhenPortrait = (ImageButton) findViewById(R.id.btn_row_enable_when_portrait);

        rowDisable.setImageDrawable(keyboardRowDisable);
        rowEnable.setImageDrawable(keyboardRowEnable);
        rowEnableWhenPortrait.setImageDrawable(keyboardRowEnableWhenPortrait);

        rowDisable.setOnClickListener(this);
        rowEnable.setOnClickListener(this);
        rowEnableWhenPortrait.setOnClickListener(this);

        // The emoji settings button's drawable is created with true, so it starts in its active
        // look, and nothing here toggles it; its clicks are not handled by this view.
        ImageView btn = (ImageView) findViewById(R.id.btn_emoji_setting);
        btn.setImageDrawable(new ToolboxToggleDrawable(getContext(),
                new IconDrawable(getContext(), R.drawable.ic_toolbar_tab_settings, 0xFFFFFFFF, 0xFF59A6FF),
                new IconDrawable(getContext(), R.drawable.ic_toolbar_tab_settings, 0xFFFFFFFF, 0xFF59A6FF),
                true).deactiveInActiveStroke());
        // Must come after the lookups above, because it writes to mCurrentRowState.
        fillSettingValues();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final View parent = this;
        // Both sizes are forced EXACTLY, ignoring the parent's specs. Width is the default
        // keyboard width plus left and right padding, e.g. 1080 + 16 + 16 = 1112, and height is
        // the scaled keyboard height, so the panel takes the keyboard's footprint.
        int width = ResourceUtils.getDefaultKeyboardWidth(getResources()) + parent.getPaddingLeft()
                + parent.getPaddingRight();
        int height = SettingsValues.getScaledKeyboardHeight(getContext(), false);

        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    @Override
    public void setVisibility(int visibility) {
        // Refreshing before the visibility change means the view shows the current stored choice
        // when it appears, including changes made while it was hidden.
        fillSettingValues();

        super.setVisibility(visibility);
    }

    public void setActionListener(AddOnActionListener listener) {
        mListener = listener;
    }

    /**
     * Unregisters the preference listener registered in the constructor.
     */
    public void release() {
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void fillSettingValues() {
        // Defaults to mValueDisable, so a missing preference is shown as hidden.
        String setting = PrefUtils.getStringPreference(getContext(), "show_number_row", mValueDisable);
        keyboardRowDisable.toggle(mValueDisable.equals(setting));
        keyboardRowEnable.toggle(mValueEnable.equals(setting));
        keyboardRowEnableWhenPortrait.toggle(mValueEnableWhenPortrait.equals(setting));

        // If the stored value matches none of the three, every toggle is off and the status text
        // keeps whatever it showed before.
        if (mValueDisable.equals(setting)) {
            mCurrentRowState.setText(R.string.toast_numbers_hidden);
        } else if (mValueEnable.equals(setting)) {
            mCurrentRowState.setText(R.string.toast_numbers_shown);
        } else if (mValueEnableWhenPortrait.equals(setting)) {
            mCurrentRowState.setText(R.string.toast_numbers_shown_in_poitrait);
        }
    }

    @Override
    public void onClick(View v) {
        // Comparing against the stored value means a tap on the already selected choice writes
        // nothing and sends no request.
        final String oldSetting = PrefUtils.getStringPreference(getContext(),
                "show_number_row", mValueDisable);
        String newSetting = oldSetting;

        int id = v.getId();
        // Example: with the row shown, tapping the disable button sets newSetting to
        // mValueDisable. It differs from the stored value, so it is committed, the listener
        // receives CODE_NUMBER_ROW_CHANGED as a pending request, and the refresh lights only the
        // disable toggle and sets the hidden text. Any other id leaves newSetting equal to
        // oldSetting.
        if (id == R.id.btn_row_disable) {
            newSetting = mValueDisable;
        } else if (id == R.id.btn_row_enable) {
            newSetting = mValueEnable;
        } else if (id == R.id.btn_row_enable_when_portrait) {
            newSetting = mValueEnableWhenPortrait;
        }
        if (!newSetting.equals(oldSetting)) {
            // commit writes synchronously, so the refresh below reads the new value; because this
            // view is registered, the write also reaches onSharedPreferenceChanged.
            mPrefs.edit().putString("show_number_row", newSetting).commit();

            if (mListener != null) {
                mListener.onPendingCustomRequest(LatinIME.CODE_NUMBER_ROW_CHANGED);
            }

            fillSettingValues();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Preference changes, including this view's own writes, are only logged here, and any
        // exception from logging is swallowed so it cannot interrupt the change.
        try {
            ReportLogUtils.writeSettingsLog(getContext(), sharedPreferences, key);
        } catch (final Exception e) {
            // Logging failures are ignored
        }
    }

    /**
     * Inner drawable that draws its icon bitmap through a SRC_IN color filter, so every drawn icon
     * pixel takes iconColor, while activedColor goes to the rounded base drawable. The active flag
     * plays no part in drawing the icon.
     */
    public class IconDrawable extends ToolboxStatedRoundedDrawable {
        Paint paint = PaintBuilder.newPaint().build();

        public IconDrawable(Context context, int icon, int activedColor, int iconColor) {
            super(context, icon, activedColor);
            paint.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        }

        @Override
        protected void drawIcon(Canvas canvas, Bitmap icon, float x, float y, boolean active) {
            canvas.drawBitmap(icon, x, y, paint);
        }
    }
}
