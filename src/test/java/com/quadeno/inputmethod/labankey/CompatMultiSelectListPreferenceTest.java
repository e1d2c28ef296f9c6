/*
 * Checks that CompatMultiSelectListPreference builds its dialog from its current values and
 * records toggled choices. The test builds the AlertDialog through prepareDialogBuilder and idles
 * the main looper so the rows are laid out. It then clicks rows and reads isChange and
 * getNewValues.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

@RunWith(RobolectricTestRunner.class)
public class CompatMultiSelectListPreferenceTest {
    @Test
    public void dialogStartsFromTheCurrentValuesAndRecordsTheChoice() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The support AlertDialog needs an AppCompat theme, so the theme is set before the builder
        // is made.
        activity.setTheme(android.support.v7.appcompat.R.style.Theme_AppCompat_Light);
        CompatMultiSelectListPreference preference = new CompatMultiSelectListPreference(activity, null);
        preference.setEntries(new CharSequence[]{"Tiếng Việt", "English", "Français"});
        preference.setEntryValues(new CharSequence[]{"vi", "en", "fr"});
        // The default value vi means row 0 starts checked.
        preference.setDefaultValues(new HashSet<>(Collections.singletonList("vi")));

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        preference.prepareDialogBuilder(builder);
        AlertDialog dialog = builder.create();
        dialog.show();
        // The rows, and with them the initial checks, come with the first layout.
        shadowOf(Looper.getMainLooper()).idle();
        // Nothing has been clicked yet, so nothing has changed.
        assertFalse(preference.isChange());
        ListView list = dialog.getListView();
        // Checks fr at index 2, then unchecks vi at index 0, which leaves only fr.
        list.performItemClick(null, 2, 2);
        list.performItemClick(null, 0, 0);
        assertTrue(preference.isChange());
        assertEquals(new HashSet<>(Arrays.asList("fr")), preference.getNewValues());
    }
}
