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
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class LogPusherTest {
    private Context mContext;
    private HttpServer mServer;
    private final AtomicReference<String> mReceived = new AtomicReference<>();
    private int mStatus = 200;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // LogDb is a process-wide singleton; each test gets its own database.
        final Field instance = LogDb.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/logs.example/log/key", exchange -> {
            final InputStream in = exchange.getRequestBody();
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            mReceived.set(URLDecoder.decode(body.toString("ISO-8859-1"), "ISO-8859-1"));
            exchange.sendResponseHeaders(mStatus, -1);
            exchange.close();
        });
        mServer.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
        CounterLogger.setEndPoint("https://logs.example/log/key");
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        System.clearProperty(Servers.PROPERTY);
    }

    private List<CounterLog> storedCounters() {
        return LogDb.getInstance(mContext).queryCounterLogByTime(0, Long.MAX_VALUE);
    }

    @Test
    public void pushSendsCountersAndClearsThem() {
        CounterLogger.log(mContext, "ks", 3);

        assertTrue(new LBKeyLogPusher().run(mContext));

        final String sent = mReceived.get();
        assertTrue(sent, sent.startsWith("data={"));
        assertTrue(sent, sent.contains("{\"code\":\"ks\",\"value\":\"3\"}"));
        assertTrue(storedCounters().isEmpty());
    }

    @Test
    public void failedPushKeepsCounters() {
        mStatus = 500;
        CounterLogger.log(mContext, "ks", 3);

        assertFalse(new LBKeyLogPusher().run(mContext));

        assertEquals(1, storedCounters().size());
    }

    @Test
    public void pushersRunOnWifiOncePerInterval() {
        final ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        final LBKeyLogPusher daily = new LBKeyLogPusher();
        final StatLogPusher sixHourly = new StatLogPusher();

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        assertFalse(daily.shouldRun(mContext));

        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(daily.shouldRun(mContext));
        assertTrue(sixHourly.shouldRun(mContext));

        daily.onDone(mContext);
        assertFalse(daily.shouldRun(mContext));
        // Each pusher keeps its own last-run time.
        assertTrue(sixHourly.shouldRun(mContext));
    }
}
