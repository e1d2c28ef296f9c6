package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.HapticFeedbackConstants;
import android.view.View;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.utils.KeyboardTheme;
import com.quadeno.labankey.GspotSoundPlayer;
import com.quadeno.labankey.KeyPressSoundManager;
import com.quadeno.labankey.KeyPressSoundPlayer;

/**
 * Key clicks and vibration. Sound plays only while the sound setting is on and the ringer is in
 * normal mode; vibration only while the vibration setting is on. The settings are read from the
 * SettingsValues given, at each key, so a soft reload of them takes effect at once; the ringer
 * mode is read again on onRingerModeChanged.
 */
public final class AudioAndHapticFeedbackManager {
    /**
     * Views that ask the IME for key feedback.
     */
    public interface Feedbackable {
        void hapticAndAudioFeedback(int primaryCode);

        void vibrateFeedback();
    }

    private final Context mContext;
    private final SettingsValues mSettingsValues;
    private final AudioManager mAudioManager;
    private final VibratorUtils mVibratorUtils;
    private final KeyPressSoundPlayer mSoundPlayer;
    private final String mDefaultSound;
    private boolean mRingerModeNormal;

    public AudioAndHapticFeedbackManager(final Context context,
            final SettingsValues settingsValues) {
        mContext = context;
        mSettingsValues = settingsValues;
        mAudioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        mVibratorUtils = VibratorUtils.getInstance(context);
        mSoundPlayer = KeyPressSoundPlayer.getInstance(context);
        mDefaultSound = context.getString(R.string.config_default_keyboard_sound_value);
        onRingerModeChanged();
    }

    public void hapticAndAudioFeedback(final int primaryCode,
            final View viewToPerformHapticFeedbackOn) {
        vibrateFeedback(viewToPerformHapticFeedbackOn);
        playKeyClick(primaryCode);
    }

    private boolean isSoundOn() {
        return mSettingsValues.mSoundOn && mRingerModeNormal;
    }

    /**
     * The default sound is the system's key click; any other is the chosen set's, played by
     * KeyPressSoundPlayer. Delete, enter and space have sounds of their own.
     */
    public void playKeyClick(final int primaryCode) {
        if (!isSoundOn()) {
            return;
        }
        final float volume = mSettingsValues.mFxVolume;
        final String sound = mSoundPlayer.getCurrentSound();
        if (TextUtils.isEmpty(sound) || TextUtils.equals(sound, mDefaultSound)) {
            final int effect;
            switch (primaryCode) {
                case -4:
                    effect = AudioManager.FX_KEYPRESS_DELETE;
                    break;
                case '\n':
                    effect = AudioManager.FX_KEYPRESS_RETURN;
                    break;
                case ' ':
                    effect = AudioManager.FX_KEYPRESS_SPACEBAR;
                    break;
                default:
                    effect = AudioManager.FX_KEYPRESS_STANDARD;
                    break;
            }
            // A volume of -1 plays at the system's own level.
            mAudioManager.playSoundEffect(effect, volume);
        } else {
            final int keyType;
            switch (primaryCode) {
                case -4:
                    keyType = KeyPressSoundManager.FX_KEYPRESS_DELETE;
                    break;
                case '\n':
                    keyType = KeyPressSoundManager.FX_KEYPRESS_RETURN;
                    break;
                case ' ':
                    keyType = KeyPressSoundManager.FX_KEYPRESS_SPACEBAR;
                    break;
                default:
                    keyType = KeyPressSoundManager.FX_KEYPRESS_STANDARD;
                    break;
            }
            mSoundPlayer.playSound(keyType, volume);
        }
    }

    public void playGspotCursorMoveSound() {
        if (!isSoundOn()) {
            return;
        }
        GspotSoundPlayer.getInstance(mContext).playSoundWithRatio(mSettingsValues.mFxVolume);
    }

    /**
     * A duration below 0 means the system's key vibration, done through the view; without a view
     * there is then nothing to vibrate.
     */
    public void vibrateFeedback(final View viewToPerformHapticFeedbackOn) {
        if (!mSettingsValues.mVibrateOn) {
            return;
        }
        final int duration = mSettingsValues.mKeypressVibrationDuration;
        if (duration < 0) {
            if (viewToPerformHapticFeedbackOn != null) {
                viewToPerformHapticFeedbackOn.performHapticFeedback(
                        HapticFeedbackConstants.KEYBOARD_TAP,
                        HapticFeedbackConstants.FLAG_IGNORE_GLOBAL_SETTING);
            }
            return;
        }
        mVibratorUtils.vibrate(duration);
    }

    public void onRingerModeChanged() {
        mRingerModeNormal = mAudioManager != null
                && mAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL;
    }

    /**
     * Loads the sound set of the theme, or the user's when the theme has none.
     */
    public void onThemeChanged(final Context context, final KeyboardTheme theme) {
        mSoundPlayer.initSound(context, SettingsValues.getSound(context, theme));
    }
}
