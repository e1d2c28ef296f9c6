/*
 * Drives EventService end to end. The test finds the start intent the app queued for it and runs
 * the service with that intent against a LocalServer. It then polls until the event database and
 * the sticker pack store are filled, and reads the alarm the service booked. signedInOnWifi comes
 * before the service runs, and the server is stopped in finally even when an assertion fails.
 */
package com.quadeno.laban.gif.event;

import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.text.format.DateUtils;

import com.quadeno.laban.gif.persistent.Stickers;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

/**
 * Promote events: the app starts EventService; it fetches /event into the event database, loads
 * the packs the event promotes, and books its next run twelve hours later.
 */
@RunWith(RobolectricTestRunner.class)
public class EventServiceTest {
    @Test
    public void theStartedServiceStoresTheServersEventsAndBooksItsNextRun() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        // Started when the app starts, among its other services.
        Intent started;
        // Skips intents with no component and intents for the app's other services, stopping at
        // the first one for EventService; the loop relies on that intent having been queued.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null
                || !EventService.class.getName().equals(started.getComponent().getClassName()));
        // The service runs with this same intent, so the action checked here is the one it
        // handles.
        assertEquals(EventService.ACTION_DO_ZAJ_SCHEDULED_WORK, started.getAction());

        final LocalServer server = LocalServer.start();
        try {
            // Taken before the run, so an alarm booked during the run must be at least twelve
            // hours past it; before = T requires a trigger of at least T + 43,200,000 ms.
            final long before = System.currentTimeMillis();
            Robolectric.buildService(EventService.class, started).create().startCommand(0, 1);
            // waitFor polls until both hold: some event stored and exactly four sticker packs
            // present.
            waitFor(() -> !EventDB.getInstance(app).queryAllEvents().isEmpty()
                    && Stickers.getInstance(app).getStickerPacks().size() == 4);
            final List<StickerPromoteEvent> events = EventDB.getInstance(app).queryAllEvents();
            assertEquals(3, events.get(0).packId);
            assertTrue(events.get(0).shouldShow());

            final ShadowAlarmManager.ScheduledAlarm next = shadowOf(app.getSystemService(AlarmManager.class))
                    .getNextScheduledAlarm();
            assertTrue(next.getTriggerAtMs() >= before + 12 * DateUtils.HOUR_IN_MILLIS);
            // The alarm's PendingIntent must target EventService itself, so the next firing starts
            // the same service again.
            assertEquals(EventService.class.getName(),
                    shadowOf(next.operation).getSavedIntent().getComponent().getClassName());
        } finally {
            server.stop();
        }
    }
}
