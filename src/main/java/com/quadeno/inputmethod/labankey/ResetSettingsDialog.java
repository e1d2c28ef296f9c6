/*
 * A dialog preference that, when confirmed, rewrites the default SharedPreferences according to
 * its own key. The full-reset key clears everything and then restores a few values read
 * beforehand. The key-size key removes only the size adjustments of the current theme and the
 * keyboard height adjustments. Both paths then notify the change listener with true.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.quadeno.customviews.CustomDialogPreference;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.LbKeyDevicePerformanceConfigDetector;

public class  ResetSettingsDialog extends CustomDialogPreference {

    public ResetSettingsDialog(Context context, AttributeSet attrs) {
        super(context, attrs);

        setLayoutResource(R.layout.custom_title_preference_layout);
    }

    @Override
    protected void onDialogClosed(boolean positiveResult) {
        Context context = getContext();
        // A cancelled dialog changes nothing and does not notify the listener.
        if (positiveResult) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
            SharedPreferences.Editor editor = sp.edit();

            if (getKey().equals("pref_reset_all_settings")) {
                // The language and permission values are read before the clear, because clear
                // would otherwise lose them; a missing language falls back to SettingsValues'
                // default.
                String locale = sp.getString("pref_user_settings_language", SettingsValues.getDefaultLabanKeyUserSettingLanguage(context));
                final String userDriveDefault = "oauth2:https://www.googleapis.com/auth/drive.file";
                String adminDrive = sp.getString("preferrence_permission", userDriveDefault);
                editor.clear();
                // Committing the clear on its own writes the emptied preferences synchronously
                // before the restored values are applied asynchronously below.
                editor.commit();
                // Restores the saved language and permission values, records the device year from
                // the performance detector, and sets imported_settings to true.
                editor.putBoolean("imported_settings", true)
                        .putString("pref_user_settings_language", locale)
                        .putInt("detect_device_year", LbKeyDevicePerformanceConfigDetector.getInstance().getDeviceYear())
                        .putString("preferrence_permission", adminDrive)
                        .apply();
            }
            else if (getKey().equals("pref_reset_all_settings_key_size")) {
                KeyboardTheme.ThemeId themeId = SettingsValues.getThemeId(context, getSharedPreferences());

                // Size keys are suffixed with the theme name, so a theme named Dark gives
                // pref_increase_key_widthDark; only the current theme's sizes are reset.
                String keyLayoutWidth = "pref_increase_key_width" + themeId.themeName;
                String keyLayoutHeight = "pref_increase_key_height" + themeId.themeName;
                String keyTextSize = "pref_adjust_key_text_size" + themeId.themeName;

                editor.remove(keyLayoutWidth);
                editor.remove(keyLayoutHeight);
                editor.remove(keyTextSize);
                // The height adjustments carry no theme suffix, so they are reset for every theme.
                editor.remove("keyboard_portrait_height_adjust");
                editor.remove("keyboard_landscape_height_adjust");
                editor.commit();
            }
            // Reached for any key once the dialog is confirmed, including a key that matches
            // neither branch.
            getOnPreferenceChangeListener().onPreferenceChange(this, true);
        }
    }
}
