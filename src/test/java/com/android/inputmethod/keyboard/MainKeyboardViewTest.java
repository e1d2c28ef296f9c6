/*
 * Drives a real MainKeyboardView, showing a Vietnamese alphabet keyboard inside an activity, with
 * synthetic touch events, and checks what reaches a recording action listener. setUpWithTheme
 * builds the keyboard under a theme, attaches the view and lays it out. touch() then feeds
 * MotionEvents whose down time ties each gesture together. Timed behaviour such as long press and
 * key repeat is driven by idling the main looper for set durations. Popup panels are found through
 * the latest popup window Robolectric records, and drawing is checked by rendering the view into a
 * bitmap. PointerTracker keeps static state, so it is cleared at every setup.
 */
package com.android.inputmethod.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.text.InputType;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;

import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainKeyboardViewTest {
    private static final int WIDTH = 1000;
    private static final int HEIGHT = 600;

    /** Records the listener calls as "press s", "code s", "release s" ("code -4" for delete). */
    private static final class RecordingListener extends KeyboardActionListener.Adapter {
        /**
         * Events are recorded in arrival order, so the tests can compare whole sequences or pick
         * out the last entries.
         */
        final List<String> mEvents = new ArrayList<>();

        @Override
        public boolean isSupportGspotNavigation() {
            // Always answers true; the space-bar slide test expects the gesture panel to open with
            // this listener.
            return true;
        }

        @Override
        public void onPressKey(final int primaryCode) {
            mEvents.add("press " + name(primaryCode));
        }

        @Override
        public void onCodeInput(final int primaryCode, final int x, final int y) {
            mEvents.add("code " + name(primaryCode));
        }

        @Override
        public void onReleaseKey(final int primaryCode, final boolean withSliding) {
            mEvents.add("release " + name(primaryCode));
        }

        private static String name(final int code) {
            // Positive codes become their characters and others their decimal text. For example,
            // 's' gives "s", delete gives "-4", and space (32) gives " ", so a space input is
            // recorded as "code  " with two spaces.
            return code > 0 ? new String(Character.toChars(code)) : Integer.toString(code);
        }

        int count(final String event) {
            // Counts exact matches only, so "code a" does not match "code á".
            int count = 0;
            for (final String e : mEvents) {
                if (e.equals(event)) count++;
            }
            return count;
        }
    }

    private MainKeyboardView mView;
    private RecordingListener mListener;
    private long mDownTime;

    @Before
    public void setUp() {
        setUpWithTheme(R.style.KeyboardTheme_IOS8);
    }

    /**
     * The static trackers are cleared before a new view is made, so pointers from an earlier test
     * or theme do not carry over.
     */
    private void setUpWithTheme(final int themeId) {
        PointerTracker.clearTrackers();
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final Context context = new ContextThemeWrapper(activity, themeId);
        final EditorInfo editorInfo = new EditorInfo();
        editorInfo.inputType = InputType.TYPE_CLASS_TEXT;
        final KeyboardLayoutSet.Params params = new KeyboardLayoutSet.Params();
        params.mLocale = new Locale("vi");
        params.mMode = KeyboardLayoutSet.Builder.getKeyboardMode(editorInfo);
        params.mEditorInfo = editorInfo;
        params.mKeyboardWidth = WIDTH;
        params.mKeyboardHeight = HEIGHT;
        // The cache is cleared so the keyboard is built afresh with this themed context rather
        // than reused from another theme.
        KeyboardLayoutSet.clearKeyboardCache();
        final Keyboard keyboard = new KeyboardLayoutSet(context, params)
                .getKeyboard(KeyboardId.ELEMENT_ALPHABET);

        mView = new MainKeyboardView(context, null);
        mListener = new RecordingListener();
        // The listener is set before the keyboard, so it is in place from the first touch.
        mView.setKeyboardActionListener(mListener);
        mView.setKeyboard(keyboard);
        final FrameLayout root = new FrameLayout(activity);
        root.addView(mView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        activity.setContentView(root);
        // The view is measured at most 1000 by 600 and then laid out at the origin, so its
        // coordinates start at 0,0 for touch() and pixel().
        mView.measure(View.MeasureSpec.makeMeasureSpec(WIDTH, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(HEIGHT, View.MeasureSpec.AT_MOST));
        mView.layout(0, 0, mView.getMeasuredWidth(), mView.getMeasuredHeight());
        // Runs work that the setup posted to the main looper before any test touches the view.
        ShadowLooper.idleMainLooper();
    }

    private void touch(final int action, final int x, final int y) {
        final long now = SystemClock.uptimeMillis();
        if (action == MotionEvent.ACTION_DOWN) {
            // The down time is stored only on ACTION_DOWN, so later MOVE and UP events of the same
            // gesture share it.
            mDownTime = now;
        }
        final MotionEvent event = MotionEvent.obtain(mDownTime, now, action, x, y, 0);
        mView.onTouchEvent(event);
        event.recycle();
    }

    private int centerX(final Key key) {
        // Key coordinates are relative to the keyboard, so the view's padding is added to reach
        // view coordinates.
        return key.mX + key.mWidth / 2 + mView.getPaddingLeft();
    }

    private int centerY(final Key key) {
        return key.mY + key.mHeight / 2 + mView.getPaddingTop();
    }

    @Test
    public void aTapOnAKeyCentrePressesInputsAndReleasesItsCode() {
        final Key key = mView.getKeyboard().getKey('s');
        touch(MotionEvent.ACTION_DOWN, centerX(key), centerY(key));
        touch(MotionEvent.ACTION_UP, centerX(key), centerY(key));

        assertEquals("[press s, code s, release s]", mListener.mEvents.toString());
    }

    @Test
    public void aSlideToAnotherKeyInputsTheKeyItLiftsOn() {
        final Key from = mView.getKeyboard().getKey('s');
        final Key to = mView.getKeyboard().getKey('f');
        touch(MotionEvent.ACTION_DOWN, centerX(from), centerY(from));
        touch(MotionEvent.ACTION_MOVE, centerX(to), centerY(to));
        touch(MotionEvent.ACTION_UP, centerX(to), centerY(to));

        // Sliding off 's' releases it without input, and only the key the finger lifts on sends
        // its code.
        assertEquals("[press s, release s, press f, code f, release f]",
                mListener.mEvents.toString());
    }

    @Test
    public void aLongPressOpensTheMoreKeysAndASlidePicksOne() {
        final Key key = mView.getKeyboard().getKey('a');
        touch(MotionEvent.ACTION_DOWN, centerX(key), centerY(key));
        // Idling 500 ms while the finger stays down lets the long-press timer fire and open the
        // panel.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(mView.isShowingMoreKeysPanel());

        // The panel's key á (the more keys of 'a' are ă â á ...), in this view's coordinates.
        final MoreKeysKeyboardView panel = (MoreKeysKeyboardView) Shadows.shadowOf(RuntimeEnvironment.getApplication())
                .getLatestPopupWindow().getContentView().findViewById(R.id.more_keys_keyboard_view);
        final Key moreKey = panel.getKeyboard().getKey('\u00E1');
        assertNotNull(moreKey);
        // translateX(0) and translateY(0) give the panel's offset from this view's origin.
        // Subtracting them turns the panel key's centre into a point that touch() can send to the
        // main view.
        final int x = moreKey.mX + moreKey.mWidth / 2 - panel.translateX(0);
        final int y = moreKey.mY + moreKey.mHeight / 2 - panel.translateY(0);
        touch(MotionEvent.ACTION_MOVE, x, y);
        touch(MotionEvent.ACTION_UP, x, y);

        // The second-to-last event is the input of á; no 'a' is ever input.
        assertEquals("code \u00E1", mListener.mEvents.get(mListener.mEvents.size() - 2));
        assertEquals(0, mListener.count("code a"));
        assertFalse(mView.isShowingMoreKeysPanel());
    }

    @Test
    public void holdingDeleteRepeatsUntilReleased() {
        final Key delete = mView.getKeyboard().getKey(Keyboard.CODE_DELETE);
        touch(MotionEvent.ACTION_DOWN, centerX(delete), centerY(delete));
        // Once at once, then after the start timeout (400 ms) every 50 ms.
        ShadowLooper.idleMainLooper(400 + 50 * 3, TimeUnit.MILLISECONDS);
        touch(MotionEvent.ACTION_UP, centerX(delete), centerY(delete));
        // Idling again after release lets any pending repeat run, to check that none is still
        // queued after the release.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);

        assertTrue(mListener.count("code -4") >= 4);
        assertEquals(1, mListener.count("press -4"));
        assertEquals(1, mListener.count("release -4"));
        assertEquals("release -4", mListener.mEvents.get(mListener.mEvents.size() - 1));
    }

    @Test
    public void aKeyHeldWhenAllEventsAreCancelledIsNotInputOnLift() {
        final Key key = mView.getKeyboard().getKey('s');
        touch(MotionEvent.ACTION_DOWN, centerX(key), centerY(key));
        // Cancelling while the finger is down means the later lift sends no code.
        mView.cancelAllOngoingEvents();
        touch(MotionEvent.ACTION_UP, centerX(key), centerY(key));

        assertEquals(0, mListener.count("code s"));
    }

    @Test
    public void aSlideOnTheSpaceBarOpensTheGspotPanelInsteadOfTypingASpace() {
        final Key space = mView.getKeyboard().getKey(Keyboard.CODE_SPACE);
        final int y = centerY(space);
        touch(MotionEvent.ACTION_DOWN, centerX(space), y);
        // Less than half a key: still the space bar.
        touch(MotionEvent.ACTION_MOVE, centerX(space) + 5, y);
        assertFalse(mView.isShowingGspotKeysPanel());
        // A third of the space bar's width is past the slide threshold and opens the gesture
        // panel.
        touch(MotionEvent.ACTION_MOVE, centerX(space) + space.mWidth / 3, y);
        assertTrue(mView.isShowingGspotKeysPanel());
        assertTrue(PointerTracker.isGspotEnabledByUser());
        touch(MotionEvent.ACTION_UP, centerX(space) + space.mWidth / 3, y);

        assertFalse(mView.isShowingGspotKeysPanel());
        assertFalse(PointerTracker.isGspotEnabledByUser());
        // Matches the "code  " form with two spaces, so no space was input during the slide.
        assertEquals(0, mListener.count("code  "));
    }

    /** The colour drawn at a point of the view. */
    private int pixel(final int x, final int y) {
        // A new bitmap is drawn on each call, so the pressed state at the time of the call shows
        // in the pixel.
        final Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(),
                Bitmap.Config.ARGB_8888);
        mView.draw(new Canvas(bitmap));
        return bitmap.getPixel(x, y);
    }

    @Test
    public void aThemeDrawsItsKeyboardAndKeyBackgroundsAndAPressedKeyDiffers() {
        final Key key = mView.getKeyboard().getKey('s');
        // A corner of the key, away from its letter.
        final int x = key.mX + 3 + mView.getPaddingLeft();
        final int y = key.mY + 3 + mView.getPaddingTop();
        assertEquals(0xFFFFFFFF, pixel(x, y));
        touch(MotionEvent.ACTION_DOWN, centerX(key), centerY(key));
        // While the key is held down the same pixel takes the pressed colour.
        assertEquals(0xFFBDBDBD, pixel(x, y));
        touch(MotionEvent.ACTION_UP, centerX(key), centerY(key));

        // Rebuilds the view, keyboard and listener under a second theme; the earlier view is no
        // longer used.
        setUpWithTheme(R.style.KeyboardTheme_Winphone);
        final Key darkKey = mView.getKeyboard().getKey('s');
        assertEquals(0xFF3C4043, pixel(darkKey.mX + 3, darkKey.mY + 3));
        // The keyboard's own background shows between the rows.
        assertEquals(0xFF000000, pixel(darkKey.mX + 3, darkKey.mY + darkKey.mHeight + 1));
    }

    @Test
    public void theNavigationPanelSendsArrowCodesAndStaysOpen() {
        mView.openNavigationPanel();
        assertTrue(mView.isShowingNavigationPanel());
        final MoreKeysKeyboardView panel = (MoreKeysKeyboardView) Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.navigation_keys_keyboard_view);
        final Key up = panel.getKeyboard().getKey(-16);
        final long now = SystemClock.uptimeMillis();
        // The events go straight to the panel in its own coordinates, not through the main view.
        final MotionEvent down = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN,
                up.mX + up.mWidth / 2, up.mY + up.mHeight / 2, 0);
        panel.onTouchEvent(down);
        final MotionEvent release = MotionEvent.obtain(now, now + 10, MotionEvent.ACTION_UP,
                up.mX + up.mWidth / 2, up.mY + up.mHeight / 2, 0);
        panel.onTouchEvent(release);

        assertEquals(1, mListener.count("code -16"));
        // Unlike the more-keys panel, the navigation panel stays open after a key input until
        // closing() is called.
        assertTrue(mView.isShowingNavigationPanel());
        mView.closing();
        assertFalse(mView.isShowingNavigationPanel());
    }
}
