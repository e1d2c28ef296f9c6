/*
 * Covers two rules of the log pushers. A push that cannot connect returns false and leaves counter
 * rows in LogDb. A pusher runs only on Wi-Fi and not again right after onDone, and LBKeyLogPusher
 * and StatLogPusher each keep their own last-run time.
 */
package com.quadeno.labankey.report.actionloglib.pusher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import org.robolectric.RuntimeEnvironment;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.counter.CounterLog;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import localserver.LocalServer;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LogPusherTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // LogDb is a process-wide singleton; each test gets its own database.
        final Field instance = LogDb.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CounterLogger.setEndPoint("https://logs.example/log/key");
    }

    private List<CounterLog> storedCounters() {
        return LogDb.getInstance(mContext).queryCounterLogByTime(0, Long.MAX_VALUE);
    }

    @Test
    public void failedPushKeepsCounters() throws Exception {
        // The log server's address, with nothing answering there any more.
        final LocalServer server = LocalServer.start();
        // Starting and then stopping the local server yields a valid address with nothing
        // listening on it.
        final String gone = server.url();
        server.stop();
        // Servers.PROPERTY points the app's server address at that dead address. The finally block
        // clears it so other tests get the default back.
        System.setProperty(Servers.PROPERTY, gone);
        try {
            CounterLogger.log(mContext, "ks", 3);

            // run returns false for the failed push, and the single row written by
            // CounterLogger.log is still stored.
            assertFalse(new LBKeyLogPusher().run(mContext));

            assertEquals(1, storedCounters().size());
        } finally {
            System.clearProperty(Servers.PROPERTY);
        }
    }

    @Test
    public void pushersRunOnWifiOncePerInterval() {
        final ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final LBKeyLogPusher daily = new LBKeyLogPusher();
        final StatLogPusher sixHourly = new StatLogPusher();

        // A connected mobile network is not enough for the daily pusher to run.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(daily.shouldRun(mContext));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(daily.shouldRun(mContext));
        assertTrue(sixHourly.shouldRun(mContext));

        // onDone records the daily pusher's run, so its shouldRun turns false until its interval
        // passes.
        daily.onDone(mContext);
        assertFalse(daily.shouldRun(mContext));
        // Each pusher keeps its own last-run time.
        assertTrue(sixHourly.shouldRun(mContext));
    }
}
