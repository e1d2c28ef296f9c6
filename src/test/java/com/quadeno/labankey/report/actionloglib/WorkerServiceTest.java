/*
 * Logs one stat and one counter, then finds the WorkerService start issued during app startup and
 * runs that service against a local logs host. The service posts the stat and then the counter,
 * and both log tables are empty once the upload is done.
 */
package com.quadeno.labankey.report.actionloglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.report.actionloglib.stat.StatLogger;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.LocalServer;
import localserver.LogsHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {
    @Test
    public void theWorkerTheAppStartsPushesUsageLogsAndClearsThem() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        StatLogger.log(app, "0");
        CounterLogger.log(app, "wt", 5);
        // LabanKeyApp.onCreate started the worker (WorkerService.doLbkeyScheduleWork).
        Intent started;
        // Skips started-service intents until one targets WorkerService, passing over any that
        // have no component or name another class.
        do {
            started = shadowOf(app).getNextStartedService();
        } while (started.getComponent() == null
                || !WorkerService.class.getName().equals(started.getComponent().getClassName()));

        final LocalServer server = LocalServer.start();
        try {
            final LogsHost logs = server.host("logs.example");
            Robolectric.buildService(WorkerService.class, started).create().startCommand(0, 1);
            // Polls up to 100 times at 100 ms until the counter table is empty, which the test
            // takes as the end of the upload.
            for (int i = 0; i < 100 && !LogDb.getInstance(app).queryCounterLogByTime(0, Long.MAX_VALUE)
                    .isEmpty(); i++) {
                Thread.sleep(100);
            }

            // Expects two posts in order: first the stat with action 0, then the counter wt with
            // value 5 in code/value form.
            assertEquals(2, logs.posts().size());
            assertTrue(logs.posts().get(0), logs.posts().get(0).contains("\"action\":\"0\""));
            assertTrue(logs.posts().get(1),
                    logs.posts().get(1).contains("{\"code\":\"wt\",\"value\":\"5\"}"));
            assertTrue(LogDb.getInstance(app).queryAllStatLog().isEmpty());
            assertTrue(LogDb.getInstance(app).queryCounterLogByTime(0, Long.MAX_VALUE).isEmpty());
        } finally {
            server.stop();
        }
    }
}
