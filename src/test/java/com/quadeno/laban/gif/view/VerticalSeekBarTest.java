package com.quadeno.laban.gif.view;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class VerticalSeekBarTest {
    @Test
    public void progressRunsFromBottomToTopBetweenThePaddings() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        VerticalSeekBar bar = new VerticalSeekBar(activity);
        bar.setMax(100);
        // Turned a quarter left, the left padding is at the bottom and the right one at the top.
        bar.setPadding(10, 0, 10, 0);
        bar.layout(0, 0, 40, 210);
        assertEquals(0, bar.progressAt(200));
        assertEquals(0, bar.progressAt(209));
        assertEquals(50, bar.progressAt(105));
        assertEquals(100, bar.progressAt(10));
        assertEquals(100, bar.progressAt(0));
    }
}
