/*
 * Opens a list of themes for one section. The static start methods pack the id, title, request URL
 * and a community flag into the intent, and onCreate reads them back to title the toolbar and to
 * choose which fragment goes into the container. The fragment is added only on a first creation.
 * Activity results are passed on to every attached fragment, so each can act on what it started.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.fragment.CommunityThemeFragment;
import com.quadeno.inputmethod.labankey.themestore.fragment.NormalThemeFragment;

/**
 * All themes of one store section or category (NormalThemeFragment), or of one community section
 * (CommunityThemeFragment), under the section's title.
 */
public class ThemeFullActivity extends AppCompatActivity {
    /**
     * Intent extra keys; they are private, so the start methods below are the only code here that
     * fills them.
     */
    private static final String EXTRA_ID = "ThemeFullActivity.EXTRA_ID";
    private static final String EXTRA_TITLE = "ThemeFullActivity.EXTRA_TITLE";
    private static final String EXTRA_REQUEST_URL = "ThemeFullActivity.EXTRA_REQUEST_URL";
    private static final String EXTRA_COMMUNITY = "ThemeFullActivity.EXTRA_COMMUNITY";

    /**
     * Opens the regular store list, so onCreate builds a NormalThemeFragment.
     */
    public static void start(Activity activity, String id, String title, String requestUrl) {
        start(activity, id, title, requestUrl, false);
    }

    /**
     * Takes the same extras as start, but the flag makes onCreate build a CommunityThemeFragment.
     */
    public static void startCommunityThemes(Activity activity, String id, String title, String requestUrl) {
        start(activity, id, title, requestUrl, true);
    }

    private static void start(Activity activity, String id, String title, String requestUrl, boolean community) {
        final Intent intent = new Intent(activity, ThemeFullActivity.class);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_TITLE, title);
        intent.putExtra(EXTRA_REQUEST_URL, requestUrl);
        // Written on every launch through start; onCreate falls back to false when the extra is
        // absent.
        intent.putExtra(EXTRA_COMMUNITY, community);
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_full);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here because a toolbar was just set as the action bar; the up arrow it shows is
        // handled in onOptionsItemSelected.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        final Intent intent = getIntent();
        // Set on every creation, outside the savedInstanceState check, so a recreated activity is
        // titled too.
        setTitle(intent.getStringExtra(EXTRA_TITLE));
        // On a recreation the fragment manager restores the earlier fragment, so adding one here
        // again would put a second list in the container.
        if (savedInstanceState == null) {
            final String id = intent.getStringExtra(EXTRA_ID);
            final String url = intent.getStringExtra(EXTRA_REQUEST_URL);
            // Both factories take the URL first and the id second, the reverse of the order the
            // values were read in.
            final Fragment fragment = intent.getBooleanExtra(EXTRA_COMMUNITY, false)
                    ? CommunityThemeFragment.getInstance(url, id)
                    : NormalThemeFragment.getInstance(url, id);
            getSupportFragmentManager().beginTransaction().add(R.id.container, fragment).commit();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow simply finishes, returning to whichever activity started this one.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Purchases and uninstalls started with this activity are handed on to the fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }
}
