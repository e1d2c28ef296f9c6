/*
 * Plays the four key-press sounds (standard, delete, return, space) of the sound set the keyboard
 * currently uses. initSound(context) picks the sound name from an external theme's "keyboardSound"
 * value, the configured default for custom themes, or the saved setting. initSound(context, name)
 * then replaces the SoundPool and loads that set's row of KeyPressSoundManager.SoundIds on a
 * background thread. playSound maps a key type to one of the four loaded pool ids. Repeating
 * initSound with the same name does nothing, so the pool is rebuilt only when the sound changes.
 */
package com.quadeno.labankey;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;

public class KeyPressSoundPlayer {
    public static final float DEFAULT_VOLUME_VALUE = 0.99f;
    public static final float SYSTEM_DEFAULT_VOLUME_VALUE = -1f;
    /**
     * Serves both as the pool's stream count and as the bound on key types that playSound accepts.
     */
    private static final int MAX_KEY_PRESS_SOUND_TYPE = 4;
    private static KeyPressSoundPlayer sInstance;
    private SoundPool mSoundPool;
    private Context mContext;
    /**
     * Each of the four ids stays 0 until the load thread stores a pool id, and playing 0 is
     * silent.
     */
    private int KEY_PRESS_SOUND_STANDARD_ID;
    private int KEY_PRESS_SOUND_DELETE_ID;
    private int KEY_PRESS_SOUND_RETURN_ID;
    private int KEY_PRESS_SOUND_SPACE_ID;
    private String mCurrentSound;

    private KeyPressSoundPlayer() {

    }

    public static synchronized KeyPressSoundPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new KeyPressSoundPlayer();
            sInstance.initSound(context);
        }
        return sInstance;

    }

    public void initSound(final Context context, String soundName) {
        mContext = context.getApplicationContext();

        // An empty name, or the name already loaded, keeps the current pool and ids.
        if (!TextUtils.equals(soundName, mCurrentSound) && !TextUtils.isEmpty(soundName)) {
            if (mSoundPool != null) {
                // Until the new load finishes, the id fields still hold values from the released
                // pool.
                mSoundPool.release();
            }
            mSoundPool = new SoundPool(MAX_KEY_PRESS_SOUND_TYPE, AudioManager.STREAM_SYSTEM, 0);
            // Captured so the load thread keeps working on the pool it was started for.
            final SoundPool pool = mSoundPool;
            mCurrentSound = soundName;
            final int soundIndex = SettingsValues.getIndexOfSoundValue(mContext, mContext.getResources(), mCurrentSound);
            Thread loadRawAudioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        int standard_id = KeyPressSoundManager.SoundIds[soundIndex][0];
                        int delete_id = KeyPressSoundManager.SoundIds[soundIndex][1];
                        int return_id = KeyPressSoundManager.SoundIds[soundIndex][2];
                        int space_id = KeyPressSoundManager.SoundIds[soundIndex][3];

                        int standardSound = pool.load(mContext, standard_id, 1);
                        int deleteSound = pool.load(mContext, delete_id, 1);
                        int returnSound = pool.load(mContext, return_id, 1);
                        int spaceSound = pool.load(mContext, space_id, 1);
                        // If another sound was chosen during loading, mSoundPool already holds a
                        // newer pool, so these ids are dropped instead of overwriting the newer
                        // set's ids.
                        if (pool == mSoundPool) {
                            KEY_PRESS_SOUND_STANDARD_ID = standardSound;
                            KEY_PRESS_SOUND_DELETE_ID = deleteSound;
                            KEY_PRESS_SOUND_RETURN_ID = returnSound;
                            KEY_PRESS_SOUND_SPACE_ID = spaceSound;
                        }
                    } catch (Exception e) {

                    }
                }
            });
            loadRawAudioThread.setPriority(Thread.NORM_PRIORITY);
            loadRawAudioThread.start();
        }
    }

    public void initSound(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        String sound = null;
        KeyboardTheme theme = SettingsValues.getKeyboardTheme(context, prefs);
        // Only external themes can carry a sound name; a custom theme without one uses the
        // configured default.
        if (theme instanceof ExternalKeyboardTheme) {
            sound = ((ExternalKeyboardTheme) theme).getString("keyboardSound");
            if (theme.isCustom() && TextUtils.isEmpty(sound)) {
                sound = context.getString(R.string.config_default_keyboard_sound_value);
            }
        }
        // Any other theme, or an external non-custom theme without a sound, falls back to the
        // saved setting.
        if (TextUtils.isEmpty(sound)) {
            sound = SettingsValues.getCurrentSound(context, prefs);
        }
        initSound(context, sound);
    }

    public String getCurrentSound() {
        return mCurrentSound;
    }

    public void playSound(int keyCode, float volume) {
        if (volume == SYSTEM_DEFAULT_VOLUME_VALUE) {
            volume = DEFAULT_VOLUME_VALUE;
        }
        if (mSoundPool == null) {
            initSound(mContext);
        }
        // Key codes outside 0..3 play nothing here, whereas KeyPressSoundManager falls back to the
        // standard sound.
        if (keyCode >= 0 && keyCode < MAX_KEY_PRESS_SOUND_TYPE) {

            int sound = 0;
            // The range check above limits keyCode to the four constants 0..3, so every case that
            // reaches this switch is handled.
            switch (keyCode) {
                case KeyPressSoundManager.FX_KEYPRESS_STANDARD:
                    sound = KEY_PRESS_SOUND_STANDARD_ID;
                    break;
                case KeyPressSoundManager.FX_KEYPRESS_DELETE:
                    sound = KEY_PRESS_SOUND_DELETE_ID;
                    break;
                case KeyPressSoundManager.FX_KEYPRESS_RETURN:
                    sound = KEY_PRESS_SOUND_RETURN_ID;
                    break;
                case KeyPressSoundManager.FX_KEYPRESS_SPACEBAR:
                    sound = KEY_PRESS_SOUND_SPACE_ID;
                    break;
            }
            try {
                mSoundPool.play(sound, volume, volume, 1, 0, 1);
            } catch (Exception ex) {

            }
        }
    }


}
