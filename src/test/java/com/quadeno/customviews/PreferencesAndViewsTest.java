/*
 * Covers three custom views: the result a dialog preference reports when its dialog closes, the
 * cell layout of the fixed grid, and the countdown of the ad counter. RecordingPreference keeps
 * each onDialogClosed value. The grid is measured and laid out by hand with exact sizes. The
 * counter is given explicit times.
 */
package com.quadeno.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesAndViewsTest {
    private static class RecordingPreference extends CustomDialogPreference {
        /**
         * One entry per closed dialog, kept in closing order.
         */
        final List<Boolean> mResults = new ArrayList<>();

        RecordingPreference(Activity activity) {
            // A null attribute set, since the preference is built in code, not inflated.
            super(activity, null);
        }

        @Override
        protected void onDialogClosed(boolean positiveResult) {
            mResults.add(positiveResult);
        }
    }

    @Test
    public void dialogPreferenceReportsWhichWayItsDialogClosed() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecordingPreference preference = new RecordingPreference(activity);

        preference.onClick();
        // Each onClick shows a new dialog, and getLatestDialog returns the one just opened.
        CustomDialog dialog = (CustomDialog) ShadowDialog.getLatestDialog();
        dialog.findViewById(R.id.custom_dialog_positive).performClick();

        preference.onClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).cancel();

        // A cancel, which comes before this click, is expected to report false, the same as the
        // negative button.
        preference.onClick();
        ((CustomDialog) ShadowDialog.getLatestDialog()).findViewById(R.id.custom_dialog_negative).performClick();

        // Dismiss listeners run from the main looper.
        shadowOf(Looper.getMainLooper()).idle();
        // Three dialogs give three results, and only the positive click gives true.
        assertEquals(3, preference.mResults.size());
        assertTrue(preference.mResults.get(0));
        assertFalse(preference.mResults.get(1));
        assertFalse(preference.mResults.get(2));
    }

    @Test
    public void gridFillsRowsOfEqualCellsSkippingGoneChildren() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FixedGridView grid = new FixedGridView(activity, null);
        View[] children = new View[6];
        for (int i = 0; i < children.length; i++) {
            children[i] = new View(activity);
            grid.addView(children[i]);
        }
        // With child 1 gone, children 2 to 5 move up one cell: child 2 becomes the second visible
        // child, column 1.
        children[1].setVisibility(View.GONE);
        // 400 px over four columns gives 100 px cells, and 200 px of height gives two rows of 100.
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 200);
        // Five visible children in four columns make two rows of 100 x 100 cells.
        assertEquals(100, children[2].getLeft());
        // Child 5 is the fifth visible child, index 4. That is column 0 of row 1, so its left edge
        // is 0 and its top is 100.
        assertEquals(0, children[5].getLeft());
        assertEquals(100, children[5].getTop());
        assertEquals(100, children[5].getHeight());
    }

    @Test
    public void adCounterCountsDownFromItsStartTime() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AdCounterView counter = new AdCounterView(activity, null);
        // The counter is shown for 5000 ms from its start time.
        counter.setDisplayTimeMillis(5000);
        // With no start time set yet, the remaining time is 0.
        assertEquals(0, counter.getRemainingMillis(3000));
        counter.setStartTime(1000);
        // Start 1000 plus 5000 ends at 6000, so at time 3000 there are 3000 ms left.
        assertEquals(3000, counter.getRemainingMillis(3000));
        // At 7000 the end has passed, and the result stops at 0 rather than going to -1000.
        assertEquals(0, counter.getRemainingMillis(7000));
    }
}
