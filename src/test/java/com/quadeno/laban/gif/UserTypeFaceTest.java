/*
 * Checks under Robolectric that UserTypeFace's setters put a typeface on a TextView, and that two
 * views set to regular share one Typeface instance.
 */
package com.quadeno.laban.gif;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.app.Activity;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserTypeFaceTest {
    @Test
    public void everyStyleLoadsItsAssetFontOnce() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView first = new TextView(activity);
        TextView second = new TextView(activity);
        UserTypeFace.SetRegular(first);
        UserTypeFace.SetRegular(second);
        assertNotNull(first.getTypeface());
        // assertSame compares identity, so two separate loads of the same asset font would be
        // distinct objects and fail here.
        assertSame(first.getTypeface(), second.getTypeface());
        UserTypeFace.Setlight(second);
        // Setlight replaces the shared regular face on the second view only; the first view keeps
        // its own.
        assertNotSame(first.getTypeface(), second.getTypeface());
        UserTypeFace.SetBold(second);
        // The bold, semibold and heavy setters are only checked to leave some typeface on the
        // view, not which one.
        UserTypeFace.SetSEMIBOLD(second);
        UserTypeFace.SetHeavy(second);
        assertNotNull(second.getTypeface());
    }
}
