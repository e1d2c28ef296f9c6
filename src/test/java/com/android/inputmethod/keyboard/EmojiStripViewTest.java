/*
 * A Robolectric test builds an EmojiStripView by hand, taps its 7 key and its first emoji key, and
 * checks that the listener gets the digit as a code and the emoji as text. Order matters: the
 * layout is inflated into the strip before onFinishInflate so the child views exist. The main
 * looper is idled only after both taps, because the keys post their commits instead of sending
 * them at once.
 */
package com.android.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Context;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class EmojiStripViewTest {
    @Test
    public void theNumberRowSendsDigitsAndTheEmojiRowText() {
        final Context context = RuntimeEnvironment.getApplication();
        new SettingsValues(null, context);
        final EmojiStripView strip = new EmojiStripView(context, null);
        LayoutInflater.from(context).inflate(R.layout.emoji_strip_page, strip, true);
        strip.onFinishInflate();
        strip.setVisibility(View.VISIBLE);
        strip.reloadEmoji();
        // Attached to a window, so the keys' posted commits run.
        Robolectric.buildActivity(Activity.class).setup().get().setContentView(strip);

        final List<Integer> codes = new ArrayList<>();
        final List<CharSequence> texts = new ArrayList<>();
        strip.setActionListener(new KeyboardActionListener.Adapter() {
            @Override
            public void onCodeInput(int primaryCode, int x, int y) {
                codes.add(primaryCode);
            }

            @Override
            public void onTextInput(CharSequence text) {
                texts.add(text);
            }
        });

        // The number key reports through onCodeInput and the emoji key through onTextInput, so
        // each list should get exactly one entry.
        tap(strip.findViewById(R.id.btn_num_7));
        tap(strip.findViewById(R.id.btn_emoji_1));
        // Runs the commits posted by the taps; without this, both lists would still be empty at
        // the asserts.
        ShadowLooper.idleMainLooper();
        assertEquals(1, codes.size());
        // The stored code is compared as an int, so '7' stands for char code 55.
        assertEquals('7', (int) codes.get(0));
        // The first of the default emoji (no preference saved).
        assertEquals("\uD83D\uDE02", texts.get(0).toString());
    }

    private static void tap(final View v) {
        final long now = SystemClock.uptimeMillis();
        // Down and up fall on the same point (5, 5) inside the view, 50 ms apart, which the view
        // treats as a single tap.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
    }
}
