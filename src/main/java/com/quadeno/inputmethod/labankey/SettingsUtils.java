/*
 * Reads two boolean settings from SharedPreferences, each falling back to a boolean resource when
 * no value has been stored for its key.
 */
package com.quadeno.inputmethod.labankey;

import android.content.SharedPreferences;
import android.content.res.Resources;

import com.quadeno.inputmethod.labankey.base.R;

/**
 * Settings read with their defaults from the resources.
 */
public final class SettingsUtils {
    /**
     * Saved values are looked up by this key string, not by the constant's name, so changing the
     * string stops reading values already stored.
     */
    public static final String PREF_PHRASE_GESTURE = "pref_gesture_space_aware";
    public static final String PREF_BLOCK_POTENTIALLY_OFFENSIVE = "pref_key_block_potentially_offensive";

    private SettingsUtils() {
    }

    public static boolean readPhraseGestureEnabled(SharedPreferences prefs, Resources res) {
        return prefs.getBoolean(PREF_PHRASE_GESTURE, res.getBoolean(R.bool.config_default_phrase_gesture_enabled));
    }

    public static boolean readBlockPotentiallyOffensive(SharedPreferences prefs, Resources res) {
        return prefs.getBoolean(PREF_BLOCK_POTENTIALLY_OFFENSIVE, res.getBoolean(R.bool.config_block_potentially_offensive));
    }
}
