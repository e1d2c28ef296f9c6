package com.quadeno.labankey.report.actionloglib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;
import com.quadeno.labankey.report.actionloglib.pusher.LBKeyLogPusher;
import com.quadeno.labankey.report.actionloglib.stat.StatLogger;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class WorkerServiceTest {
    private Context mContext;
    private HttpServer mServer;
    private final List<String> mPosts = new CopyOnWriteArrayList<>();

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        final Field instance = LogDb.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);

        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/logs.example/log/key", exchange -> {
            final ByteArrayOutputStream body = new ByteArrayOutputStream();
            exchange.getRequestBody().transferTo(body);
            mPosts.add(URLDecoder.decode(body.toString("ISO-8859-1"), "ISO-8859-1"));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        mServer.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort());
        StatLogger.setEndPoint("https://logs.example/log/key");
        CounterLogger.setEndPoint("https://logs.example/log/key");

        final ConnectivityManager cm =
                (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    @After
    public void tearDown() {
        mServer.stop(0);
        System.clearProperty(Servers.PROPERTY);
    }

    @Test
    public void scheduledWorkSendsStatLogsBeforeTheDailyPushClearsThem() {
        StatLogger.log(mContext, "0");
        CounterLogger.log(mContext, "wt", 5);
        final WorkerService service = Robolectric.buildService(WorkerService.class).create().get();

        service.onHandleIntent(WorkerService.createIntent(mContext, WorkerService.ACTION_DO_LBK_SCHEDULE_WORK));

        assertEquals(2, mPosts.size());
        assertTrue(mPosts.get(0), mPosts.get(0).contains("\"action\":\"0\""));
        assertTrue(mPosts.get(1), mPosts.get(1).contains("{\"code\":\"wt\",\"value\":\"5\"}"));
        assertTrue(LogDb.getInstance(mContext).queryAllStatLog().isEmpty());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(mContext)
                .getLong(LBKeyLogPusher.PREF_LAST_RUN_TIME, 0) > 0);
    }
}
