/*
 * Keeps one shared instance whose system services are filled in by init from the input method
 * service. Before init, both queries return false and speak sends nothing. speak wraps text in an
 * announcement event and hands it to the accessibility manager. onStartInputViewInternal uses
 * speak to ask for headphones when a password field opens and neither a wired headset nor
 * Bluetooth A2DP is on, with isPassword deciding what counts as a password field.
 */
package com.android.inputmethod.accessibility;

import android.content.Context;
import android.inputmethodservice.InputMethodService;
import android.media.AudioManager;
import android.os.SystemClock;
import android.text.InputType;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;
import android.view.inputmethod.EditorInfo;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * What the IME does for a user of touch exploration (e.g. TalkBack): whether it is on, and spoken
 * announcements.
 */
public final class AccessibilityUtils {
    /**
     * Created eagerly, so its fields stay null until init runs.
     */
    private static final AccessibilityUtils sInstance = new AccessibilityUtils();

    private Context mContext;
    private AccessibilityManager mAccessibilityManager;
    private AudioManager mAudioManager;

    /**
     * Each call replaces all three services, so the last input method passed is the one used.
     */
    public static void init(final InputMethodService inputMethod) {
        sInstance.mContext = inputMethod;
        sInstance.mAccessibilityManager = (AccessibilityManager) inputMethod.getSystemService(
                Context.ACCESSIBILITY_SERVICE);
        sInstance.mAudioManager = (AudioManager) inputMethod.getSystemService(
                Context.AUDIO_SERVICE);
    }

    public static AccessibilityUtils getInstance() {
        return sInstance;
    }

    private AccessibilityUtils() {
        // This class is not publicly instantiable.
    }

    /**
     * False before init, because the manager is still null then.
     */
    public boolean isTouchExplorationEnabled() {
        return mAccessibilityManager != null && mAccessibilityManager.isEnabled()
                && mAccessibilityManager.isTouchExplorationEnabled();
    }

    /**
     * Sends the text to the accessibility services to be spoken.
     */
    public void speak(final CharSequence text) {
        // Returns without building an event before init or while accessibility is off.
        if (mAccessibilityManager == null || !mAccessibilityManager.isEnabled()) {
            return;
        }
        final AccessibilityEvent event =
                AccessibilityEvent.obtain(AccessibilityEvent.TYPE_ANNOUNCEMENT);
        // init sets mContext together with the manager, so it is non-null once the guard above has
        // passed.
        event.setPackageName(mContext.getPackageName());
        event.setClassName(getClass().getName());
        event.setEventTime(SystemClock.uptimeMillis());
        event.setEnabled(true);
        event.getText().add(text);
        mAccessibilityManager.sendAccessibilityEvent(event);
    }

    /**
     * In a password field, keys are spoken only into headphones, so without them the user is told
     * to plug some in.
     */
    @SuppressWarnings("deprecation")
    public void onStartInputViewInternal(final View view, final EditorInfo editorInfo,
            final boolean restarting) {
        if (editorInfo == null || !isPassword(editorInfo.inputType)) {
            return;
        }
        // A missing audio manager counts as no headphones, so the prompt is still spoken.
        if (mAudioManager != null
                && (mAudioManager.isWiredHeadsetOn() || mAudioManager.isBluetoothA2dpOn())) {
            return;
        }
        speak(mContext.getText(R.string.spoken_use_headphones));
    }

    private static boolean isPassword(final int inputType) {
        // Only the class and variation bits are kept, so other flag bits don't prevent a match: a
        // text password field with extra flags still equals CLASS_TEXT | VARIATION_PASSWORD.
        final int variation = inputType & (InputType.TYPE_MASK_CLASS | InputType.TYPE_MASK_VARIATION);
        return variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD)
                || variation == (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD)
                || variation == (InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
    }
}
