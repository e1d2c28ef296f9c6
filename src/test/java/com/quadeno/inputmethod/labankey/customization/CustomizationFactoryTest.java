/*
 * Builds key drawables in an activity and checks their insets, then checks a two-colour icon
 * wrapper that changes tint with the selected state. A flat key comes back as a single inset
 * drawable. A key with a shadow comes back as two layers whose insets differ by the shadow height
 * scaled to pixels.
 */
package com.quadeno.inputmethod.labankey.customization;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.graphics.drawable.LayerDrawable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CustomizationFactoryTest {
    @Test
    public void keyIsInsetByItsPaddingAndLiftedAboveItsShadow() {
        Activity activity = Robolectric.buildActivity(Activity.class).get();
        final float density = activity.getResources().getDisplayMetrics().density;
        // A last argument of 0 gives a flat key: a single InsetDrawable inset by the padding
        // argument, 6, on every side.
        Drawable flat = CustomizationFactory.createButtonDrawable(activity, 0xFFFFFFFF, 6, 4, 0, 0, 0);
        assertTrue(flat instanceof InsetDrawable);
        Rect padding = new Rect();
        flat.getPadding(padding);
        assertEquals(new Rect(6, 6, 6, 6), padding);

        LayerDrawable raised = (LayerDrawable) CustomizationFactory.createButtonDrawable(
                activity, 0xFFFFFFFF, 6, 4, 2, 0xFF000000, 3);
        // The last argument is in dp: at density 2 the 3 becomes 6 pixels, so the top insets below
        // are 12 and 6.
        final int shadow = Math.round(3 * density);
        raised.getDrawable(0).getPadding(padding);
        // Layer 0 is pushed down by the shadow height at its top; layer 1 below gets the same
        // height at its bottom, so the two are offset by that amount.
        assertEquals(new Rect(6, 6 + shadow, 6, 6), padding);
        raised.getDrawable(1).getPadding(padding);
        assertEquals(new Rect(6, 6, 6, 6 + shadow), padding);
    }

    @Test
    public void colorStateDrawableTintsByState() {
        Drawable icon = new ColorDrawable(0xFF000000);
        CustomizationFactory.ColorStateDrawable d =
                new CustomizationFactory.ColorStateDrawable(icon, 0x66FFFFFF, 0xFFFFFFFF);
        // With no state the icon is tinted SRC_IN with the first colour, so only its shape shows.
        assertEquals(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_IN), d.getDrawable(0).getColorFilter());
        d.setState(new int[]{android.R.attr.state_selected});
        assertEquals(new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN), d.getDrawable(0).getColorFilter());
        // An empty state array brings back the first colour, so the tint follows each state change
        // and is not a one-way switch.
        d.setState(new int[0]);
        assertEquals(new PorterDuffColorFilter(0x66FFFFFF, PorterDuff.Mode.SRC_IN), d.getDrawable(0).getColorFilter());
    }
}
