/*
 * Shows five keyboard-height choices and stores the chosen one as a string index from 0 to 4 under
 * a preference key chosen by the current orientation. The constructor reads the stored index and
 * builds one toggle drawable per choice. onFinishInflate puts those drawables on five buttons,
 * tags each button with its index, scales the buttons and calls fillSettingValues, which marks the
 * stored choice and names it in a label. A click stores the tapped index, tells the
 * AddOnActionListener that the height changed and refreshes the marks. While registered, the view
 * also logs each shared-preference change it is told about, until release() unregisters it.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.quadeno.inputmethod.drawable.ToolboxStatedRoundedDrawable;
import com.quadeno.inputmethod.drawable.ToolboxToggleDrawable;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.ResourceUtils;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.report.ReportLogUtils;

/**
 * Index order runs from largest to smallest: 0 is the huge keyboard and 4 the tiny one, so the XL
 * button carries 0 and the XS button carries 4.
 */
public class KeyboardResizeView extends LinearLayout implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Registered as a change listener in the constructor; release() must be called to remove that
     * registration.
     */
    private SharedPreferences mPrefs;

    /**
     * Label naming the current size; it is only set in onFinishInflate, so fillSettingValues needs
     * inflation to have finished first.
     */
    private TextView mCurrentKeyboardSize;
    private final ToolboxToggleDrawable keyboardSizeXS;
    private final ToolboxToggleDrawable keyboardSizeS;
    private final ToolboxToggleDrawable keyboardSizeM;
    private final ToolboxToggleDrawable keyboardSizeL;
    private final ToolboxToggleDrawable keyboardSizeXL;
    /**
     * Fallback index string used whenever the orientation's height key has no stored value.
     */
    private final String mDefaultKeyboardSize;
    private AddOnActionListener mListener;

    public KeyboardResizeView(Context context, AttributeSet attrs) {
        super(context, attrs);

        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        final Resources res = getResources();
        // Switches the resources to the locale picked in the keyboard settings, so the default
        // index and labels read afterwards come from that locale.
        res.getConfiguration().locale = SettingsValues.getCurrentSettingsLocale(context, mPrefs);
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());
        mDefaultKeyboardSize = res.getString(R.string.keyboard_adjust_default);

        final int activedColor = 0xFF59A6FF;
        final int currentSize;
        // Portrait and landscape keep separate heights, so the key is chosen by the orientation in
        // effect when the view is built.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentSize = Integer.parseInt(
                    mPrefs.getString("keyboard_portrait_height_adjust", mDefaultKeyboardSize));
        } else {
            currentSize = Integer.parseInt(
                    mPrefs.getString("keyboard_landscape_height_adjust", mDefaultKeyboardSize));
        }

        // Each drawable takes an active image, an inactive image and the highlight colour, and
        // starts on only when the stored index equals the index of its button.
        keyboardSizeXS = new ToolboxToggleDrawable(context,
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_1,
                        activedColor),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_1_inactive,
                        activedColor),
                currentSize == 4
        ).deactiveInActiveStroke();
        keyboardSizeS = new ToolboxToggleDrawable(context,
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_2,
                        activedColor),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_2_inactive,
                        activedColor),
                currentSize == 3
        ).deactiveInActiveStroke();
        keyboardSizeM = new ToolboxToggleDrawable(context,
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_3,
                        activedColor),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_3_inactive,
                        activedColor),
                currentSize == 2
        ).deactiveInActiveStroke();
        keyboardSizeL = new ToolboxToggleDrawable(context,
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_4,
                        activedColor),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_4_inactive,
                        activedColor),
                currentSize == 1
        ).deactiveInActiveStroke();
        keyboardSizeXL = new ToolboxToggleDrawable(context,
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_5,
                        activedColor),
                new ToolboxStatedRoundedDrawable(context, R.drawable.ic_toolbar_key_size_5_inactive,
                        activedColor),
                currentSize == 0
        ).deactiveInActiveStroke();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // Each button's tag must match the index that its drawable tests in the constructor and in
        // fillSettingValues, or clicks would store one size while a different button lights up.
        mCurrentKeyboardSize = (TextView) findViewById(R.id.text_toolbar_keyboard_size);

        ImageButton btnXS = (ImageButton) findViewById(R.id.btn_adjust_size_1);
        ImageButton btnS = (ImageButton) findViewById(R.id.btn_adjust_size_2);
        ImageButton btnM = (ImageButton) findViewById(R.id.btn_adjust_size_3);
        ImageButton btnL = (ImageButton) findViewById(R.id.btn_adjust_size_4);
        ImageButton btnXL = (ImageButton) findViewById(R.id.btn_adjust_size_5);

        btnXS.setImageDrawable(keyboardSizeXS);
        btnS.setImageDrawable(keyboardSizeS);
        btnM.setImageDrawable(keyboardSizeM);
        btnL.setImageDrawable(keyboardSizeL);
        btnXL.setImageDrawable(keyboardSizeXL);
        // Tags are boxed Integers; onClick casts them back and compares them with the stored
        // index.
        btnXS.setTag(4);
        btnS.setTag(3);
        btnM.setTag(2);
        btnL.setTag(1);
        btnXL.setTag(0);

        btnXS.setOnClickListener(this);
        btnS.setOnClickListener(this);
        btnM.setOnClickListener(this);
        btnL.setOnClickListener(this);
        btnXL.setOnClickListener(this);

        // In landscape, line breaks in the description are turned into spaces so that the text
        // runs along a single line.
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            TextView tv = (TextView) findViewById(R.id.text_toolbar_keyboard_size_desc);
            tv.setText(tv.getText().toString().replace('\n', ' '));
        }

        // Buttons grow in ten percent steps around the base size, so the icons rise in size from
        // XS to XL. With a base of 50 px the sides are 40, 45, 50, 55 and 60 px.
        final int baseSize = getResources().getDimensionPixelSize(R.dimen.toolboxResizeButtonSize);
        applySize(btnXS, 0.8f * baseSize);
        applySize(btnS, 0.9f * baseSize);
        applySize(btnM, baseSize);
        applySize(btnL, 1.1f * baseSize);
        applySize(btnXL, 1.2f * baseSize );

        // Runs last because it writes to mCurrentKeyboardSize, which is looked up at the start of
        // this method.
        fillSettingValues();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Both measure specs are EXACTLY, so the panel ignores its parent's constraints. Its width
        // is the default keyboard width plus horizontal padding, and its height is the scaled
        // keyboard height.
        int width = ResourceUtils.getDefaultKeyboardWidth(getResources()) + getPaddingLeft() + getPaddingRight();
        int height = SettingsValues.getScaledKeyboardHeight(getContext(), false);
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Truncates the float size to whole pixels for both sides and centres the view vertically. The
     * view must already have LinearLayout.LayoutParams, so it can only be called after inflation.
     */
    private static void applySize(View v, final float size) {
        v.getLayoutParams().width = (int) size;
        v.getLayoutParams().height = (int) size;
        ((LinearLayout.LayoutParams) v.getLayoutParams()).gravity = Gravity.CENTER_VERTICAL;
    }

    @Override
    public void setVisibility(int visibility) {
        // Refreshes before the visibility change takes effect, so a panel being shown already
        // reflects a size that was changed elsewhere.
        fillSettingValues();
        super.setVisibility(visibility);
    }

    public void setActionListener(AddOnActionListener listener) {
        mListener = listener;
    }

    /**
     * Silently drops the action when no listener has been set.
     */
    private void dispatchAction(int action) {
        if (mListener != null) {
            mListener.onCustomRequest(action);
        }
    }

    /**
     * Safe to call more than once, because unregistering a listener that is not registered has no
     * effect.
     */
    public void release() {
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void fillSettingValues() {
        final int currentSize;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            currentSize = Integer.parseInt(mPrefs.getString("keyboard_portrait_height_adjust", mDefaultKeyboardSize));
        } else {
            currentSize = Integer.parseInt(mPrefs.getString("keyboard_landscape_height_adjust", mDefaultKeyboardSize));
        }
        // At most one of these comparisons is true. A stored index outside 0 to 4 leaves every
        // button off and the label unchanged.
        keyboardSizeXS.toggle(currentSize == 4);
        keyboardSizeS.toggle(currentSize == 3);
        keyboardSizeM.toggle(currentSize == 2);
        keyboardSizeL.toggle(currentSize == 1);
        keyboardSizeXL.toggle(currentSize == 0);

        switch (currentSize) {
            case 0:
                mCurrentKeyboardSize.setText(R.string.keyboard_adjust_name_huge);
                break;

            case 1:
                mCurrentKeyboardSize.setText(R.string.keyboard_adjust_name_large);
                break;

            case 2:
                mCurrentKeyboardSize.setText(R.string.keyboard_adjust_name_normal);
                break;

            case 3:
                mCurrentKeyboardSize.setText(R.string.keyboard_adjust_name_small);
                break;

            case 4:
                mCurrentKeyboardSize.setText(R.string.keyboard_adjust_name_tiny);
                break;
        }
    }

    @Override
    public void onClick(View v) {
        // Reads the stored index again rather than trusting the marks, so a value changed
        // elsewhere is compared correctly.
        final int oldHeight;
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            oldHeight = Integer.parseInt(mPrefs.getString("keyboard_portrait_height_adjust", mDefaultKeyboardSize));
        } else {
            oldHeight = Integer.parseInt(mPrefs.getString("keyboard_landscape_height_adjust", mDefaultKeyboardSize));
        }
        // Unboxed for the comparison below. Tapping the choice that is already selected writes
        // nothing and dispatches nothing.
        final Integer newHeight = (Integer)v.getTag();
        if (oldHeight != newHeight) {
            if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
                // commit() writes synchronously, so the new index is stored before the
                // height-change code is dispatched. For example, tapping L in portrait while "2"
                // is stored saves "1", and the refresh then marks L and shows the large label.
                mPrefs.edit().putString("keyboard_portrait_height_adjust", String.valueOf(newHeight)).commit();
            } else {
                mPrefs.edit().putString("keyboard_landscape_height_adjust", String.valueOf(newHeight)).commit();
            }
            dispatchAction(LatinIME.CODE_KEYBOARD_HEIGHT_CHANGED);
            fillSettingValues();
        }
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Exceptions from logging are swallowed so that a logging failure cannot break
        // preference-change delivery.
        try {
            ReportLogUtils.writeSettingsLog(getContext(), sharedPreferences, key);
        } catch (Exception ex) { /* logging failures are ignored */ }
    }
}
