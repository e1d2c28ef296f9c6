/*
 * Welcome screen shown before the keyboard settings that records that it was displayed and lets
 * the user opt out of seeing it again. The static getters read three boolean preferences, each
 * defaulting to false. KEY_SHOULD_SHOW is only read in this class, never written. Both buttons
 * save the hide flag only when the checkbox is ticked.
 */
package com.quadeno.laban.gif;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CheckBox;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.labankey.settings.ui.activity.TransitionActivity;

public class KeyboardWelcomeActivity extends TransitionActivity {

    public static final String KEY_SHOWN = "KeyboardWelcomeActivity.SHOWN";
    public static final String KEY_HIDE = "KeyboardWelcomeActivity.HIDE";
    public static final String KEY_SHOULD_SHOW = "KeyboardWelcomeActivity.SHOULD_SHOW";

    public static boolean isShown(Context context) {
        return PrefUtils.getBooleanPreference(context, KEY_SHOWN, false);
    }

    public static boolean isHide(Context context) {
        return PrefUtils.getBooleanPreference(context, KEY_HIDE, false);
    }

    public static boolean shouldShowSetup(Context context) {
        return PrefUtils.getBooleanPreference(context, KEY_SHOULD_SHOW, false);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_keyboard_setting_welcome);
        final CheckBox cbHide = findViewById(R.id.cb_hide);
        cbHide.setChecked(false); // always start with unchecked
        // Opens the keyboard settings and finishes through the callback passed to
        // startKeyboardSettings.
        findViewById(R.id.btn_ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbHide.isChecked()) {
                    PrefUtils.setBooleanPreference(KeyboardWelcomeActivity.this, KEY_HIDE, true);
                }

                SettingsActivity.startKeyboardSettings(KeyboardWelcomeActivity.this, true, new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
            }
        });
        // Dismisses right away without opening the settings.
        findViewById(R.id.btn_hide).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (cbHide.isChecked()) {
                    PrefUtils.setBooleanPreference(KeyboardWelcomeActivity.this, KEY_HIDE, true);
                }

                finish();
            }
        });

        // Set on every onCreate, so isShown returns true from the first display onward.
        PrefUtils.setBooleanPreference(this, KEY_SHOWN, true);
    }
}
