/*
 * Drives the shortcut list screen and its add/edit screen under Robolectric. It checks that an
 * add, an edit and a delete made through the screens reach both the list adapter and the
 * ShortcutManager store, and that a saved shortcut then shows up among the keyboard's suggestions.
 * The list screen opens the editor by an intent that Robolectric records instead of launching. The
 * test fetches that intent with getNextStartedActivity and runs it through save. Before each check
 * the test pauses and resumes the list's controller so the list can pick up the change.
 */
package com.android.inputmethod.latin.userdictionary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.ShortcutDefinition;
import com.quadeno.inputmethod.labankey.ShortcutManager;
import com.quadeno.inputmethod.labankey.SuggestedWords;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.laban.gif.keyboard.KeyboardOnEditor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class CompatUserDictionarySettingsTest {
    /**
     * Robolectric's application context. The store is read through it, so store assertions see
     * what the screens wrote.
     */
    private final Context mContext = RuntimeEnvironment.getApplication();

    /** The add/edit screen as the list opens it: fields typed, button pressed, screen left. */
    private static void save(Intent intent, String shortcut, String word) {
        // setup() runs create, start and resume, so the edit fields and button exist before text
        // is typed into them.
        final ActivityController<CompatUserDictionaryAddWordActivity> controller =
                Robolectric.buildActivity(CompatUserDictionaryAddWordActivity.class, intent).setup();
        final Activity screen = controller.get();
        ((EditText) screen.findViewById(R.id.user_dictionary_add_shortcut)).setText(shortcut);
        ((EditText) screen.findViewById(R.id.user_dictionary_add_word_text)).setText(word);
        screen.findViewById(R.id.add_btn).performClick();
        // A finished screen shows that the entry was accepted. A rejected entry fails here rather
        // than later in a confusing count check.
        assertTrue(screen.isFinishing());
        // Running the rest of the editor's lifecycle makes sure anything it does on leaving has
        // happened before the caller reads the list.
        controller.pause().stop().destroy();
    }

    /**
     * Builds a fresh row view from the adapter, with no view to reuse, and reads one TextView from
     * it. This lets row content be checked without a layout pass.
     */
    private static String row(ListView list, int position, int id) {
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void addEditAndDeleteAShortcut() {
        // As the suggestion settings open it.
        final ActivityController<CompatUserDictionarySettings> controller = Robolectric.buildActivity(
                CompatUserDictionarySettings.class,
                new Intent(mContext, CompatUserDictionarySettings.class).putExtra("locale", "")).setup();
        final CompatUserDictionarySettings settings = controller.get();
        final ListView list = settings.findViewById(android.R.id.list);
        // Starting from 0 lets the later counts of 1 and 0 prove that exactly one entry was added
        // and then removed.
        assertEquals(0, list.getAdapter().getCount());

        // The click only records an intent, which save picks up and runs as a separate activity.
        settings.findViewById(R.id.add_btn).performClick();
        save(shadowOf(settings).getNextStartedActivity(), "vn", "Việt Nam");
        // Pausing and resuming gives the list the chance to reload from the store before the row
        // is read.
        controller.pause().resume();
        assertEquals(1, list.getAdapter().getCount());
        assertEquals("vn", row(list, 0, android.R.id.text1));
        assertEquals("Việt Nam", row(list, 0, android.R.id.text2));

        // Edit: the old entry is replaced.
        list.performItemClick(null, 0, 0);
        // Row 0 opens the editor on the existing entry. Saving a changed shortcut with the same
        // word must leave one entry, not two.
        save(shadowOf(settings).getNextStartedActivity(), "vnn", "Việt Nam");
        controller.pause().resume();
        // Reads the store directly, so the replacement is checked where shortcuts are kept, not
        // only in the adapter.
        ArrayList<ShortcutDefinition> shortcuts = ShortcutManager.getInstance().getShortcutList(mContext);
        assertEquals(1, shortcuts.size());
        assertEquals("vnn", shortcuts.get(0).mShortcut);

        // Delete.
        list.performItemClick(null, 0, 0);
        // Built by hand instead of through save, because save types text, presses add_btn and
        // asserts that the screen finished. Deleting needs a different button.
        final ActivityController<CompatUserDictionaryAddWordActivity> edit = Robolectric.buildActivity(
                CompatUserDictionaryAddWordActivity.class, shadowOf(settings).getNextStartedActivity()).setup();
        edit.get().findViewById(R.id.delete_btn).performClick();
        edit.pause().stop().destroy();
        controller.pause().resume();
        assertEquals(0, list.getAdapter().getCount());
        // Both the adapter and the store are checked, so removing the entry from only one of them
        // fails.
        assertEquals(0, ShortcutManager.getInstance().getShortcutList(mContext).size());
    }

    @Test
    public void anAddedShortcutIsSuggestedByTheKeyboard() throws InterruptedException {
        // commit writes synchronously, so the shortcut preference is already on when the keyboard
        // is created below.
        PreferenceManager.getDefaultSharedPreferences(mContext).edit()
                .putBoolean("pref_allow_the_use_of_shortcut", true).commit();
        final KeyboardOnEditor keyboard = new KeyboardOnEditor(true);

        // Opened without the extras the first test passes, to show the add path works without
        // them.
        final CompatUserDictionarySettings settings = Robolectric.buildActivity(
                CompatUserDictionarySettings.class).setup().get();
        settings.findViewById(R.id.add_btn).performClick();
        save(shadowOf(settings).getNextStartedActivity(), "hn", "Hà Nội");

        keyboard.type("hn");
        final SuggestionStripView strip = keyboard.view.findViewById(R.id.suggestion_strip_view);
        boolean suggested = false;
        // At most 500 rounds of 100 ms looper time plus 20 ms real sleep. That bounds the wait at
        // about 10 s of real time and 50 s of looper clock.
        for (int i = 0; i < 500 && !suggested; i++) {
            // The strip is filled from the keyboard's task thread after a delay on the clock.
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            final SuggestedWords words = strip.getSuggestions();
            for (int j = 0; j < words.size(); j++) {
                // |= keeps the flag true once the word has been seen, which also ends the outer
                // loop.
                suggested |= "Hà Nội".equals(words.getWord(j));
            }
            if (!suggested) {
                // A real sleep, because the task thread runs outside the main looper and needs
                // actual time to post its result.
                Thread.sleep(20);
            }
        }
        assertTrue(suggested);
    }
}
