/*
 * Builds a preview keyboard inside a host ViewGroup and plays key-click sounds when its keys are
 * tapped. The showDemoKeyboardView variants settle on a theme and delegate to the four-argument
 * version. That version builds a KeyboardLayoutSet, inflates the preview layout, and wires the
 * keyboard view, suggestion strip and emoji strip to this object. As the keyboard's action
 * listener, code and text input reach playDemoSound, which chooses either the system sound effect
 * or a custom clip. Custom clips come from a static SoundPool shared by all instances and filled
 * on a background thread by loadSound; until that finishes, a per-instance HackedSoundPlayer plays
 * them instead. Sounds stay silent until a keyboard has been shown, because only that path assigns
 * mSettingsValues.
 */
package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import com.android.inputmethod.keyboard.EmojiStripView;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardActionListener;
import com.android.inputmethod.keyboard.KeyboardLayoutSet;
import com.android.inputmethod.keyboard.KeyboardSwitcher;
import com.android.inputmethod.keyboard.MainKeyboardView;
import com.android.inputmethod.keyboard.ProximityInfo;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.KeyPressSoundManager;
import com.quadeno.labankey.KeyPressSoundPlayer;

public class DemoKeyboard extends KeyboardActionListener.Adapter {
    /**
     * Rows are picked by the index that SettingsValues.getIndexOfSoundValue returns for the chosen
     * sound. Columns are standard, delete, return and space, matching the custom effect types from
     * convertPrimaryCodeToEffectType. Rows that repeat one resource use the same clip for every
     * key. Each entry is a raw resource id that also serves as the key in sSoundPoolMap.
     */
    public static final int[][] SoundIds = {
            { R.raw.android_standard, R.raw.android_del, R.raw.android_return, R.raw.android_spacebar },
            { R.raw.android_standard, R.raw.android_del, R.raw.android_return, R.raw.android_spacebar },
            { R.raw.wp7_common, R.raw.wp7_del, R.raw.wp7_return, R.raw.wp7_spacebar },
            { R.raw.iphone, R.raw.iphone, R.raw.iphone, R.raw.iphone },
            { R.raw.htc_standard, R.raw.htc_delete, R.raw.htc_return, R.raw.htc_spacebar },
            { R.raw.sam, R.raw.sam, R.raw.sam, R.raw.sam },
            { R.raw.sony, R.raw.sony, R.raw.sony, R.raw.sony },
            { R.raw.opp_standard, R.raw.opp_delete, R.raw.opp_return, R.raw.opp_spacebar },
            { R.raw.menu_standard, R.raw.menu_delete, R.raw.menu_return, R.raw.menu_spacebar },
            { R.raw.water_drop_standard, R.raw.water_drop_delete, R.raw.water_drop_return, R.raw.water_drop_spacebar },
            { R.raw.drop_standard, R.raw.drop_delete, R.raw.drop_return, R.raw.drop_standard },
            { R.raw.bubble_standard, R.raw.bubble_delete, R.raw.bubble_return, R.raw.bubble_spacebar },
            { R.raw.wood, R.raw.wood, R.raw.wood, R.raw.wood },
            { R.raw.tock, R.raw.tock, R.raw.tock, R.raw.tock },
            { R.raw.laptop_standard, R.raw.laptop_delete, R.raw.laptop_return, R.raw.laptop_standard }
    };

    /**
     * Set by the loader thread after every resource has been queued; volatile so the UI thread
     * sees the change and switches from the HackedSoundPlayer to the shared pool.
     */
    private static volatile boolean sLoadedSound = false;
    /**
     * Keeps loadSound from starting a second loader while one is running; the loader clears it at
     * the same point it sets sLoadedSound.
     */
    private static boolean sLoadingSound = false;
    private static SoundPool sSoundPool;
    /**
     * Maps a raw resource id from SoundIds to the sample id that sSoundPool.load returned for it.
     */
    private static SparseIntArray sSoundPoolMap;

    private Context mContext;

    /**
     * When true, the preview is laid out as portrait at a width taken from the display size,
     * whatever the device orientation is; set through enableSnapShotMode.
     */
    private boolean mIsSnapshot = false;

    static KeyboardSwitcher getInstance() {
        return KeyboardSwitcher.getInstance();
    }

    /**
     * Re-themes an existing keyboard view in place rather than rebuilding it, so layout, size and
     * subtype stay as they were and only colours and drawables change. When the container holds no
     * keyboard view yet, it falls through to a full build.
     */
    public void showDemoKeyboardViewNonRecreate(Context displayContext,
                                                ViewGroup demoView,
                                                SettingsValues settingsValues,
                                                CustomizationInfo customizationInfo) {
        MainKeyboardView kv = (MainKeyboardView) demoView.findViewById(R.id.keyboard_view);
        if (kv == null) {
            showDemoKeyboardView(displayContext, demoView, settingsValues, customizationInfo);
        } else {
            ExternalKeyboardTheme theme = new ExternalKeyboardTheme(
                    new CustomizationThemeObject(displayContext, customizationInfo));
            kv.applyExternalTheme(theme);
            kv.invalidate();

            // Not null-checked here: the strip is expected alongside a keyboard view that came
            // from the full build's layout.
            SuggestionStripView suggestionStrip = (SuggestionStripView) demoView.findViewById(R.id.suggestion_strip_view);
            suggestionStrip.updateSuggestionStripView(theme);
            suggestionStrip.updateButtonTheme(theme);

            // SubKeyboardRow
            if (settingsValues.useSubKeyRow(displayContext.getResources().getConfiguration().orientation)) {
                EmojiStripView emojiStripView = (EmojiStripView) demoView.findViewById(R.id.emoji_strip_view);
                emojiStripView.applyTheme(theme);
                emojiStripView.applyKeyboardParams(kv.getKeyboard());
            }
        }
    }

    /**
     * Wrapping the customization as an ExternalKeyboardTheme makes the four-argument build apply
     * external theming to the keyboard, the suggestion strip and the emoji strip.
     */
    public void showDemoKeyboardView(Context displayContext,
                                     ViewGroup demoView,
                                     SettingsValues settingsValues,
                                     CustomizationInfo customizationInfo) {
        ExternalKeyboardTheme theme = new ExternalKeyboardTheme(
                new CustomizationThemeObject(displayContext, customizationInfo));
        showDemoKeyboardView(displayContext, demoView, settingsValues, theme);
    }

    public void showDemoKeyboardView(Context displayContext,
                                     ViewGroup demoView,
                                     SettingsValues settingsValues) {
        // Reads the theme saved in the default shared preferences instead of taking one from the
        // caller.
        KeyboardTheme theme = SettingsValues.getKeyboardTheme(displayContext, PreferenceManager.getDefaultSharedPreferences(displayContext));

        showDemoKeyboardView(displayContext, demoView, settingsValues, theme);
    }

    /**
     * Does a full rebuild: it computes the geometry, builds a layout set for the current subtype,
     * replaces the container's children with a freshly inflated preview, then wires the keyboard,
     * suggestion strip and emoji strip to the theme and to this listener.
     */
    public void showDemoKeyboardView(Context context,
                                     ViewGroup demoView,
                                     SettingsValues settingsValues,
                                     KeyboardTheme theme) {
        KeyboardSwitcher switcher = getInstance();

        // Returns before touching the container or mSettingsValues, so if no keyboard has been
        // shown yet, playDemoSound stays silent.
        if (!switcher.isInitialzied()) {
            return;
        }

        // Stored here so that later key events read the sound-on flag from the settings the
        // preview was built with.
        mSettingsValues = settingsValues;
        final boolean isExternalTheme = theme instanceof ExternalKeyboardTheme;

        KeyboardLayoutSet.clearKeyboardCache();
        final EditorInfo ei = new EditorInfo();
        // Inflated views and resources resolve their style attributes from theme.mStyleId through
        // this wrapper.
        final Context keyboardContext = new ContextThemeWrapper(context, theme.mStyleId);
        final Resources res = keyboardContext.getResources();
        final KeyboardLayoutSet.Builder builder = new KeyboardLayoutSet.Builder(keyboardContext, ei);

        final int mode = res.getInteger(R.integer.config_device_form_factor);
        // Forcing portrait in snapshot mode also makes heightAdjust, has5Row and useSubKeyRow
        // below use their portrait settings.
        final int orientation = mIsSnapshot ? Configuration.ORIENTATION_PORTRAIT : res.getConfiguration().orientation;
        final int heightAdjust = orientation == Configuration.ORIENTATION_PORTRAIT
                ? settingsValues.mKeyboardPortraitHeightAdjust
                : settingsValues.mKeyboardLandscapeHeightAdjust;
        // The shorter display side is the portrait width; for example, a 1080x1920 display gives
        // 1080.
        final int width = mIsSnapshot ? Math.min(context.getResources().getDisplayMetrics().widthPixels,
                context.getResources().getDisplayMetrics().heightPixels)
                : ResourceUtils.getDefaultKeyboardWidth(res);
        // The snapshot height keeps a 300:480 ratio, so a width of 1080 gives 1080 * 300 / 480 =
        // 675 pixels.
        final int height = mIsSnapshot ? (int) (width * 300.0f / 480.0f)
                : ResourceUtils.getDefaultKeyboardHeight(res, heightAdjust);

        builder.setKeyboardGeometry(width, height);
        builder.setScreenGeometry(mode, orientation, width);

        // Update with current subtype
        SubtypeSwitcher.initializeIfNecessary(context);
        // initializeIfNecessary runs first because the current subtype is read from
        // SubtypeSwitcher.getInstance() here.
        builder.setSubtype(SubtypeSwitcher.getInstance().getCurrentSubtype(),
                settingsValues.has5Row(orientation));
        builder.setOptions(ei, settingsValues, heightAdjust, keyboardContext, theme);
        DisplayMetrics dm = res.getDisplayMetrics();
        builder.setProximityThreshold(ProximityInfo.calculateThreshold(dm));

        final KeyboardLayoutSet mKeyboardLayoutSet = builder.build();
        // Pushes this call's theme and settings onto the built set.
        mKeyboardLayoutSet.forceTheme(theme);
        mKeyboardLayoutSet.forceSettingValues(settingsValues);

        LayoutInflater inflater = LayoutInflater.from(keyboardContext);

        // Passing demoView with attach set to false gives the view parent-based layout params
        // without adding it. It is added after removeAllViews, so the container holds only this
        // preview.
        View mainLayout = inflater.inflate(R.layout.input_view_demo_full, demoView, false);

        MainKeyboardView kv = (MainKeyboardView) mainLayout.findViewById(R.id.keyboard_view);
        demoView.removeAllViews();
        demoView.addView(mainLayout);

        Keyboard keyboard = mKeyboardLayoutSet.getKeyboard(0);

        // Routes the preview's key events to this object, where onCodeInput and onTextInput turn
        // them into sounds.
        kv.setKeyboardActionListener(this);
        if (isExternalTheme) {
            kv.applyExternalTheme((ExternalKeyboardTheme) theme);
        }
        kv.setKeyboard(keyboard);
        kv.setKeyPreviewPopupEnabled(settingsValues.mKeyPreviewPopupOn, settingsValues.mKeyPreviewPopupDismissDelay);

        // Looked up only after mainLayout has been attached to demoView. Non-external themes only
        // get their button theme updated.
        final SuggestionStripView suggestionStrip = (SuggestionStripView) demoView.findViewById(R.id.suggestion_strip_view);
        if (isExternalTheme) {
            suggestionStrip.updateSuggestionStripView((ExternalKeyboardTheme) theme);
        }
        suggestionStrip.updateButtonTheme(theme);

        // Sub Key Row
        EmojiStripView emojiStripView = (EmojiStripView)  mainLayout.findViewById(R.id.emoji_strip_view);
        // With the sub key row on, the emoji strip is shown, wired to this listener, reloaded and
        // split. The keyboard view then gets a top padding of one suggestion-strip height;
        // otherwise the strip is hidden. applyKeyboardParams runs in both cases.
        if (settingsValues.useSubKeyRow(orientation)) {
            emojiStripView.setVisibility(View.VISIBLE);
            emojiStripView.setActionListener(this);
            if (isExternalTheme) {
                theme = (ExternalKeyboardTheme) theme;
                emojiStripView.applyTheme((ExternalKeyboardTheme) theme);
            }
            emojiStripView.reloadEmoji();
            emojiStripView.setupSplitting();

            int topPadding = (int) context.getResources().getDimension(R.dimen.suggestions_strip_height);
            kv.setPadding(0, topPadding, 0, 0);
        } else {
            emojiStripView.setVisibility(View.GONE);
        }
        emojiStripView.applyKeyboardParams(keyboard);

        if (mIsSnapshot) {
            // Let background view draw itself
            Drawable keyboardBackgroundDrawable = kv.getBackground();
            if (keyboardBackgroundDrawable != null) {
                // Only a background drawable that implements the suggestion visibility listener is
                // notified, with false as the suggestion view state; any other background is left
                // as it is.
                if (keyboardBackgroundDrawable instanceof LatinIME.OnSuggestionVisibilityChangedListener) {
                    LatinIME.OnSuggestionVisibilityChangedListener listener =
                            (LatinIME.OnSuggestionVisibilityChangedListener) keyboardBackgroundDrawable;
                    listener.onSuggestionViewChanged(context, false);
                }
            }
        }
    }

    /**
     * Turns key preview popups on regardless of the user's setting, using the resource linger
     * timeout as the dismiss delay. Does nothing if no keyboard view has been built yet.
     */
    public void forceFeedbackPopup(ViewGroup demoView) {
        MainKeyboardView kv = (MainKeyboardView) demoView.findViewById(R.id.keyboard_view);
        if (kv != null) {
            kv.setKeyPreviewPopupEnabled(true, demoView.getResources().getInteger(R.integer.config_key_preview_linger_timeout));
        }
    }

    /**
     * Undoes the layout of the sub key row case: the suggestion strip is hidden and the top
     * padding added in the full build is removed.
     */
    public void hideSuggestion(ViewGroup demoView) {
        SuggestionStripView suggestion = (SuggestionStripView) demoView.findViewById(R.id.suggestion_strip_view);
        if (suggestion != null) {
            suggestion.setVisibility(View.GONE);
        }

        // clear padding
        MainKeyboardView kv = (MainKeyboardView) demoView.findViewById(R.id.keyboard_view);
        if (kv != null) {
            kv.setPadding(0, 0, 0, 0);
        }
    }

    public void showSuggestion(ViewGroup demoView, final boolean recreate) {
        final SuggestionStripView suggestion = (SuggestionStripView) demoView.findViewById(R.id.suggestion_strip_view);
        if (suggestion != null) {
            suggestion.setVisibility(View.VISIBLE);
            // Posting defers the work to the strip's message queue, so it runs after the
            // visibility change. With recreate set, existing suggestions are cleared before the
            // demo ones are shown.
            suggestion.post(new Runnable() {
                @Override
                public void run() {
                    if (recreate) {
                        suggestion.clearSuggestionView();
                    }
                    suggestion.showDemoSuggestion();
                }
            });
        }
    }

    /**
     * Only affects later showDemoKeyboardView calls; a preview that is already built keeps its
     * geometry.
     */
    public void enableSnapShotMode(boolean enable) {
        mIsSnapshot = enable;
    }

    private SettingsValues mSettingsValues;

    private HackedSoundPlayer mHackedPlayer;
    private KeyPressSoundPlayer mPlayer;
    private String mDefaultSound;
    private String mCurrentSound;
    private int mSelectedIndex;
    private AudioManager mAudioManager;

    public DemoKeyboard(Context context) {
        mContext = context;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        // The sound value that means "use the system key-press effects"; usingDefaultSound
        // compares mCurrentSound against it.
        mDefaultSound = context.getString(R.string.config_default_keyboard_sound_value);
    }

    /**
     * Starts at most one loader for the shared pool; a call while a load is running, or after one
     * has finished, does nothing. The application context is used so the thread keeps no reference
     * to the caller's context.
     */
    public static void loadSound(final Context context) {
        if (!sLoadedSound && !sLoadingSound) {
            final Context _context = context.getApplicationContext();

            sLoadingSound = true;
            // The pool allows up to 10 simultaneous streams on the system stream.
            sSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
            sSoundPoolMap = new SparseIntArray();

            Thread loadRawAudioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Load the sounds

                    for (int[] soundIds : SoundIds) {
                        for (int soundId : soundIds) {
                            // Every id in the table is queued. Ids that repeat, such as the first
                            // two identical rows, are loaded again, and the map keeps the last
                            // sample id returned.
                            sSoundPoolMap.put(soundId, sSoundPool.load(_context, soundId, 1));
                        }
                    }
                    sLoadedSound = true;
                    sLoadingSound = false;
                }
            });
            loadRawAudioThread.setPriority(Thread.MIN_PRIORITY);
            loadRawAudioThread.start();

        }

    }

    /**
     * Records the chosen sound and its SoundIds row, then makes sure the shared load has started.
     */
    public void setSound(Context context, String soundValue) {
        mCurrentSound = soundValue;
        mSelectedIndex = SettingsValues.getIndexOfSoundValue(context, context.getResources(), mCurrentSound);
        loadSound(context);
    }


    /**
     * Silent unless a keyboard has been shown and its settings have sound on. The effect type is
     * chosen by the same default-sound test as the player, so both agree on the number space.
     */
    public void playDemoSound(int primaryCode) {
        if (mSettingsValues == null || !mSettingsValues.mSoundOn) {
            return;
        }
        int effectType = convertPrimaryCodeToEffectType(primaryCode);
        if (usingDefaultSound()) {
            playSystemDemoSound(effectType);
        } else {
            playCustomDemoSound(effectType);
        }
    }

    public void playSystemDemoSound(int effectType) {
        mAudioManager.playSoundEffect(effectType, getVolume());
    }

    /**
     * Before the shared pool finishes loading, a lazily created HackedSoundPlayer plays only the
     * current sound's four clips. After loading, the column is effectType if it is in range,
     * otherwise column 0; for example, delete gives 1, which plays SoundIds[row][1].
     */
    public void playCustomDemoSound(int effectType) {
        if (!sLoadedSound) {
            if (mHackedPlayer == null) {
                mHackedPlayer = new HackedSoundPlayer(mContext);
            }
            mHackedPlayer.playSound(mCurrentSound, effectType, getVolume());
        } else {
            int soundId = SoundIds[mSelectedIndex][0];
            if (effectType >= 0 && effectType < SoundIds[mSelectedIndex].length) {
                soundId = SoundIds[mSelectedIndex][effectType];
            }
            // SparseIntArray.get returns 0 for a missing key, and SoundPool sample ids are
            // positive, so ids that were never loaded are skipped.
            if (sSoundPoolMap.get(soundId) > 0) {
                float volume = getVolume();
                sSoundPool.play(sSoundPoolMap.get(soundId), volume, volume, 1, 0, 1);
            }
        }
    }

    private float getVolume() {
        // Reads the global SettingsValues.getCurrent(), not mSettingsValues; a stored value of -1
        // becomes 0.99.
        float volume = SettingsValues.getCurrent().mFxVolume;
        if (volume == -1) {
            volume = 0.99f;
        }
        return volume;
    }

    // Maps a key code to an AudioManager effect for the system sound,
    // or to an index into SoundIds (standard, delete, return, space) for custom sounds
    private int convertPrimaryCodeToEffectType(int primaryCode) {
        int effectType;
        if (usingDefaultSound()) {
            switch (primaryCode) {
                // Codes 10 and 32 are the newline and space characters; -4 is mapped to the delete
                // effect.
                case -4:
                    effectType = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case 10:
                    effectType = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case 32:
                    effectType = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
                default:
                    effectType = AudioManager.FX_KEYPRESS_STANDARD;
                    break;
            }
        } else {
            // These indices match the SoundIds columns and the cases 0 to 3 in
            // HackedSoundPlayer.playSound.
            switch (primaryCode) {
                case -4:
                    effectType = 1;
                    break;
                case 10:
                    effectType = 2;
                    break;
                case 32:
                    effectType = 3;
                    break;
                default:
                    effectType = 0;
                    break;
            }
        }
        return effectType;
    }

    private boolean usingDefaultSound() {
        // A null or empty mCurrentSound, as before any setSound call, also counts as the default
        // sound.
        return TextUtils.isEmpty(mCurrentSound) || TextUtils.equals(mCurrentSound, mDefaultSound);
    }

    @Override
    public void onEndBatchInput(InputPointers batchPointers) {
    }

    @Override
    public void onUpdateBatchInput(InputPointers batchPointers) {
    }

    @Override
    public void onStartBatchInput() {
    }

    @Override
    public boolean onCustomRequest(int requestCode) {
        return false;
    }

    @Override
    public boolean onCustomRequest(int requestCode, Object params) {
        return false;
    }

    @Override
    public void onCodeInput(int primaryCode, int x, int y) {
        // Each code key plays the sound for its own code; text input below passes 0, which falls
        // into the standard case.
        playDemoSound(primaryCode);
    }

    @Override
    public void onTextInput(CharSequence text) {
        playDemoSound(0);
    }

    @Override
    public void onPressKey(int primaryCode) {
    }

    @Override
    public void onReleaseKey(int primaryCode, boolean withSliding) {
    }

    @Override
    public void onCancelInput() {
    }

    @Override
    public boolean isDemoKeyboardActionListener() {
        return true;
    }

    @Override
    public boolean isSupportGspotNavigation() {
        return false;
    }

    /**
     * Plays one sound's four clips from its own small SoundPool, used while the shared pool is
     * still loading. The pool is rebuilt whenever the sound name changes. Clip ids come from
     * KeyPressSoundManager.SoundIds rather than this class's table.
     */
    private static class HackedSoundPlayer {

        private SoundPool mSoundPool;

        private static final int MAX_KEY_PRESS_SOUND_TYPE = 4;

        private Context mContext;
        private String mCurrentSound;
        /**
         * Sample ids in the current pool, written by the loader thread under this object's lock
         * and only while the pool it loaded into is still current.
         */
        private int KEY_PRESS_SOUND_STANDARD_ID;
        private int KEY_PRESS_SOUND_DELETE_ID;
        private int KEY_PRESS_SOUND_RETURN_ID;
        private int KEY_PRESS_SOUND_SPACE_ID;

        private HackedSoundPlayer(Context context) {
            mContext = context;
        }

        /**
         * An unchanged sound name returns early. Otherwise the old pool is released, a four-stream
         * pool is created, and the four clips are loaded on a background thread.
         */
        public synchronized void initSound(final String soundName) {
            if (TextUtils.equals(soundName, mCurrentSound)) {
                return;
            }
            if (mSoundPool != null) {
                mSoundPool.release();
            }
            mSoundPool = new SoundPool(MAX_KEY_PRESS_SOUND_TYPE, AudioManager.STREAM_SYSTEM, 0);
            mCurrentSound = soundName;

            final int soundIndex = SettingsValues.getIndexOfSoundValue(mContext, mContext.getResources(), mCurrentSound);
            // The captured pool lets the loader tell whether a later initSound has replaced
            // mSoundPool; if so, its ids are discarded at the identity check below.
            final SoundPool soundPool = mSoundPool;
            Thread loadRawAudioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int standardSoundId = KeyPressSoundManager.SoundIds[soundIndex][0];
                        int deleteSoundId = KeyPressSoundManager.SoundIds[soundIndex][1];
                        int returnSoundId = KeyPressSoundManager.SoundIds[soundIndex][2];
                        int spaceSoundId = KeyPressSoundManager.SoundIds[soundIndex][3];

                        int standardId = soundPool.load(mContext, standardSoundId, 1);
                        int deleteId = soundPool.load(mContext, deleteSoundId, 1);
                        int returnId = soundPool.load(mContext, returnSoundId, 1);
                        int spaceId = soundPool.load(mContext, spaceSoundId, 1);
                        // Taking the same lock as initSound and playSound means no play call sees
                        // the four ids halfway through being updated.
                        synchronized (HackedSoundPlayer.this) {
                            if (soundPool == mSoundPool) {
                                KEY_PRESS_SOUND_STANDARD_ID = standardId;
                                KEY_PRESS_SOUND_DELETE_ID = deleteId;
                                KEY_PRESS_SOUND_RETURN_ID = returnId;
                                KEY_PRESS_SOUND_SPACE_ID = spaceId;
                            }
                        }
                    } catch (Exception e) {

                    }
                }
            });
            // MAX_PRIORITY is 10, so the loader runs at priority 5.
            loadRawAudioThread.setPriority(Thread.MAX_PRIORITY / 2);
            loadRawAudioThread.start();
        }

        /**
         * Re-initializes when there is no pool or the sound name changed, then plays the clip for
         * keyCode 0 to 3. Other codes return after initialization. Exceptions from play are
         * caught, so a failed sound does not disrupt the preview.
         */
        public synchronized void playSound(String soundName, int keyCode, float volume) {
            if (mSoundPool == null || !TextUtils.equals(soundName, mCurrentSound)) {
                initSound(soundName);
            }
            if (keyCode < 0 || keyCode >= MAX_KEY_PRESS_SOUND_TYPE) {
                return;
            }
            int soundId = 0;
            switch (keyCode) {
                case 0: {
                    soundId = KEY_PRESS_SOUND_STANDARD_ID;
                    break;
                }
                case 1: {
                    soundId = KEY_PRESS_SOUND_DELETE_ID;
                    break;
                }
                case 2: {
                    soundId = KEY_PRESS_SOUND_RETURN_ID;
                    break;
                }
                case 3: {
                    soundId = KEY_PRESS_SOUND_SPACE_ID;
                    break;
                }
            }
            try {
                mSoundPool.play(soundId,
                        volume, volume,
                        1, 0, 1f);
            } catch (Exception e) {

            }
        }
    }


}
