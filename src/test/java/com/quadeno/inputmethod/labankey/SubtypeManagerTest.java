/*
 * Tests switching between input languages through InputMethodManagerCompatWrapper, which is backed
 * by the SubtypeManager singleton. Each test clears the singleton by reflection, optionally writes
 * the enabled_subtypes preference, initializes the wrapper and records in mChanges every locale a
 * change listener reports, so the assertions can compare the order of switches. Persistence is
 * checked by clearing the singleton again and asking a fresh instance for its current subtype.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.preference.PreferenceManager;

import com.android.inputmethod.compat.InputMethodManagerCompatWrapper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SubtypeManagerTest {
    private Context mContext;
    /**
     * Locales reported by the listener, in order; JUnit makes a new test instance, and so a new
     * list, for each test.
     */
    private final List<String> mChanges = new ArrayList<>();

    @Before
    public void setUp() {
        // The manager is a process-wide singleton; each test starts from its own preferences.
        resetSingleton();
        mContext = RuntimeEnvironment.getApplication();
    }

    private InputMethodManagerCompatWrapper wrapperWithEnabled(final String... locales) {
        // With no locales given, the preference is left unwritten and the defaults apply.
        if (locales.length > 0) {
            PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                    .putStringSet("enabled_subtypes", new HashSet<>(Arrays.asList(locales)))
                    .commit();
        }
        InputMethodManagerCompatWrapper.init(mContext);
        final InputMethodManagerCompatWrapper imm = InputMethodManagerCompatWrapper.getInstance();
        imm.setSubtypeChangedListener(new SubtypeManager.SubtypeChangedListener() {
            @Override
            public void onSubtypeChanged(InputMethodSubtype subtype) {
                mChanges.add(subtype.getLocale());
            }
        });
        return imm;
    }

    @Test
    public void nextAndPreviousGoRoundTheEnabledSubtypesInListOrder() {
        final InputMethodManagerCompatWrapper imm = wrapperWithEnabled();
        // With the defaults the current subtype is vi; next, next, previous then reports en_US,
        // vi, en_US, so switching wraps from en_US back to vi.
        assertEquals("vi", imm.getCurrentInputMethodSubtype().getLocale());
        imm.switchToNextSubtype();
        imm.switchToNextSubtype();
        imm.switchToPreviousSubtype();
        assertEquals(Arrays.asList("en_US", "vi", "en_US"), mChanges);
    }

    @Test
    public void currentSubtypeIsKeptAcrossRestarts() {
        wrapperWithEnabled().switchToNextSubtype();
        // The instance built after the reset must come back on en_US instead of starting on vi
        // again.
        resetSingleton();
        assertEquals("en_US",
                SubtypeManager.getInstance(mContext).getCurrentInputMethodSubtype().getLocale());
    }

    @Test
    public void disablingTheCurrentSubtypeFallsBackToAnEnabledOne() {
        final InputMethodManagerCompatWrapper imm = wrapperWithEnabled("vi", "en_US");
        imm.switchToNextSubtype();
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putStringSet("enabled_subtypes", new HashSet<>(Arrays.asList("vi")))
                .commit();
        // Updating after en_US is disabled moves the current subtype to vi and reports that
        // change.
        SubtypeManager.getInstance(mContext).updateEnabledSubtypes(mContext);
        assertEquals(Arrays.asList("en_US", "vi"), mChanges);
        // With one language left, switching stays on it.
        imm.switchToNextSubtype();
        assertEquals("vi", imm.getCurrentInputMethodSubtype().getLocale());
        // No change is reported when switching stays on the same subtype.
        assertEquals(2, mChanges.size());
    }

    private static void resetSingleton() {
        try {
            // Nulling the static sInstance field drops the cached singleton, so the next
            // getInstance builds a new one.
            final Field instance = SubtypeManager.class.getDeclaredField("sInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test instead of leaving the old instance in place.
            throw new AssertionError(e);
        }
    }
}
