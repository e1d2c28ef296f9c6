/*
 * Launches UpdateDialogActivity under Robolectric with a package name and a message in its intent.
 * It checks that the dialog it shows carries that message and that tapping the dialog's negative
 * button finishes the activity.
 */
package com.quadeno.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.quadeno.customviews.CustomDialog;
import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class UpdateDialogActivityTest {
    @Test
    public void asksToUpdateAndClosesWithItsDialog() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UpdateDialogActivity.class)
                .putExtra("packageName", "com.example.keyboard")
                .putExtra("message", "Version 2 is out");
        // setup() takes the activity through create, start and resume, so its dialog is already
        // showing when the next line fetches the latest dialog.
        UpdateDialogActivity activity = Robolectric.buildActivity(UpdateDialogActivity.class, intent).setup().get();
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        assertEquals("Version 2 is out",
                ((TextView) dialog.findViewById(R.id.custom_dialog_message)).getText().toString());
        dialog.findViewById(R.id.custom_dialog_negative).performClick();
        // The click's effect is queued on the main looper, and idling runs it before isFinishing
        // is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.isFinishing());
    }
}
