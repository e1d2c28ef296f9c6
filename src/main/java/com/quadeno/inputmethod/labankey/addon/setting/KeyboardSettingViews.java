/*
 * Drives the toolbox grid of keyboard settings. Sound and vibration are toggled directly in shared
 * preferences. Other buttons send action codes to open the sound picker, the suggestion settings
 * or the settings screen, or call switchTo to replace this panel with the sizer, number-row or
 * theme panel. The last button opens the feedback or premium activity depending on billing state.
 * Icons are built in the constructor from the current preferences and refreshed by
 * fillSettingValues on inflate, on each setVisibility call and after a toggle. Their pixel size
 * follows the measured height through a recalculation posted from onMeasure, which puts the icons
 * on their labels when a size change is reported.
 */
package com.quadeno.inputmethod.labankey.addon.setting;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.quadeno.customviews.FixedGridView;
import com.quadeno.inputmethod.drawable.BadgedDrawable;
import com.quadeno.inputmethod.drawable.ToolboxNumberBarDrawable;
import com.quadeno.inputmethod.drawable.ToolboxStatedDrawable;
import com.quadeno.inputmethod.drawable.ToolboxToggleDrawable;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.addon.AddOnActionListener;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.Config;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.ReportLogUtils;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;
import com.quadeno.labankey.settings.ui.activity.PremiumActivity;
import com.quadeno.labankey.settings.ui.activity.UserFeedbackActivity;

public class KeyboardSettingViews extends FixedGridView implements View.OnClickListener,
        SharedPreferences.OnSharedPreferenceChangeListener {

    private AddOnActionListener mActionListener;

    /**
     * Action code waiting to be sent; zero means nothing is pending.
     */
    private int mPendingChangedAction = 0;
    private SharedPreferences mPrefs;

    private TextView mSoundSetting;
    private TextView mVibrateSetting;
    private TextView mNumberBarSetting;
    private TextView mSizeSetting;
    private TextView mPickSound;
    private TextView mSuggestionSetting;
    private TextView mMoreSetting;
    private TextView mGoProSetting;
    private final ToolboxToggleDrawable mSoundSettingIcon;
    private final ToolboxToggleDrawable mVibrateSettingIcon;
    private final ToolboxNumberBarDrawable mNumberBarSettingIcon;
    private final ToolboxToggleDrawable mResizeIcon;
    private final ToolboxToggleDrawable mPickSoundIcon;
    private final BadgedDrawable mSuggestionSettingIcon;
    private final ToolboxToggleDrawable mGoProIcon;
    private final ToolboxToggleDrawable mMoreIcon;
    private final Drawable mNotSignInIcon;

    private final boolean mDefaultSoundSetting;
    private final boolean mDefaultVibrateSetting;

    public KeyboardSettingViews(Context context, AttributeSet attrs) {
        super(context, attrs);
        mPrefs = PreferenceManager.getDefaultSharedPreferences(getContext());
        mPrefs.registerOnSharedPreferenceChangeListener(this);
        final Resources res = getResources();
        // Applies the settings locale before any string or resource is read, so that labels and
        // toasts use it.
        res.getConfiguration().locale = SettingsValues.getCurrentSettingsLocale(context, mPrefs);
        res.updateConfiguration(res.getConfiguration(), res.getDisplayMetrics());

        mDefaultSoundSetting = res.getBoolean(R.bool.config_default_sound_enabled);
        mDefaultVibrateSetting = res.getBoolean(R.bool.config_default_vibration_enabled);

        // This assignment wins over the field initializer of mIconDefaultSize, because field
        // initializers run before the rest of the constructor body.
        mIconDefaultSize = getResources().getDimensionPixelSize(R.dimen.toolbox_ic_size);

        mSoundSettingIcon = new ToolboxToggleDrawable(context,
                R.drawable.ic_toolbar_action_toggle_sound,
                R.drawable.ic_toolbar_action_toggle_sound_inactive,
                0xFF59A4FF,
                mPrefs.getBoolean("sound_on", mDefaultSoundSetting)
        );

        mVibrateSettingIcon = new ToolboxToggleDrawable(context,
                R.drawable.ic_toolbar_action_toggle_vibrate,
                R.drawable.ic_toolbar_action_toggle_vibrate_inactive,
                0xFF59A4FF,
                mPrefs.getBoolean("vibrate_on", mDefaultVibrateSetting)
        );

        // The number-row preference is read as a string that may be null; the drawable decides its
        // own look from that value.
        mNumberBarSettingIcon = new ToolboxNumberBarDrawable(context,
                0xFFD17DF9,
                mPrefs.getString("show_number_row", null)
        );

        // Same image for both states and started active, so this icon never looks switched off.
        mResizeIcon = new ToolboxToggleDrawable(context,
                R.drawable.ic_toolbar_tab_resize,
                R.drawable.ic_toolbar_tab_resize,
                0xFFA0C643,
                true
        );

        mPickSoundIcon = new ToolboxToggleDrawable(context,
                R.drawable.ic_toolbar_action_pick_sound,
                R.drawable.ic_toolbar_action_pick_sound_inactive,
                0xFFFF9526,
                true
        );

        // Wrapped in a badge holder so that fillSettingValues can overlay the not-signed-in mark.
        mSuggestionSettingIcon = new BadgedDrawable(context,
                new ToolboxStatedDrawable(context,
                        R.drawable.ic_toolbar_action_suggestion,
                        0xFFFA7D95
                )
        );

        // Billing state is read only here, so the icon stays as built even if premium status
        // changes while the view exists. Labels and click targets, by contrast, check billing
        // state again each time.
        if (BillingHelper.isPremium(context)) {
            mGoProIcon = new ToolboxToggleDrawable(context,
                    R.drawable.ic_toolbox_feedback,
                    R.drawable.ic_toolbox_feedback,
                    0xFF877DFA,
                    true
            );
        } else {

            mGoProIcon = new ToolboxToggleDrawable(context,
                    R.drawable.ic_toolbox_pro,
                    R.drawable.ic_toolbox_pro,
                    0x00000000,
                    true
            );
        }

        mMoreIcon = new ToolboxToggleDrawable(context,
                R.drawable.ic_toolbar_action_more,
                R.drawable.ic_toolbar_action_more,
                0xFF59A4FF,
                true
        );

        mNotSignInIcon = getResources().getDrawable(R.drawable.ic_toolbox_not_signin);
        // Bounds are set to the intrinsic size because a Drawable without bounds draws nothing.
        mNotSignInIcon.setBounds(0, 0, mNotSignInIcon.getIntrinsicWidth(),
                mNotSignInIcon.getIntrinsicHeight());
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        mSoundSetting = (TextView) findViewById(R.id.text_toolbar_toggle_sound);
        mVibrateSetting = (TextView) findViewById(R.id.text_toolbar_toggle_vibrate);
        mNumberBarSetting = (TextView) findViewById(R.id.text_toolbar_toggle_numbers);
        mSizeSetting = (TextView) findViewById(R.id.text_toolbar_resize);
        mPickSound = (TextView) findViewById(R.id.text_toolbar_pick_sound);
        mSuggestionSetting = (TextView) findViewById(R.id.text_toolbar_suggestion);
        mMoreSetting = (TextView) findViewById(R.id.text_toolbar_more_setting);
        mGoProSetting = (TextView) findViewById(R.id.text_toolbar_go_premium);

        // Every button shares this view as its click listener, and onClick routes the clicks by
        // view id.
        findViewById(R.id.btn_toolbar_toggle_sound).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_toggle_vibrate).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_toggle_numbers).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_resize).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_themes).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_pick_sound).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_go_suggestion_setting).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_go_premium).setOnClickListener(this);
        findViewById(R.id.btn_toolbar_go_setting).setOnClickListener(this);

        fillSettingValues();
    }

    /**
     * Last measured height, used so that the icon sizes are only worked out again when the height
     * really changes.
     */
    int mCurrentHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int newHeight = getMeasuredHeight();
        if (mCurrentHeight != newHeight) {
            mCurrentHeight = newHeight;
            // Posting runs the resize after the current measure pass instead of swapping label
            // drawables while measuring is still in progress.
            post(mCalculateIconSizeRunner);
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Refreshing before the visibility change lets a panel that is being shown reflect changes
        // made in other screens.
        fillSettingValues();
        super.setVisibility(visibility);
    }

    public void setActionListener(AddOnActionListener listener) {
        mActionListener = listener;
    }

    private void dispatchAction(int action) {
        if (mActionListener != null) {
            mActionListener.onCustomRequest(action);
        }
    }

    /**
     * Sends the pending code at most once and clears it, returning true only when a code was sent.
     */
    public boolean dispatchPendingAction() {
        if (mPendingChangedAction != 0) {
            dispatchAction(mPendingChangedAction);
            mPendingChangedAction = 0;
            return true;
        }
        return false;
    }

    public void release() {
        if (mPrefs != null) {
            mPrefs.unregisterOnSharedPreferenceChangeListener(this);
        }
    }

    private void fillSettingValues() {
        mSoundSettingIcon.toggle(mPrefs.getBoolean("sound_on", mDefaultSoundSetting));
        mVibrateSettingIcon.toggle(mPrefs.getBoolean("vibrate_on", mDefaultVibrateSetting));
        // Passes the raw string, including null when the key is unset, in the same way as the
        // constructor.
        mNumberBarSettingIcon.toggle(mPrefs.getString("show_number_row", null));

        if (BillingHelper.isPremium(getContext())) {
            mGoProSetting.setText(R.string.send_feedback);
        } else {
            mGoProSetting.setText(R.string.upgrade);
        }

        // The badge shows while the Drive-connected preference is false or missing, and clearing
        // it with null removes the badge once connected.
        if (!Config.getBooleanPref(getContext(), BackupActivity.GG_DRIVE_CONNECTED_PREF, false)) {
            mSuggestionSettingIcon.setBadgeIcon(mNotSignInIcon);
        } else {
            mSuggestionSettingIcon.setBadgeIcon(null);
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.btn_toolbar_pick_sound) {
            // The sound picker opens only while sound is on, and otherwise a toast explains why
            // nothing happened.
            if (mPrefs.getBoolean("sound_on", mDefaultSoundSetting)) {
                dispatchAction(LatinIME.CODE_OPEN_SOUND_PICKER);
            } else {
                toast(R.string.toolbox_must_turn_on_sound);
            }
        } else if (viewId == R.id.btn_toolbar_go_suggestion_setting) {
            dispatchAction(LatinIME.CODE_OPEN_SUGGESTION_SETTINGS);
        } else if (viewId == R.id.btn_toolbar_go_setting) {
            dispatchAction(LatinIME.CODE_OPEN_SETTINGS);
        } else if (viewId == R.id.btn_toolbar_resize) {
            // These branches call the listener directly without a null check, unlike
            // dispatchAction.
            mActionListener.switchTo(new KeyboardSizer());
        } else if (viewId == R.id.btn_toolbar_toggle_numbers) {
            mActionListener.switchTo(new KeyboardSubKeyRow());
        } else if (viewId == R.id.btn_toolbar_themes) {
            mActionListener.switchTo(new KeyboardThemes());
        } else if (viewId == R.id.btn_toolbar_go_premium) {
            // A premium user reaches the feedback screen and anyone else reaches the premium
            // screen. NEW_TASK is added to both intents because they are started from a
            // non-activity context.
            if (BillingHelper.isPremium(getContext())) {
                Intent intent = new Intent(getContext(), UserFeedbackActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActionListener.onCustomRequest(LatinIME.CODE_OPEN_INTENT, intent);
            } else {
                Intent intent = new Intent(getContext(), PremiumActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mActionListener.onCustomRequest(LatinIME.CODE_OPEN_INTENT, intent);
            }
        } else {
            // Only the two toggle branches reach this block's refresh, and each toggle inverts the
            // stored value (or the default when unset) and then commits it. Because commit()
            // writes synchronously, the host reads the new value when it handles the dispatched
            // code.
            if (viewId == R.id.btn_toolbar_toggle_sound) {
                final boolean newValue = !mPrefs.getBoolean("sound_on", mDefaultSoundSetting);
                mPrefs.edit().putBoolean("sound_on", newValue).commit();
                dispatchAction(LatinIME.CODE_SOUND_SETTING_CHANGED);
                if (newValue) {
                    toast(R.string.toast_sound_on);
                } else {
                    toast(R.string.toast_sound_off);
                }
            } else if (viewId == R.id.btn_toolbar_toggle_vibrate) {
                final boolean newValue = !mPrefs.getBoolean("vibrate_on", mDefaultVibrateSetting);
                mPrefs.edit().putBoolean("vibrate_on", newValue).commit();
                dispatchAction(LatinIME.CODE_VIBRATION_SETTING_CHANGED);
                if (newValue) {
                    toast(R.string.toast_vibrate_on);
                } else {
                    toast(R.string.toast_vibrate_off);
                }
            }
            // Redraws both toggle icons after a flip so that the on/off state matches the value
            // just committed.
            fillSettingValues();
        }
    }

    private int mIconDefaultSize = 0;

    /**
     * The side is a quarter of the height left after the suggestion strip, capped at the default
     * icon size. For example, with a measured height of 600 and a strip of 100, 500 >> 2 gives
     * 125, and a default of 96 caps it to 96.
     */
    private void calculateIconSize() {
        int suggestionStripHeight = getResources().getDimensionPixelSize(R.dimen.suggestions_strip_height);
        boolean changed = false;
        int h = getMeasuredHeight() - suggestionStripHeight;
        int s = h >> 2;
        if (s > mIconDefaultSize) {
            s = mIconDefaultSize;
        }
        // The bitwise or makes every setSize call run while remembering whether any of them
        // reported a change.
        changed |= mSoundSettingIcon.setSize(s, s);
        changed |= mVibrateSettingIcon.setSize(s, s);
        changed |= mNumberBarSettingIcon.setSize(s, s);
        changed |= mResizeIcon.setSize(s, s);
        changed |= mPickSoundIcon.setSize(s, s);
        changed |= mSuggestionSettingIcon.setSize(s, s);
        changed |= mGoProIcon.setSize(s, s);
        changed |= mMoreIcon.setSize(s, s);

        if (changed) {
            // Attaching the drawables again makes each TextView take the new intrinsic bounds, and
            // this is skipped when no size changed.
            mSoundSetting.setCompoundDrawablesWithIntrinsicBounds(null, mSoundSettingIcon, null, null);
            mVibrateSetting.setCompoundDrawablesWithIntrinsicBounds(null, mVibrateSettingIcon, null, null);
            mNumberBarSetting.setCompoundDrawablesWithIntrinsicBounds(null, mNumberBarSettingIcon, null, null);
            mSizeSetting.setCompoundDrawablesWithIntrinsicBounds(null, mResizeIcon, null, null);
            mPickSound.setCompoundDrawablesWithIntrinsicBounds(null, mPickSoundIcon, null, null);
            mSuggestionSetting.setCompoundDrawablesWithIntrinsicBounds(null, mSuggestionSettingIcon, null, null);
            mGoProSetting.setCompoundDrawablesWithIntrinsicBounds(null, mGoProIcon, null, null);
            mMoreSetting.setCompoundDrawablesWithIntrinsicBounds(null, mMoreIcon, null, null);
        }
    }

    private Runnable mCalculateIconSizeRunner = new Runnable() {
        @Override
        public void run() {
            calculateIconSize();
        }
    };

    private String getString(int resId) {
        return getResources().getString(resId);
    }

    private void toast(int msg) {
        Toast toast = Toast.makeText(getContext(), msg, Toast.LENGTH_SHORT);
        // The y offset lifts the toast above the panel by 16 dp. For example, a height of 600 px
        // at density 2 gives 600 + 32 = 632 px from the bottom.
        toast.setGravity(Gravity.BOTTOM, 0,
                (int) (getHeight() + 16 * getResources().getDisplayMetrics().density));
        toast.show();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Every preference change seen while registered is logged, and any exception thrown by
        // logging is ignored.
        try {
            ReportLogUtils.writeSettingsLog(getContext(), sharedPreferences, key);
        } catch (Exception ex) { /* logging failures are ignored */ }
    }
}
