/*
 * Exercises CustomDialog's two buttons and which of its parts are shown. The first test records
 * the which value that each button passes to one shared listener, and it switches auto-dismiss
 * between clicks. The second test sets a title, a message and custom content but no buttons, then
 * reads each part's visibility.
 */
package com.quadeno.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;

import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CustomDialogTest {
    @Test
    public void buttonsCallTheirListenersAndDismissUnlessTurnedOff() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final List<Integer> clicks = new ArrayList<>();
        // One listener serves both buttons. The order and the which values in clicks tell which
        // button fired and when.
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                clicks.add(which);
            }
        };
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setPositiveButton("Go", listener);
        // The negative label comes from a string resource and the positive one from plain text, so
        // both setter forms are covered.
        dialog.setNegativeButton(R.string.no, listener);
        dialog.setAutoDismissAfterButtonClick(false);
        dialog.show();
        dialog.findViewById(R.id.custom_dialog_negative).performClick();
        // With auto-dismiss off, the negative click calls the listener but leaves the dialog open.
        assertTrue(dialog.isShowing());
        // The setting is changed while the dialog is showing and must apply to the very next
        // click.
        dialog.setAutoDismissAfterButtonClick(true);
        dialog.findViewById(R.id.custom_dialog_positive).performClick();
        assertFalse(dialog.isShowing());
        assertEquals(DialogInterface.BUTTON_NEGATIVE, (int) clicks.get(0));
        assertEquals(DialogInterface.BUTTON_POSITIVE, (int) clicks.get(1));
    }

    @Test
    public void customContentReplacesTheMessageAndUnsetPartsStayHidden() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        CustomDialog dialog = new CustomDialog(activity);
        dialog.setTitle(R.string.yes);
        dialog.setMessage("text");
        // The content is set after the message and must hide it, so the most recent setter
        // decides.
        dialog.setCustomContentView(new View(activity));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_dialog_title).getVisibility());
        assertEquals(View.GONE, dialog.findViewById(R.id.custom_dialog_message).getVisibility());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.custom_dialog_content).getVisibility());
        // No button was set, so the button bar stays GONE. The dialog is never shown, which means
        // these visibilities come from the setters alone.
        assertEquals(View.GONE, dialog.findViewById(R.id.custom_dialog_buttons).getVisibility());
    }
}
