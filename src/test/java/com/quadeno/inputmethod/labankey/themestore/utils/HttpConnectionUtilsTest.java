/*
 * Checks that HttpConnectionUtils.get returns null rather than throwing, both when the store lacks
 * the file and when the store is unreachable. It also checks that Servers.map leaves a URL
 * unchanged when its system property is unset.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;

@RunWith(RobolectricTestRunner.class)
public class HttpConnectionUtilsTest {
    /** A store file the store lacks, or a store that is gone, gives null, not an exception. */
    @Test
    public void aFailedRequestGivesNull() throws Exception {
        final HttpConnectionUtils http = HttpConnectionUtils.getInstance(RuntimeEnvironment.getApplication());
        final LocalServer server = StoreTestSupport.startStore();
        final String url = server.url();
        try {
            assertNull(http.get("https://api.themestore.example/themes/files/none.apk"));
        } finally {
            server.stop();
        }
        // The stopped server's address is put back into the property, so the second request is
        // still mapped to it and cannot connect. Clearing the property in finally keeps later code
        // on unmapped URLs.
        System.setProperty(Servers.PROPERTY, url);
        try {
            // The overload that takes a parameter map, here empty, is checked against the
            // unreachable server.
            assertNull(http.get("https://api.themestore.example/themes/get-store", new HashMap<String, String>()));
        } finally {
            System.clearProperty(Servers.PROPERTY);
        }
    }

    @Test
    public void urlsAreKeptWithoutTheSetting() {
        assertEquals("https://api.themestore.example/themes/get-store",
                Servers.map("https://api.themestore.example/themes/get-store"));
    }
}
