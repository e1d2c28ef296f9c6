/*
 * Lets the user pick the key-press sound from a grid of names and previews each choice on a demo
 * keyboard. The starting selection comes from the active custom theme's saved sound when that
 * theme belongs to the customization package, and otherwise from the current sound setting. Each
 * tap writes the new value to that custom theme, if one was loaded, and to the pref_keyboard_sound
 * preference, then reinitialises the sound player and sets the result to OK. The demo keyboard
 * slides in on the first tap and stays until back or a configuration change hides it, and preview
 * sounds play on a small thread pool that is shut down in onDestroy.
 */
package com.quadeno.labankey.settings.ui.activity;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.SubtypeSwitcher;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.KeyPressSoundManager;
import com.quadeno.labankey.KeyPressSoundPlayer;
import com.quadeno.labankey.report.ReportLogUtils;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class SoundSettingActivity extends TransitionActivity {
    private Context mContext;
    private SharedPreferences mPrefs;
    private GridView mGridView;
    private SoundAdapter mAdapter;
    private DemoKeyboard mDemoKeyboard;
    private SettingsValues mCurrentSettings;
    private ThreadPoolExecutor mDemoSoundPoolExecutor;

    /**
     * Keeps a grid cell's two child views in the view's tag, so a recycled cell does not need
     * findViewById again.
     */
    static class SoundViewHolder {
        TextView textViewItem;
        ImageView imageViewItem;
    }

    /**
     * Tracks only the selected index. getView marks that one cell's image and text as selected,
     * and no other cell.
     */
    public class SoundAdapter extends BaseAdapter {
        private int mSelected = 0;
        private final String[] mSoundNames;
        private Context mContext;

        public SoundAdapter(Context context, String[] pSoundNames, int selIndex) {
            mContext = context;
            mSoundNames = pSoundNames;
            mSelected = selIndex;
        }

        /**
         * Records the index only; the grid redraws after notifyDataSetChanged, which the click
         * handler calls next.
         */
        public void selectItem(int pos) {
            mSelected = pos;
        }

        public int getSelectIndex() {
            return mSelected;
        }

        @Override
        public int getCount() {
            return mSoundNames.length;
        }

        @Override
        public Object getItem(int arg0) {
            return null;
        }

        @Override
        public long getItemId(int arg0) {
            return 0;
        }

        @Override
        public View getView(int position, View v, ViewGroup parent) {
            SoundViewHolder holder;
            // A null convertView means a new cell is inflated and given a holder; otherwise the
            // recycled cell's holder is reused, so both selected flags must be reset on every
            // call.
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) mContext
                        .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                v = vi.inflate(R.layout.sound_list_item, null);

                holder = new SoundViewHolder();
                holder.textViewItem = v.findViewById(R.id.sound_title);
                holder.imageViewItem = v.findViewById(R.id.sound_image);
                v.setTag(holder);
            } else {
                holder = (SoundViewHolder) v.getTag();
            }

            holder.textViewItem.setText(mSoundNames[position]);
            // With mSelected = 2, only the third cell is marked selected, and a recycled cell that
            // showed position 2 before is cleared by the else branch.
            if (position == mSelected) {
                holder.imageViewItem.setSelected(true);
                holder.textViewItem.setSelected(true);
            } else {
                holder.imageViewItem.setSelected(false);
                holder.textViewItem.setSelected(false);
            }
            return v;
        }
    }

    private FrameLayout mKeyboardViewFrame;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        // The sound manager is initialised before any sound is chosen or previewed on this screen.
        KeyPressSoundManager.getInstance().init(mContext);
        setTitle(R.string.sound_settings_title);
        setContentView(R.layout.activity_sound_setting);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        mGridView =  findViewById(R.id.gridview_sound);
        mKeyboardViewFrame = findViewById(R.id.keyboard_view_demo);

        final KeyboardTheme.ThemeId themeId = SettingsValues.getThemeId(this, mPrefs);
        String[] valueArray = getResources().getStringArray(R.array.key_click_sound_names);
        String soundValue;
        // For a customization theme, the theme name is parsed as the database row id, so it must
        // be numeric. The loaded record's sound then takes priority over the global sound
        // preference.
        if(CustomizationThemeObject.PKG_CUSTOMIZATION.equals(themeId.packageName)){
            mCustomizationInfo =  CustomizationDb.getIntance(this).customThemes.loadById(Long.parseLong(themeId.themeName));
            soundValue = mCustomizationInfo.sound;
        } else {
            soundValue = SettingsValues.getCurrentSound(mContext, mPrefs);
        }

        // The stored value is mapped back to its grid position, and the click handler maps a
        // position to a value with getSoundValue, so both lookups depend on the names array
        // sharing that order.
        int selIdx = SettingsValues.getIndexOfSoundValue(mContext, getResources(), soundValue);
        mAdapter = new SoundAdapter(this, valueArray, selIdx);
        mGridView.setAdapter(mAdapter);
        mCurrentSettings = SettingsValues.getCurrentSettingsValue(mContext, SubtypeSwitcher.getInstance().getCurrentSubtypeLocale(), false);

        mGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
                String newSoundValue = SettingsValues.getSoundValue(getResources(), position);
                // The custom theme record is written only when one was loaded in onCreate; the
                // global preference is written on every tap.
                if(mCustomizationInfo != null && CustomizationThemeObject.PKG_CUSTOMIZATION.equals(themeId.packageName)){
                    mCustomizationInfo.sound = newSoundValue;
                    CustomizationDb.getIntance(SoundSettingActivity.this).customThemes.update(mCustomizationInfo);
                }
                // commit is synchronous, so the new value is stored before initSound runs on the
                // next line.
                mPrefs.edit().putString("pref_keyboard_sound", newSoundValue).commit();
                KeyPressSoundPlayer.getInstance(mContext).initSound(mContext);
                setResult(RESULT_OK);
                try {
                    // Any failure while writing the settings log is ignored, so it cannot stop the
                    // selection from being applied.
                    ReportLogUtils.writeSettingsLog(getApplicationContext(), mPrefs, "pref_keyboard_sound");
                } catch (Exception e) {
                }
                mAdapter.selectItem(position);
                mAdapter.notifyDataSetChanged();
                mGridView.smoothScrollToPosition(position);
                // Load demo keyboard to show key board theme and update setting
                // current
                mDemoKeyboard.setSound(SoundSettingActivity.this, newSoundValue);
                showDemoKeyboard();
                playDemoSound();
            }
        });

        // Created at the end of onCreate, which is still before any grid click can be delivered to
        // the listener that uses it.
        mDemoKeyboard = new DemoKeyboard(this);
        DemoKeyboard.loadSound(this);
        // One core thread, at most two threads and a one-slot queue. With rapid taps, the first
        // preview runs, the second waits in the queue, the third starts a second thread, and a
        // fourth is rejected while all of them are busy.
        mDemoSoundPoolExecutor = new ThreadPoolExecutor(1, 2, 1000,
                TimeUnit.MILLISECONDS, new LinkedBlockingQueue<Runnable>(1));
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem menuItem) {
        final boolean result;

        switch (menuItem.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(menuItem);
        }
        return result;
    }

    @Override
    public void onBackPressed() {
        // Hides the demo keyboard before the normal back handling finishes the activity.
        if (isShowingDemoKeyboard())
            hideDemoKeyboard();
        super.onBackPressed();
    }

    public void showDemoKeyboard() {
        // The demo view is built only when the frame is not visible; later taps change only its
        // sound through setSound.
        if (mKeyboardViewFrame.getVisibility() != View.VISIBLE) {
            mCurrentSettings.enableKeyPressSoundForDemoKeyboard();
            KeyboardTheme keyboardTheme = SettingsValues.getKeyboardTheme(this, mPrefs);
            mDemoKeyboard.showDemoKeyboardView(this, mKeyboardViewFrame, mCurrentSettings, keyboardTheme);
            mKeyboardViewFrame.setVisibility(View.VISIBLE);
            mKeyboardViewFrame.setAnimation(AnimationUtils.loadAnimation(this, R.anim.in_from_top));
        }
    }

    public boolean isShowingDemoKeyboard() {
        return mKeyboardViewFrame != null && mKeyboardViewFrame.getVisibility() == View.VISIBLE;
    }

    public void hideDemoKeyboard() {
        if (mKeyboardViewFrame != null && mKeyboardViewFrame.getVisibility() == View.VISIBLE) {
            mKeyboardViewFrame.setVisibility(View.GONE);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Hiding the demo keyboard here means the next tap rebuilds it for the new configuration
        // through showDemoKeyboard.
        if (isShowingDemoKeyboard())
            hideDemoKeyboard();
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDestroy() {
        if (mDemoSoundPoolExecutor != null) {
            // shutdown refuses any new previews but lets a preview that is already running or
            // queued finish.
            mDemoSoundPoolExecutor.shutdown();
        }
        super.onDestroy();
    }

    private void playDemoSound() {
        // submit throws RejectedExecutionException when both threads are busy and the queue is
        // full, and the empty catch silently drops that preview.
        try {
            if (mDemoSoundPoolExecutor != null) {
                mDemoSoundPoolExecutor.submit(createDemoSoundRunnable());
            }
        } catch (Exception e) {
        }
    }


    private Runnable createDemoSoundRunnable() {
        return new Runnable() {
            @Override
            public void run() {
                mDemoKeyboard.playDemoSound(63);
            }
        };
    }
    /**
     * Set in onCreate only for customization themes and null otherwise; the click handler checks
     * it before writing the sound back to the database.
     */
    private CustomizationInfo mCustomizationInfo;
}
