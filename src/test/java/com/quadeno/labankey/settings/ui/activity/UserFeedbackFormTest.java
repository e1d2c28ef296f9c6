/*
 * Checks the feedback form. The send button is enabled only while the content field has text,
 * whatever the name field holds. The licences button must start OpenSourceLicencesActivity, and
 * that activity must build from the intent. The terms button must view URL_TERM.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.OpenSourceLicencesActivity;
import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackFormTest {
    @Test
    public void theFormFillsAndTheLicencesAndTermsOpen() {
        final UserFeedbackActivity activity = Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
        final TextView send = activity.findViewById(R.id.btnSendFeedback);
        final TextView content = activity.findViewById(R.id.aboutFeedbackContent);
        // Send is off while the form is empty, and the next lines show that a name alone does not
        // turn it on.
        assertFalse(send.isEnabled());
        ((TextView) activity.findViewById(R.id.aboutUserName)).setText("Lan");
        assertFalse(send.isEnabled());
        content.setText("Phím cách hơi nhỏ");
        // Text in the content field is enough to enable send, and clearing it turns send off
        // again.
        assertTrue(send.isEnabled());
        content.setText("");
        assertFalse(send.isEnabled());

        activity.findViewById(R.id.btn_licences).performClick();
        final Intent licences = shadowOf(activity).getNextStartedActivity();
        assertEquals(OpenSourceLicencesActivity.class.getName(), licences.getComponent().getClassName());
        // The licences activity is built from the exact intent the form started, so a licences
        // screen that fails on it fails this test.
        Robolectric.buildActivity(OpenSourceLicencesActivity.class, licences).setup();

        activity.findViewById(R.id.btn_term).performClick();
        final Intent terms = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, terms.getAction());
        // The terms button sends an ACTION_VIEW intent whose data is the parsed URL_TERM.
        assertEquals(Uri.parse(UserFeedbackActivity.URL_TERM), terms.getData());
    }
}
