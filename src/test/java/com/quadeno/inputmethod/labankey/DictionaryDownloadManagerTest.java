/*
 * Exercises the dictionary downloader against local HTTP servers. The first test types through a
 * keyboard on Wi-Fi and picks the downloader's start intent out of the services the app launched.
 * It runs that intent, waits for the files to appear, and checks that typing again is corrected by
 * the newly installed main dictionary. The second test serves a one-entry list whose type the app
 * does not handle and checks that the manager keeps nothing from it. Each test stops its server in
 * a finally block, and the second also clears the system property that routes the app to its
 * server.
 */
package com.quadeno.inputmethod.labankey;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;

import com.quadeno.laban.gif.keyboard.KeyboardOnEditor;
import com.quadeno.laban.gif.StickerTestUtils;
import com.sun.net.httpserver.HttpServer;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.net.InetSocketAddress;

@RunWith(RobolectricTestRunner.class)
public class DictionaryDownloadManagerTest {
    @Test
    public void theKeyboardFetchesTheServedDictionariesAndTypesWithTheNewMainOne() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        // Registers statistics for the data directory: 1 << 20 (1,048,576) blocks, half of them
        // free and half available, so a free-space query there does not report a full disk.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 1 << 20, 1 << 19, 1 << 19);
        final LocalServer server = LocalServer.start();
        try {
            // Starting input on Wi-Fi starts the update (LatinIME.checkDictAndToolbarType).
            final KeyboardOnEditor keyboard = new KeyboardOnEditor(true);
            keyboard.type("khong ");
            // Before any download the word stays as typed; this is the baseline the later
            // correction is compared against.
            assertEquals("khong ", keyboard.text());

            Intent started;
            // Started services are dequeued one at a time until the downloader's intent turns up,
            // and others started along the way are skipped. If it never turns up,
            // getNextStartedService returns null and the test fails inside this loop.
            do {
                started = shadowOf(app).getNextStartedService();
            } while (started.getComponent() == null || !DictionaryDownloadManager.class.getName()
                    .equals(started.getComponent().getClassName()));
            // Building the service from the found intent and calling startCommand(0, 1), with no
            // flags and start id 1, runs the update the way a system start would.
            Robolectric.buildService(DictionaryDownloadManager.class, started).create()
                    .startCommand(0, 1);
            // The list's last entry is the YouTube list.
            final File youtube = new File(DictionaryDownloadManager.getPath(app, 4));
            // Polls up to 100 times at 100 ms, about ten seconds, for the last list file, because
            // the downloads finish asynchronously.
            for (int i = 0; i < 100 && !youtube.isFile(); i++) {
                Thread.sleep(100);
            }
            // A further pause and an idle of the main looper let the completion broadcast and its
            // handlers run before the checks.
            Thread.sleep(200);
            ShadowLooper.idleMainLooper();

            // The main, emoji and index-3 files must all be in place, not only the last file
            // polled for.
            assertTrue(DictionaryFactory.isDictionaryAvailable(app, LocaleUtils.VN));
            assertTrue(DictionaryFactory.getEmojiDictionaryFile(app).isFile());
            assertTrue(new File(DictionaryDownloadManager.getPath(app, 3)).isFile());
            // The keyboard reloaded the main dictionary on the broadcast: the word is corrected.
            keyboard.type("khong ");
            // The second word now comes out as không, while the first, typed before the update,
            // stays as it was.
            assertEquals("khong không ", keyboard.text());
        } finally {
            server.stop();
        }
    }

    @Test
    public void aListedDictionaryTheAppDoesNotKnowIsPassedOver() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        // A one-entry list whose type, 5, is one the app has no dictionary for, so the entry must
        // be dropped.
        final byte[] list = ("[{\"nameId\":\"stickerData\",\"versionNumber\":1,\"versionCode\":0,"
                + "\"binaryVersion\":1,\"zipMd5\":\"\",\"type\":5,\"fileLink\":\"https://files.example/x\","
                + "\"zipFile\":false}]").getBytes("UTF-8");
        // Port 0 lets the system pick a free port, which is read back below to build the property
        // value.
        final HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every path gets the same list, with status 200 and its exact byte length.
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, list.length);
            exchange.getResponseBody().write(list);
            exchange.close();
        });
        server.start();
        // Points the app's server lookup at this local server for the length of the test.
        System.setProperty(Servers.PROPERTY, "http://127.0.0.1:" + server.getAddress().getPort());
        try {
            final DictionaryDownloadManager manager =
                    Robolectric.buildService(DictionaryDownloadManager.class).get();
            manager.checkUpdateDict(app);
            // An empty result shows the unknown type was skipped rather than stored.
            assertTrue(manager.getDictionaries().isEmpty());
        } finally {
            // Clearing the property keeps later tests from reaching the stopped server.
            System.clearProperty(Servers.PROPERTY);
            server.stop(0);
        }
    }
}
