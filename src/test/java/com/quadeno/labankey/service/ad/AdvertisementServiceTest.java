/*
 * Syncs one ad from a local ads host, with a daily cap of one, and then drives a keyboard to show
 * it. A connectivity broadcast schedules AdvertisementService; after it runs, the ad is in AdsDb
 * and its icon is on disk. Typing the ad's keyword selects it, a typing pause shows it in the
 * suggestion strip and uses up the day's one display, and once it is closed the same keyword
 * selects no ad.
 */
package com.quadeno.labankey.service.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.suggestions.SuggestionStripView;
import com.quadeno.laban.gif.keyboard.KeyboardOnEditor;
import com.quadeno.labankey.ads.content.data.AdsDb;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.report.adlog.AdUtils;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.AdsHost;
import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AdvertisementServiceTest {
    @Test
    public void aSyncedAdShowsForItsKeywordUpToItsDailyCap() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final long now = System.currentTimeMillis();
            final AdsHost ads = server.host("ads.example");
            // max_of_day 1 allows the ad one display a day, which the final null check depends on.
            ads.config("max_of_day", 1);
            ads.config("delay", 0);
            // The ad is live from an hour before now (3,600,000 ms) to a day after (86,400,000
            // ms), so it is active for the whole test; its keyword is phở.
            ads.add("{\"id\":11,\"disptype\":2,\"type\":1,\"keywords\":\"phở\",\"status\":1,"
                    + "\"title\":\"Phở bò 30k\",\"url\":\"https://app.example/pho\",\"prior\":1,"
                    + "\"apps\":\"\",\"start\":" + (now - 3600000) + ",\"end\":" + (now + 86400000)
                    + ",\"disptime\":5000,\"updatetime\":" + now + ",\"target_user\":0,"
                    + "\"version_min\":\"0\",\"version_max\":\"0\",\"android_min\":\"0\","
                    + "\"android_max\":\"0\","
                    + "\"image\":\"https://ads.example/icons/coffee.png\"}");

            final KeyboardOnEditor keyboard = new KeyboardOnEditor(true);

            // A connectivity change schedules the sync; the alarm starts the service.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            final Intent scheduled = StickerTestUtils.scheduledService(app, AdvertisementService.class);
            assertNotNull(scheduled);
            Robolectric.buildService(AdvertisementService.class, scheduled).create().startCommand(0, 1);
            // Polls up to 100 times at 100 ms until AdUtils records a service run time, which the
            // test takes as the end of the sync.
            for (int i = 0; i < 100 && AdUtils.getLastTimeAdServiceRun(app) == 0; i++) {
                Thread.sleep(100);
            }
            assertNotNull(AdsDb.getInstance(app).getAdById(11));
            assertTrue(new File(AdUtils.getAdIconAbsolutePath(11)).isFile());

            // Its keyword typed, the ad is chosen and shows in the suggestion strip.
            keyboard.type("phowr ");
            assertEquals(11, AdsController.getInstance().getConditionalAds().getId());
            // Simulates a long typing pause; idling the main looper then runs the posted work that
            // puts the ad in the strip.
            keyboard.ime.idleTypingTooLong();
            ShadowLooper.idleMainLooper();
            final SuggestionStripView strip = keyboard.view.findViewById(R.id.suggestion_strip_view);
            assertTrue(strip.isShowingAd());
            // One counted display reaches max_of_day 1, so isAllowedToDisplay turns false.
            assertEquals(1, AdUtils.getAdDisplayCounter(app));
            assertFalse(AdsController.getInstance().isAllowedToDisplay());

            strip.findViewById(R.id.vCloseAd).performClick();
            ShadowLooper.idleMainLooper();
            assertFalse(strip.isShowingAd());

            // Past the day's cap (and closed), typed again it is not chosen.
            keyboard.type("phowr ");
            // With the day's cap used up, getConditionalAds returns null for the same keyword.
            assertNull(AdsController.getInstance().getConditionalAds());
        } finally {
            server.stop();
        }
    }
}
