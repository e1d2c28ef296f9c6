package com.quadeno.inputmethod.labankey;

import android.app.Activity;
import android.os.Bundle;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * The licences of the open source code the keyboard is built with.
 */
public class OpenSourceLicencesActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_open_source_licences);
    }
}
