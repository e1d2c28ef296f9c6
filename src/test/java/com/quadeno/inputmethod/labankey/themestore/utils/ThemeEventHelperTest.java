/*
 * Loads toolbox events from the local store through ThemeEventHelper and checks that a second
 * fetch is answered from the saved copy. It then passes the loaded event to the theme settings
 * screen, which must go on to the preview of the theme the event names. The helper comes from
 * getInstance, and the events it loaded are used by getOngoingEvent and getRemoteEventList later
 * in the same test.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankey.themestore.model.EventToolbox;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ThemeEventHelperTest {
    /**
     * The toolbox's events come from the store, are kept six hours, and one opens the theme screen
     * on the theme it names, as the keyboard's theme list starts it.
     */
    @Test
    public void storeEventsAreKeptAndOpenTheirTheme() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final ThemeEventHelper helper = ThemeEventHelper.getInstance();
            // A one-element array lets the callback, which may capture only effectively final
            // locals, hand its list back. The slot stays null until the callback runs, which is
            // what the wait polls.
            final List<EventToolbox>[] loaded = new List[1];
            helper.loadEventsAsync(app, events -> loaded[0] = events);
            waitFor(() -> loaded[0] != null);
            assertEquals(1, loaded[0].size());
            // The ongoing event is taken from the helper after loading rather than from the
            // callback's list.
            final EventToolbox event = helper.getOngoingEvent();
            assertEquals("Chủ đề mới", event.getMessage());

            // Within six hours the saved copy answers, not the store.
            ((ThemeStoreHost) server.host("api.themestore.example")).addEvent("2", "Khác", "Other", 0, "");
            assertEquals(1, helper.getRemoteEventList(app).size());

            final Intent intent = new Intent(app, ThemeSettingsActivity.class)
                    .putExtra(ThemeSettingsActivity.EXTRA_EVENT, event);
            // The event travels as an intent extra, and setup alone is enough to start the
            // preview, with no click.
            final ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class, intent)
                    .setup().get();
            final Intent preview = shadowOf(settings).getNextStartedActivity();
            assertEquals(ThemePreviewActivity.class.getName(), preview.getComponent().getClassName());
            // The preview receives theme id 102, the one the store's event names.
            assertEquals("102", preview.getStringExtra(ThemePreviewActivity.EXTRA_THEME_ID));
        } finally {
            server.stop();
        }
    }
}
