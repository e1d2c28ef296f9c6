/*
 * Drives the dictionary download screen end to end under Robolectric, against a local server. The
 * screen lists one downloadable language, and a tap starts the downloader service. The test then
 * waits until the downloaded list grows by one row. The ResultReceiver shadow below delivers the
 * service's results through the receiver's handler, so the test has to idle the main looper before
 * the screen sees them. Finally the stored dictionary file is compared byte for byte with the file
 * the server serves, and the dictionary factory must report English as available.
 */
package com.quadeno.labankey.settings.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.widget.ListView;

import com.quadeno.inputmethod.labankey.DictionaryFactory;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.settings.ui.activity.SuggestionDictionaryDownloadActivity;
import com.quadeno.labankey.settings.ui.suggestion.ExternalDictionary;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ExternalBinaryDictionaryDownloaderTest.PostingResultReceiver.class)
public class ExternalBinaryDictionaryDownloaderTest {
    /**
     * A ResultReceiver as Android runs one in its own process: a result is posted to the
     * receiver's handler (Robolectric's own shadow calls it on the sender's thread).
     */
    @Implements(ResultReceiver.class)
    public static class PostingResultReceiver {
        @RealObject
        private ResultReceiver mReal;

        @Implementation
        protected void send(int resultCode, Bundle resultData) {
            // mHandler is the handler the receiver was built with. Posting to it means
            // onReceiveResult runs only when that handler's looper is idled, not on the sending
            // thread.
            final Handler handler = ReflectionHelpers.getField(mReal, "mHandler");
            // ReflectionHelpers is used because onReceiveResult is protected on the real
            // ResultReceiver.
            handler.post(() -> ReflectionHelpers.callInstanceMethod(mReal, "onReceiveResult",
                    ReflectionHelpers.ClassParameter.from(int.class, resultCode),
                    ReflectionHelpers.ClassParameter.from(Bundle.class, resultData)));
        }
    }

    @Test
    public void theDownloadScreenFetchesTheEnglishDictionary() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final SuggestionDictionaryDownloadActivity activity =
                    Robolectric.buildActivity(SuggestionDictionaryDownloadActivity.class).setup().get();
            final ListView downloadable = activity.findViewById(R.id.supportDownloadLanguageListView);
            final ListView downloaded = activity.findViewById(R.id.downloadedLanguageListView);
            // populateItems makes the ListView create its row views, so getChildAt(0) further down
            // returns a row instead of null.
            shadowOf(downloadable).populateItems();
            // Exactly one downloadable language is expected, the English one checked at the end.
            assertEquals(1, downloadable.getAdapter().getCount());
            // This baseline lets the wait loop and the final check detect one new row, whatever
            // was already downloaded.
            final int downloadedBefore = downloaded.getAdapter().getCount();

            // The service the screen starts and binds to.
            final ServiceController<ExternalBinaryDictionaryDownloader> service =
                    Robolectric.buildService(ExternalBinaryDictionaryDownloader.class).create();
            // Binding from the screen returns this controller's binder, so the screen and the
            // start command below reach the same service instance.
            shadowOf(app).setComponentNameAndServiceForBindService(
                    new ComponentName(app, ExternalBinaryDictionaryDownloader.class),
                    service.get().onBind(null));

            downloadable.getChildAt(0).findViewById(R.id.vStartDownloadSuggestion).performClick();
            Intent started;
            // The click may start other services, so intents are skipped until the downloader's.
            // If the queue runs out, started is null and the loop throws NullPointerException,
            // failing the test.
            do {
                started = shadowOf(app).getNextStartedService();
            } while (started.getComponent() == null || !ExternalBinaryDictionaryDownloader.class
                    .getName().equals(started.getComponent().getClassName()));
            // Delivers the captured intent to the created service as onStartCommand, with flags 0
            // and start id 1.
            service.withIntent(started).startCommand(0, 1);
            // Polls at most 100 times, 50 ms apart, which is about 5 seconds. Each pass sleeps so
            // the download can proceed, then idles the main looper so posted results reach the
            // list.
            for (int i = 0; i < 100 && downloaded.getAdapter().getCount() == downloadedBefore; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            // The list must have grown by exactly one row, not just stopped the loop by timeout.
            assertEquals(downloadedBefore + 1, downloaded.getAdapter().getCount());
            final File file = new File(ExternalDictionary.getExternalDictionaryFilePath(app, "en"));
            // The expected bytes come from a path relative to the test run's working directory.
            assertArrayEquals(Files.readAllBytes(new File(
                    "servers/files.example/sticker_dictionary/external/en.dict").toPath()),
                    Files.readAllBytes(file.toPath()));
            // Locale.US must resolve to the "en" file just written.
            assertTrue(DictionaryFactory.isDictionaryAvailable(app, Locale.US));
        } finally {
            server.stop();
        }
    }
}
