/*
 * Tests that key clicks and vibration follow the sound and vibrate settings and the ringer mode.
 * setUp clears the vibrator that VibratorUtils keeps and stores a 25 ms vibration duration. It
 * then builds SettingsValues with sound and vibration on and wraps the application so that
 * AUDIO_SERVICE returns RecordingAudioManager. The tests flip the settings fields in place after
 * the manager exists, so they expect the manager to read them at each call.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.media.AudioManager;
import android.os.Vibrator;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioAndHapticFeedbackManagerTest {
    /**
     * Records the system key clicks asked for, with a ringer mode the test sets.
     */
    static class RecordingAudioManager extends AudioManager {
        /**
         * The effect types asked for, in call order. Volume is ignored.
         */
        final List<Integer> mEffects = new ArrayList<>();
        /**
         * Starts as a normal ringer, and a test switches it to silent.
         */
        int mRingerMode = RINGER_MODE_NORMAL;

        @Override
        public void playSoundEffect(int effectType, float volume) {
            mEffects.add(effectType);
        }

        @Override
        public int getRingerMode() {
            return mRingerMode;
        }
    }

    private final RecordingAudioManager mAudioManager = new RecordingAudioManager();
    private Context mContext;
    private SettingsValues mSettings;

    @Before
    public void setUp() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // VibratorUtils keeps the first vibrator it gets, which may be an earlier test's.
        final Field vibrator = VibratorUtils.class.getDeclaredField("mVibrator");
        vibrator.setAccessible(true);
        // Clearing the field on the shared instance lets it take this test's vibrator, whose
        // shadow is checked at the end.
        vibrator.set(VibratorUtils.getInstance(app), null);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putInt("pref_new_vibration_duration_settings", 25).commit();
        mSettings = new SettingsValues(null, app);
        mSettings.mSoundOn = true;
        mSettings.mVibrateOn = true;
        mContext = new ContextWrapper(app) {
            @Override
            public Object getSystemService(String name) {
                // Only the audio service is swapped. The vibrator still comes from the
                // application, which Robolectric shadows.
                return Context.AUDIO_SERVICE.equals(name) ? mAudioManager
                        : super.getSystemService(name);
            }
        };
    }

    @Test
    public void clicksNeedTheSoundSettingAndANormalRinger() {
        final AudioAndHapticFeedbackManager manager =
                new AudioAndHapticFeedbackManager(mContext, mSettings);
        // As the expected list shows, ' ' gives the spacebar effect and -4 the delete effect.
        manager.playKeyClick(' ');
        manager.playKeyClick(-4);
        mSettings.mSoundOn = false;
        // With sound off, no effect is recorded.
        manager.playKeyClick('a');
        mSettings.mSoundOn = true;
        mAudioManager.mRingerMode = AudioManager.RINGER_MODE_SILENT;
        // The ringer change is reported explicitly. The following click, made under a silent
        // ringer, must record nothing.
        manager.onRingerModeChanged();
        manager.playKeyClick('a');
        // Only the two clicks made with sound on and a normal ringer are recorded.
        assertEquals(Arrays.asList(AudioManager.FX_KEYPRESS_SPACEBAR,
                AudioManager.FX_KEYPRESS_DELETE), mAudioManager.mEffects);
    }

    @Test
    public void vibrationFollowsTheVibrationSetting() {
        final AudioAndHapticFeedbackManager manager =
                new AudioAndHapticFeedbackManager(mContext, mSettings);
        final Vibrator vibrator = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
        mSettings.mVibrateOn = false;
        manager.vibrateFeedback(null);
        assertFalse(shadowOf(vibrator).isVibrating());
        mSettings.mVibrateOn = true;
        // The combined call must also vibrate, using the duration stored in setUp.
        manager.hapticAndAudioFeedback('a', null);
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals(25, shadowOf(vibrator).getMilliseconds());
    }
}
