/*
 * Drives StickerLatinIME at a 360 by 640 dp xhdpi screen, mostly through KeyboardByTouch, which
 * touches the real input-method window, and once through KeyboardOnEditor, which sends key codes
 * directly. Each test sets any preferences or settings screens first and then builds a fresh
 * keyboard. The dictionary tests connect Wi-Fi, start LocalServer and download the main dictionary
 * before typing, stopping the server in finally. Tests that hold a finger down advance the main
 * looper in small steps and call settle, so timed work such as long presses and cursor movement
 * gets to run.
 */
package com.quadeno.laban.gif.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.media.SoundPool;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.RecyclerView;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.Keyboard;
import com.android.inputmethod.keyboard.KeyboardId;
import com.android.inputmethod.keyboard.MoreKeysKeyboardView;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.MainActivity;
import com.quadeno.labankey.KeyPressSoundPlayer;
import com.quadeno.labankey.settings.ui.activity.FeedbackSettingsActivityTest;
import com.quadeno.labankey.settings.ui.activity.KeyboardLayoutSettingsActivity;
import com.quadeno.labankey.settings.ui.activity.LanguageAndInputSettingsActivity;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.Collections;
import java.util.concurrent.TimeUnit;

/**
 * The keyboard as the system runs it: the app's input method bound to an editor, typing Telex.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StickerLatinIMETest {
    @Test
    public void telexKeysTypeVietnameseIntoTheEditor() {
        // Passing true creates and shows the input view; Telex turns "ee" plus "s" into ế and "ee"
        // plus "j" into ệ, giving "tiếng việt ".
        final KeyboardOnEditor keyboard = new KeyboardOnEditor(true);
        keyboard.type("tieengs vieetj ");
        assertEquals("tiếng việt ", keyboard.text());
    }

    @Test
    public void aSuggestionForAPrefixShowsAndATapCommitsIt() throws Exception {
        // Wi-Fi and disk room are set before the keyboard is built, and the server is up before
        // the download runs.
        KeyboardByTouch.connectWifi();
        final LocalServer server = LocalServer.start();
        try {
            final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
            // downloadDictionary returns the path whether or not the download finished, so isFile
            // is what proves the dictionary arrived.
            assertTrue(KeyboardByTouch.downloadDictionary().isFile());
            keyboard.type("vie");
            // The current suggestions are the failure message, so a failing run shows what the
            // strip held.
            assertTrue(keyboard.suggestions().toString(), keyboard.suggestions().contains("việt"));

            keyboard.tapSuggestion("việt");
            // Tapping a suggestion commits the word followed by a space.
            assertEquals("việt ", keyboard.text());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aCorrectingEditorShowsTheCorrectionAndSpaceCommitsIt() throws Exception {
        KeyboardByTouch.connectWifi();
        final LocalServer server = LocalServer.start();
        try {
            final KeyboardByTouch keyboard = new KeyboardByTouch(
                    InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
            assertTrue(KeyboardByTouch.downloadDictionary().isFile());
            keyboard.type("vie");
            assertTrue(keyboard.suggestions().toString(), keyboard.suggestions().contains("về"));

            keyboard.tapKey(Keyboard.CODE_SPACE);
            assertEquals("về ", keyboard.text());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theStickerPanelCoversTheKeys() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        // The face of the key p, left of its letter.
        final Key p = keyboard.keyboard().getKey('p');
        // The sample point lies a third of the key's width left of its centre; for a key 90 px
        // wide that is 30 px left.
        final int x = keyboard.centre(p)[0] - p.mWidth / 3;
        final int y = keyboard.centre(p)[1];
        final int key = KeyboardByTouch.draw(keyboard.window()).getPixel(x, y);
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_emoji)));

        // After the emoji button is tapped, that pixel must differ, meaning something is drawn
        // over the key.
        assertNotEquals(key, KeyboardByTouch.draw(keyboard.window()).getPixel(x, y));
    }

    @Test
    public void theStripsSearchButtonOpensStickerSearch() {
        // The sticker setup mark and an editor that accepts image/png are both in place before the
        // keyboard is built.
        MainActivity.markStickerSetup(RuntimeEnvironment.getApplication());
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT, "image/png");
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_search)));

        assertTrue(keyboard.window().findViewById(R.id.edit_query).isShown());
    }

    @Test
    public void aSlideOnTheMoreKeysPanelTypesTheAccentedLetter() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        final int[] a = keyboard.centre(keyboard.keyboard().getKey('a'));
        keyboard.touch(MotionEvent.ACTION_DOWN, a[0], a[1]);
        // Holding the finger down for 500 ms of looper time lets the long press open the more-keys
        // popup.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        final MoreKeysKeyboardView panel = (MoreKeysKeyboardView) Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_keys_keyboard_view);
        final Key moreKey = panel.getKeyboard().getKey('\u00E1');
        final int[] view = new int[2];
        keyboard.keyboardView().getLocationInWindow(view);
        // The more-keys key's centre is placed in main-window coordinates: the keyboard view's
        // location plus the key's centre, minus the panel's translateX(0) and translateY(0).
        final int x = view[0] + moreKey.mX + moreKey.mWidth / 2 - panel.translateX(0);
        final int y = view[1] + moreKey.mY + moreKey.mHeight / 2 - panel.translateY(0);
        // The move and lift continue the touch that went down on "a", so no new down is sent to
        // choose á.
        keyboard.touch(MotionEvent.ACTION_MOVE, x, y);
        keyboard.touch(MotionEvent.ACTION_UP, x, y);
        KeyboardByTouch.settle();

        assertEquals("\u00E1", keyboard.text());
    }

    @Test
    public void theToolboxOpensFromTheStripAndItsNumberRowReachesTheKeyboard() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        // The number row is hidden at the start, so the later isShown check proves the toolbox
        // turned it on.
        assertFalse(keyboard.window().findViewById(R.id.emoji_strip_view).isShown());
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_toolbar_toggle_numbers)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_row_enable)));
        // Back to the toolbox, then to the keyboard: the change applies as the panel closes.
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_back)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));

        final View numberRow = keyboard.window().findViewById(R.id.emoji_strip_view);
        assertTrue(numberRow.isShown());
        final int[] row = new int[2];
        numberRow.getLocationInWindow(row);
        final Key q = keyboard.keyboard().getKey('q');
        // The top of the q key must be at or below the row's bottom edge, so the row sits above
        // the keys and does not overlap them.
        assertTrue(keyboard.centre(q)[1] - q.mHeight / 2 >= row[1] + numberRow.getHeight());
        keyboard.tap(keyboard.centre(numberRow.findViewById(R.id.btn_num_1)));
        // A digit from the row, then q on the keyboard, gives "1q".
        keyboard.tapKey('q');
        assertEquals("1q", keyboard.text());
    }

    @Test
    public void theLanguageKeySwitchesFromTelexToEnglish() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        // The space commits the Telex word "tiếng"; after the language switch the same keys stay
        // as typed.
        keyboard.type("tieengs ");
        keyboard.tapKey(Keyboard.CODE_LANGUAGE_SWITCH);
        keyboard.type("tieengs");

        assertEquals("tiếng tieengs", keyboard.text());
    }

    @Test
    public void theLanguageKeyShowsOnlyWithMoreThanOneLanguage() {
        // Only "vi" is enabled, written with commit before the keyboard is built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putStringSet("enabled_subtypes", Collections.singleton("vi")).commit();
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);

        // getKey gives null for a code that is not on the layout.
        assertNull(keyboard.keyboard().getKey(Keyboard.CODE_LANGUAGE_SWITCH));
    }

    @Test
    public void theToolboxSizeRowResizesTheKeyboard() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        // The height is measured before resizing; the largest size must make the view taller.
        final int height = keyboard.keyboardView().getHeight();
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_toolbar_resize)));
        // The largest size (XL).
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_adjust_size_5)));

        assertTrue(keyboard.keyboardView().getHeight() > height);
    }

    @Test
    public void theToolboxThemeRowAppliesATheme() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        final String before = SettingsValues.getThemeId(keyboard.mIme,
                PreferenceManager.getDefaultSharedPreferences(keyboard.mIme)).themeName;
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_toolbar_themes)));
        // Polls up to 50 settle rounds, about 6 s of looper time, until a theme preview is on
        // screen.
        for (int i = 0; i < 50 && keyboard.window().findViewById(R.id.img_toolbar_theme_preview) == null; i++) {
            KeyboardByTouch.settle();
        }
        // The theme list is reached by climbing three parents from a preview image, so it depends
        // on how the item layout is nested.
        final RecyclerView themes = (RecyclerView) keyboard.window()
                .findViewById(R.id.img_toolbar_theme_preview).getParent().getParent().getParent();
        // The first theme is the one in use; the third is another.
        keyboard.tap(keyboard.centre(themes.getChildAt(2).findViewById(R.id.layout_preview_holder)));

        // The theme name is read from the preferences before and after the tap, and the keyboard
        // must still be shown once the theme is applied.
        assertNotEquals(before, SettingsValues.getThemeId(keyboard.mIme,
                PreferenceManager.getDefaultSharedPreferences(keyboard.mIme)).themeName);
        assertTrue(keyboard.keyboardView().isShown());
    }

    @Test
    public void theSubKeyRowPanelsSettingButtonOpensItsSettings() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_open_toolbox)));
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_toolbar_toggle_numbers)));
        // The number-row panel's settings button must start KeyboardLayoutSettingsActivity, read
        // back from the application shadow's started activities.
        keyboard.tap(keyboard.centre(keyboard.window().findViewById(R.id.btn_emoji_setting)));

        assertEquals(KeyboardLayoutSettingsActivity.class.getName(), Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void eachEditorTypeGetsItsLayout() {
        // The three arrays are parallel: index i pairs an input type with its expected keyboard
        // mode and with a text typed on that layout.
        final int[] types = {InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                InputType.TYPE_CLASS_NUMBER, InputType.TYPE_CLASS_PHONE};
        final int[] modes = {KeyboardId.MODE_EMAIL, KeyboardId.MODE_URL, KeyboardId.MODE_NUMBER,
                KeyboardId.MODE_PHONE};
        final String[] texts = {"an@vn.vn", "vn.vn/a", "1203", "0912"};
        for (int i = 0; i < types.length; i++) {
            // A fresh keyboard and editor for each type, so each text is checked on its own.
            final KeyboardByTouch keyboard = new KeyboardByTouch(types[i]);
            assertEquals(modes[i], keyboard.keyboard().mId.mMode);
            // type() uses shift or the symbols key for any character that is missing from the
            // current layout.
            keyboard.type(texts[i]);
            assertEquals(texts[i], keyboard.text());
        }
    }

    @Test
    public void aDrawnStrokeGivesTheToneMarkOnceItsSettingsRowIsTicked() {
        // The settings screen is run and its rows are clicked before the keyboard is built, so the
        // keyboard starts with the gesture row already ticked.
        final LanguageAndInputSettingsActivity settings =
                Robolectric.buildActivity(LanguageAndInputSettingsActivity.class).setup().get();
        final PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(LanguageAndInputSettingsActivity.LanguageAndInputSettingsFragment.TAG);
        FeedbackSettingsActivityTest.row(screen, "pref_advanced_settings").performClick();
        FeedbackSettingsActivityTest.row(screen, "vi_mark_gesture").performClick();
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.type("ma");
        // The acute accent (sắc): a stroke up and to the right.
        final int[] from = keyboard.centre(keyboard.keyboard().getKey('z'));
        final int[] to = keyboard.centre(keyboard.keyboard().getKey('t'));
        keyboard.touch(MotionEvent.ACTION_DOWN, from[0], from[1]);
        // Twelve moves, 15 ms of looper time apart, walk from z to t in equal steps; at step 6 the
        // point is halfway.
        for (int i = 1; i <= 12; i++) {
            ShadowLooper.idleMainLooper(15, TimeUnit.MILLISECONDS);
            keyboard.touch(MotionEvent.ACTION_MOVE, from[0] + (to[0] - from[0]) * i / 12,
                    from[1] + (to[1] - from[1]) * i / 12);
        }
        keyboard.touch(MotionEvent.ACTION_UP, to[0], to[1]);
        KeyboardByTouch.settle();

        // "ma" plus the stroke gives "má".
        assertEquals("m\u00E1", keyboard.text());
    }

    @Test
    public void navigationKeysChosenInTheLayoutSettingsShowAboveTheKeysAtTheNextInput() {
        final KeyboardLayoutSettingsActivity settings =
                Robolectric.buildActivity(KeyboardLayoutSettingsActivity.class).setup().get();
        final PreferenceFragmentCompat screen = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentByTag(KeyboardLayoutSettingsActivity.KeyboardLayoutSettingsFragment.TAG);
        // Clicking the row opens a list dialog; idling the looper lets its fragment appear before
        // it is found by the support library's dialog tag.
        FeedbackSettingsActivityTest.row(screen, "pref_navigation_key").performClick();
        ShadowLooper.idleMainLooper();
        final ListView choices = ((AlertDialog) ((DialogFragment) settings.getSupportFragmentManager()
                .findFragmentByTag("android.support.v14.preference.PreferenceFragment.DIALOG")).getDialog()).getListView();
        // Picks the second choice, position 1.
        choices.performItemClick(choices.getChildAt(1), 1, 1);

        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.type("ab ");
        keyboard.tapKey(Keyboard.CODE_NAVIGATION_LEFT);
        // After "ab " the cursor is at 3, and one left arrow moves it to 2.
        assertEquals(2, keyboard.mEditor.getSelectionStart());
    }

    @Test
    public void aSlideOnTheSpaceBarMovesTheCursor() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.type("abc ");
        final Key space = keyboard.keyboard().getKey(Keyboard.CODE_SPACE);
        final int[] centre = keyboard.centre(space);
        keyboard.touch(MotionEvent.ACTION_DOWN, centre[0], centre[1]);
        // Ten moves 20 ms apart slide left by an eighth of the space key's width each, ending 10/8
        // of a width from the centre.
        for (int i = 1; i <= 10; i++) {
            ShadowLooper.idleMainLooper(20, TimeUnit.MILLISECONDS);
            keyboard.touch(MotionEvent.ACTION_MOVE, centre[0] - i * space.mWidth / 8, centre[1]);
        }
        // The panel moves the cursor from its own timer thread while the finger is held.
        for (int i = 0; i < 50 && keyboard.mEditor.getSelectionStart() >= 4; i++) {
            // The loop stops as soon as the cursor leaves position 4 or after 50 rounds.
            KeyboardByTouch.settle();
        }
        keyboard.touch(MotionEvent.ACTION_UP, centre[0] - space.mWidth * 10 / 8, centre[1]);
        KeyboardByTouch.settle();

        // The text is unchanged; only the cursor has moved left of 4.
        assertEquals("abc ", keyboard.text());
        assertTrue(keyboard.mEditor.getSelectionStart() < 4);
    }

    @Test
    public void theEmojiKeysMoreKeysOpenTheNavigationPanelWhoseArrowsMoveTheCursor() {
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        keyboard.type("abc ");
        final int[] emoji = keyboard.centre(keyboard.keyboard().getKey(Keyboard.CODE_EMOJI));
        keyboard.touch(MotionEvent.ACTION_DOWN, emoji[0], emoji[1]);
        // 500 ms of looper time with the finger down opens the emoji key's more-keys popup.
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        final MoreKeysKeyboardView moreKeys = (MoreKeysKeyboardView) Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.more_keys_keyboard_view);
        final Key navigation = moreKeys.getKeyboard().getKey(Keyboard.CODE_NAVIGATION_PANEL);
        final int[] view = new int[2];
        keyboard.keyboardView().getLocationInWindow(view);
        final int x = view[0] + navigation.mX + navigation.mWidth / 2 - moreKeys.translateX(0);
        final int y = view[1] + navigation.mY + navigation.mHeight / 2 - moreKeys.translateY(0);
        keyboard.touch(MotionEvent.ACTION_MOVE, x, y);
        keyboard.touch(MotionEvent.ACTION_UP, x, y);
        KeyboardByTouch.settle();
        // The navigation panel must be shown before its own window is touched.
        assertTrue(keyboard.keyboardView().isShowingNavigationPanel());

        // The panel is a window of its own: the touch goes to it.
        final MoreKeysKeyboardView panel = (MoreKeysKeyboardView) Shadows.shadowOf(
                RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.navigation_keys_keyboard_view);
        final Key left = panel.getKeyboard().getKey(Keyboard.CODE_NAVIGATION_LEFT);
        final long now = SystemClock.uptimeMillis();
        for (final int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP}) {
            // The key's centre is used in the panel's own coordinates, with no window offset,
            // because the events go straight to the panel's root view.
            final MotionEvent event = MotionEvent.obtain(now, now, action,
                    left.mX + left.mWidth / 2, left.mY + left.mHeight / 2, 0);
            panel.getRootView().dispatchTouchEvent(event);
            event.recycle();
        }
        KeyboardByTouch.settle();

        // From the end of "abc " at 4, one left tap gives 3.
        assertEquals(3, keyboard.mEditor.getSelectionStart());
    }

    @Test
    public void aKeySoundsAndVibratesWhenTheyAreOn() {
        // Sound, the bubble set, vibration and a 30 ms duration are stored before the keyboard is
        // built.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean("sound_on", true).putString("pref_keyboard_sound", "bubble")
                .putBoolean("vibrate_on", true).putInt("pref_new_vibration_duration_settings", 30)
                .commit();
        final KeyboardByTouch keyboard = new KeyboardByTouch(InputType.TYPE_CLASS_TEXT);
        // The sound set loads on a thread of its own.
        for (int i = 0; i < 10; i++) {
            // Ten real 50 ms sleeps, each followed by settle, give the loading thread time to
            // finish before the key is tapped.
            SystemClock.sleep(50);
            KeyboardByTouch.settle();
        }
        keyboard.tapKey('a');

        // The SoundPool is read from the player's private field and its shadow must report the
        // bubble sound played; the vibrator's shadow must report 30 ms.
        final SoundPool sounds = ReflectionHelpers.getField(
                KeyPressSoundPlayer.getInstance(keyboard.mIme), "mSoundPool");
        assertTrue(Shadows.shadowOf(sounds).wasResourcePlayed(R.raw.bubble_standard));
        assertEquals(30, Shadows.shadowOf((Vibrator) keyboard.mIme.getSystemService(
                Context.VIBRATOR_SERVICE)).getMilliseconds());
    }
}
