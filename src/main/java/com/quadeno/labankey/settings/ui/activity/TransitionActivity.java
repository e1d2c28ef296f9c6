/*
 * Each screen that extends this class calls SettingsValues.setAppLocale on create, on resume and
 * on a configuration change. It plays the go animations when starting another activity and the pop
 * animations when finishing.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.PersistableBundle;
import android.support.v7.app.AppCompatActivity;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

/**
 * Base activity that applies the app locale and the screen transition animations
 * when starting or finishing activities.
 */

public class TransitionActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs right after super.onCreate, before a subclass's own onCreate code sets its title
        // and layout.
        SettingsValues.setAppLocale(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState, PersistableBundle persistentState) {
        super.onCreate(savedInstanceState, persistentState);
        SettingsValues.setAppLocale(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        SettingsValues.setAppLocale(this);
    }

    @Override
    public void startActivity(Intent intent) {
        super.startActivity(intent);
        // overridePendingTransition only takes effect when called right after the start or finish
        // call, hence this order here and in finish.
        overridePendingTransition(R.anim.activity_go_on, R.anim.activity_go_out);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode, Bundle options) {
        // This overload is overridden too, so launches that go through it also get the go
        // animation.
        super.startActivityForResult(intent, requestCode, options);
        overridePendingTransition(R.anim.activity_go_on, R.anim.activity_go_out);
    }

    @Override
    public void finish() {
        super.finish();
        overridePendingTransition(R.anim.activity_pop_on, R.anim.activity_pop_out);
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Repeated whenever the configuration changes while the activity keeps running.
        SettingsValues.setAppLocale(this);
    }
}
