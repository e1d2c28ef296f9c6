/*
 * Hosts four tabs in a ViewPager linked to a TabLayout, with TabsAdapter mapping each tab position
 * to a new fragment and to its title. onCreate may jump to the store tab and, on a first creation
 * only, runs the store event passed in the intent. Storage permission answers restart the download
 * of the theme held in the static Utils.labanTheme or Utils.sharedTheme, chosen by request code.
 * Activity results go to every attached fragment.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.fragment.CategoryFragment;
import com.quadeno.inputmethod.labankey.themestore.fragment.SocialThemeFragment;
import com.quadeno.inputmethod.labankey.themestore.fragment.ThemeMainFragment;
import com.quadeno.inputmethod.labankey.themestore.fragment.ThemeSelectFragment;
import com.quadeno.inputmethod.labankey.themestore.model.EventBase;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.inputmethod.labankey.themestore.utils.Utils;


/**
 * The theme screen: the user's themes, the store, the community themes and the categories, one
 * tab each. EXTRA_OPEN_STORE opens it on the store; EXTRA_EVENT carries a store event to run at
 * once. Results and permission answers reach the fragments that asked for them.
 */
public class ThemeSettingsActivity extends AppCompatActivity {
    /**
     * Public keys for callers building the intent; onCreate reads both.
     */
    public static final String EXTRA_EVENT = "ThemeSlideActivity.EXTRA_EVENT";
    public static final String EXTRA_OPEN_STORE = "ThemeSlideActivity.EXTRA_OPEN_STORE";
    /**
     * Storage permission requests of the store's download buttons.
     */
    private static final int REQUEST_STORAGE_LABAN_THEME = 3;
    /**
     * Must differ from REQUEST_STORAGE_LABAN_THEME, since onRequestPermissionsResult picks the
     * theme to download by request code alone.
     */
    private static final int REQUEST_STORAGE_SHARED_THEME = 1;
    /**
     * Position of the store tab; TabsAdapter.getItem uses the same constant, so opening the store
     * and building the store fragment stay in step.
     */
    private static final int TAB_STORE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_theme_settings);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ViewPager pager = (ViewPager) findViewById(R.id.pager);
        // FragmentPagerAdapter keeps the fragments it creates in the fragment manager and reuses
        // them after a recreation, calling getItem only for positions it has no fragment for.
        pager.setAdapter(new TabsAdapter(getSupportFragmentManager()));
        ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);

        final Intent intent = getIntent();
        // Checked on every creation, not only the first.
        if (intent.getBooleanExtra(EXTRA_OPEN_STORE, false)) {
            pager.setCurrentItem(TAB_STORE);
        }
        final EventBase event = intent.getParcelableExtra(EXTRA_EVENT);
        // Only on a first creation, so a recreation such as a rotation does not run the same event
        // a second time.
        if (event != null && savedInstanceState == null) {
            EventBase.startAction(this, event);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Purchases and uninstalls are started by the fragments' adapters with this activity, so
     * their results are handed on to every fragment.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The activity's own handling runs before the result is handed to the fragments.
        super.onActivityResult(requestCode, resultCode, data);
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            fragment.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // An empty result means the request was interrupted, and a denial leaves nothing to do;
        // only the answer for the first permission is checked.
        if (grantResults.length == 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // A null field means no theme is waiting for that request, so nothing is downloaded.
        if (requestCode == REQUEST_STORAGE_LABAN_THEME && Utils.labanTheme != null) {
            ThemeDownloadManager.getInstance(this).downloadTheme(Utils.labanTheme);
        } else if (requestCode == REQUEST_STORAGE_SHARED_THEME && Utils.sharedTheme != null) {
            ThemeDownloadManager.getInstance(this).downloadTheme(Utils.sharedTheme);
        }
    }

    private class TabsAdapter extends FragmentPagerAdapter {
        /**
         * Tab order and count come from this array: getCount returns its length, four, and
         * getPageTitle indexes it by position, so the cases in getItem must follow the same order.
         */
        private final int[] mTitles = {R.string.theme_tab_mine, R.string.theme_tab_store,
                R.string.theme_tab_community, R.string.theme_tab_categories};

        TabsAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Every position past 2 falls to the default, so with four titles position 3 is the
            // categories tab.
            switch (position) {
                case 0:
                    return ThemeSelectFragment.newInstance();
                case TAB_STORE:
                    return ThemeMainFragment.newInstance();
                case 2:
                    return SocialThemeFragment.newInstance();
                default:
                    return CategoryFragment.newInstance();
            }
        }

        @Override
        public int getCount() {
            return mTitles.length;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return getString(mTitles[position]);
        }
    }
}
