/*
 * Holds the table of key-press sound resources and plays previews of the selected set. Each row of
 * the table is one sound set, with four columns for standard, delete, return and space. init loads
 * every resource of every row into one SoundPool on a low-priority thread and maps each resource
 * id to its pool id. updateSound reads the chosen set's row index from the settings.
 * playCustomDemoSound picks that row's resource for a key type and falls back to
 * KeyPressSoundPlayer when the resource is not loaded yet or fails to play. init must run first,
 * because updateSound needs the context and preferences it stores.
 */
package com.quadeno.labankey;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.SoundPool;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

public final class KeyPressSoundManager {
    /**
     * Key types double as column indexes into every SoundIds row.
     */
    public final static int FX_KEYPRESS_STANDARD = 0;
    public final static int FX_KEYPRESS_DELETE = 1;
    public final static int FX_KEYPRESS_RETURN = 2;
    public final static int FX_KEYPRESS_SPACEBAR = 3;

    private static final float DEFAULT_VOLUME_VALUE = 0.99f;
    /**
     * Callers pass -1 to mean the system default, which is played at 0.99.
     */
    private static final float SYSTEM_DEFAULT_VOLUME_VALUE = -1f;
    private static KeyPressSoundManager sInstance;
    private SoundPool mSoundPool;
    private SparseIntArray mSoundPoolMap;
    private Context mContext;
    private SharedPreferences mPrefs;

    private int mSelectedIndex = 0;
    /**
     * The row is chosen by SettingsValues.getIndexOfSoundValue, so the row order must match the
     * order of the sound values in the settings.
     */
    public static final int[][] SoundIds = {
            // Default
            { R.raw.android_standard, R.raw.android_del, R.raw.android_return, R.raw.android_spacebar },
            { R.raw.android_standard, R.raw.android_del, R.raw.android_return, R.raw.android_spacebar },
            { R.raw.wp7_common, R.raw.wp7_del, R.raw.wp7_return,  R.raw.wp7_spacebar} ,
            { R.raw.iphone,R.raw.iphone,R.raw.iphone,R.raw.iphone },
            { R.raw.htc_standard, R.raw.htc_delete, R.raw.htc_return, R.raw.htc_spacebar },
            { R.raw.sam, R.raw.sam,R.raw.sam,R.raw.sam },
            { R.raw.sony, R.raw.sony, R.raw.sony, R.raw.sony },
            { R.raw.opp_standard, R.raw.opp_delete, R.raw.opp_return, R.raw.opp_spacebar },

            // Menu bay
            { R.raw.menu_standard, R.raw.menu_delete, R.raw.menu_return, R.raw.menu_spacebar },
            { R.raw.water_drop_standard, R.raw.water_drop_delete, R.raw.water_drop_return, R.raw.water_drop_spacebar },
            { R.raw.drop_standard, R.raw.drop_delete, R.raw.drop_return, R.raw.drop_standard },
            // Bubble
            { R.raw.bubble_standard, R.raw.bubble_delete, R.raw.bubble_return, R.raw.bubble_spacebar },
            { R.raw.wood, R.raw.wood, R.raw.wood, R.raw.wood },
            { R.raw.tock, R.raw.tock, R.raw.tock, R.raw.tock },
            { R.raw.laptop_standard, R.raw.laptop_delete, R.raw.laptop_return, R.raw.laptop_standard },
    };


    public static synchronized KeyPressSoundManager getInstance() {
        if (sInstance == null) {
            sInstance = new KeyPressSoundManager();
        }
        return sInstance;
    }

    public synchronized void init(Context context) {
        // Works on sInstance rather than this, so getInstance must have created the singleton
        // first; a second init after loading started does nothing.
        if (sInstance.mSoundPool == null || sInstance.mSoundPoolMap == null) {
            sInstance.initDemoSounds(context);
        }
    }

    public void updateSound(){
        String sound = SettingsValues.getCurrentSound(mContext, mPrefs);
        mSelectedIndex = SettingsValues.getIndexOfSoundValue(mContext, mContext.getResources(), sound);
    }

    private synchronized void initDemoSounds(Context context) {

        if (sInstance.mSoundPool != null && sInstance.mSoundPoolMap != null) return;

        mContext = context.getApplicationContext();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

        updateSound();

        // Allows up to 10 sounds at once, so quick key presses can overlap.
        mSoundPool = new SoundPool(10, AudioManager.STREAM_SYSTEM, 0);
        mSoundPoolMap = new SparseIntArray();
        Thread loadRawAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                for (int[] sounds : SoundIds){
                    for (int i = 0; i < sounds.length; i++) {
                        int soundId = mSoundPool.load(mContext, sounds[i], 1);
                        synchronized (mSoundPoolMap) {
                            // Keyed by resource id, so a resource that appears in several rows,
                            // such as android_standard in rows 0 and 1, is loaded each time and
                            // the map keeps the last pool id.
                            mSoundPoolMap.put(sounds[i], soundId);
                        }
                    }
                }
            }
        });
        loadRawAudioThread.setPriority(Thread.MIN_PRIORITY);
        loadRawAudioThread.start();
    }

    public void playCustomDemoSound(int keyCode, float volume) {
        if (volume == SYSTEM_DEFAULT_VOLUME_VALUE) {
            volume = DEFAULT_VOLUME_VALUE;
        }
        // A keyCode outside the row falls back to column 0; for example keyCode 7 plays the
        // standard sound.
        int sound = SoundIds[mSelectedIndex][0];

        if (keyCode >= 0 && keyCode < SoundIds[mSelectedIndex].length)
        {
            sound = SoundIds[mSelectedIndex][keyCode];
        }

        if (mSoundPool == null || mSoundPoolMap == null) {
            initDemoSounds(mContext);
        }

        int soundId;
        synchronized (mSoundPoolMap) {
            // SparseIntArray returns 0 for a missing key, so a resource still loading gives 0 and
            // takes the fallback branch below.
            soundId = mSoundPoolMap.get(sound);
        }
        if (soundId > 0) {
            try {
                int playState = mSoundPool.play(soundId, volume, volume, 1, 0, 1);

                // SoundPool.play returns 0 when no stream was started, and a positive stream id
                // otherwise.
                if (playState <= 0) {
                    // could not play demo sound, we play current sound keyType instead
                    KeyPressSoundPlayer.getInstance(mContext).playSound(keyCode, volume);
                }
            } catch (Exception ex) {

            }
        } else {
            // the same as above, we just play current sound keyType
            KeyPressSoundPlayer.getInstance(mContext).playSound(keyCode, volume);
        }
    }
}
