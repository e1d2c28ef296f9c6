/*
 * Plays a single cursor-move click, the first entry of row 6 of KeyPressSoundManager.SoundIds,
 * through a one-stream SoundPool. getInstance creates the singleton and starts loading that sound
 * on a background thread. playSoundWithRatio scales the given volume by 0.25 and plays whatever
 * pool id the load has stored.
 */
package com.quadeno.labankey;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

public class GspotSoundPlayer {

    private static final int GSPOT_SOUND_INDEX = 6;
    private static GspotSoundPlayer sInstance;
    private SoundPool mSoundPool;
    /**
     * Stays 0 until the load thread finishes, and SoundPool plays nothing for id 0, so early calls
     * are silent.
     */
    private int GSPOT_CURSOR_MOVE_SOUND_STANDARD_ID;
    private Context mContext;

    public static final float GSPOT_CURSOR_MOVE_SOUND_RATIO = 0.25f;

    private GspotSoundPlayer() {

    }

    public static synchronized GspotSoundPlayer getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new GspotSoundPlayer();
            sInstance.initSound(context);
        }
        return sInstance;
    }

    public void initSound(Context context) {
        mContext = context;
        mSoundPool = new SoundPool(1, AudioManager.STREAM_SYSTEM, 0);
        Thread loadRawAudioThread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    int standard_id = KeyPressSoundManager.SoundIds[GSPOT_SOUND_INDEX][0];
                    GSPOT_CURSOR_MOVE_SOUND_STANDARD_ID = mSoundPool.load(mContext, standard_id, 1);
                }
                catch (Exception e) {

                }
            }
        });
        loadRawAudioThread.setPriority(Thread.NORM_PRIORITY);
        loadRawAudioThread.start();
    }

    public void playSoundWithRatio(float ratio) {
        // -1 is treated as the default 0.99, so the played volume becomes 0.99 × 0.25 = 0.2475.
        if (ratio == -1) {
            ratio = 0.99f;
        }
        ratio *= GSPOT_CURSOR_MOVE_SOUND_RATIO;
        if (mSoundPool == null) {
            initSound(mContext);
        }
        try {
            mSoundPool.play(GSPOT_CURSOR_MOVE_SOUND_STANDARD_ID, ratio, ratio, 1, 0, 1);
        }
        catch (Exception ex) {

        }
    }

}
