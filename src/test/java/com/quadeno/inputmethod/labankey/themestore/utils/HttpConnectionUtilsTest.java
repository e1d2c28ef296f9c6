package com.quadeno.inputmethod.labankey.themestore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadeno.inputmethod.labankey.Servers;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilsTest {
    private HttpServer mServer;

    @After
    public void tearDown() {
        System.clearProperty(Servers.PROPERTY);
        if (mServer != null) {
            mServer.stop(0);
        }
    }

    /** The store's request goes to the labankey.servers base, with the store's host as first path segment. */
    @Test
    public void requestsGoToTheConfiguredServerUnderTheOriginalHost() throws Exception {
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        mServer.createContext("/", exchange -> {
            final byte[] body = (exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath())
                    .getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().endsWith("missing") ? 404 : 200,
                    body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        mServer.start();
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + mServer.getAddress().getPort() + "/");

        final HttpConnectionUtils http = HttpConnectionUtils.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("GET /api.themestore.example/themes/get-store",
                http.get("https://api.themestore.example/themes/get-store"));
        final HashMap<String, String> params = new HashMap<>();
        params.put("page", "1");
        assertEquals("POST /api.themestore.example/themes/list",
                http.get("https://api.themestore.example/themes/list", params));
        // A failed request gives null, not an exception.
        assertNull(http.get("https://api.themestore.example/missing"));
    }

    @Test
    public void urlsAreKeptWithoutTheSetting() {
        assertEquals("https://api.themestore.example/themes/get-store",
                Servers.map("https://api.themestore.example/themes/get-store"));
    }
}
