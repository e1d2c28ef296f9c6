/*
 * Follows one notice from server to screen. A local host serves it, a connectivity broadcast
 * schedules NoticeService, and the started service stores it in NoticeDb and saves its icon. A
 * keyboard then shows the unread badge, and tapping the badge opens a popup with the English
 * title, marks the notice clicked and hides the badge. Service work runs off the main thread, so
 * the test polls with bounded sleeps.
 */
package com.quadeno.labankey.notice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.KeyboardOnEditor;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.settings.ui.custom.button.NoticeIconImageButton;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.LocalServer;
import localserver.NoticeHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class NoticeServiceTest {
    @Test
    public void aFetchedNoticeShowsUnreadOnTheKeyboardAndOpensItsPopup() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final NoticeHost notices = server.host("notice-api.example");
            // The notice has id 7, English and Vietnamese titles and contents, an icon URL on the
            // same host, expire_time 0 and updated_time set to now.
            notices.add("{\"id\":7,\"title\":{\"title_en\":\"New stickers\",\"title_vi\":\"Sticker mới\"},"
                    + "\"content\":{\"content_en\":\"<p>Ten new packs.</p>\",\"content_vi\":\"<p>Mười gói mới.</p>\"},"
                    + "\"icon\":\"https://notice-api.example/icons/news.png\",\"expire_time\":0,"
                    + "\"updated_time\":" + System.currentTimeMillis() + "}");

            // A connectivity change schedules the fetch; the alarm starts the service.
            app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            ShadowLooper.idleMainLooper();
            // Picks up the service intent the broadcast scheduled. A null here means no fetch was
            // scheduled.
            final Intent scheduled = StickerTestUtils.scheduledService(app, NoticeService.class);
            assertNotNull(scheduled);
            Robolectric.buildService(NoticeService.class, scheduled).create().startCommand(0, 1);
            // Polls up to 100 times at 100 ms, about ten seconds, until a non-zero last run time
            // is recorded, which the test takes as the end of the fetch.
            for (int i = 0; i < 100 && NoticeUtils.getNoticeServiceLastRunTime(app) == 0; i++) {
                Thread.sleep(100);
            }

            final Notice stored = NoticeDb.getInstance(app).queryNoticeEventById(7);
            assertEquals("New stickers", stored.getTitleEn());
            assertEquals(Notice.NOTE_UNREAD, stored.getStatus());
            // The icon file is named from the notice id, so id 7 gives ic7.bin.
            assertTrue(new File(app.getFilesDir(), "labankey/notice/ic7.bin").isFile());

            // The keyboard shows the unread notice's badge; a tap opens it and marks it clicked.
            final KeyboardOnEditor keyboard = new KeyboardOnEditor(true);
            final NoticeIconImageButton badge = keyboard.view.findViewById(R.id.btn_open_warning);
            // The badge picks up its event asynchronously. Each round sleeps 50 ms and then idles
            // the main looper so posted UI updates run, for at most 100 rounds.
            for (int i = 0; i < 100 && badge.getCurrentEvent() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }
            assertEquals(View.VISIBLE, badge.getVisibility());
            assertEquals(7, badge.getCurrentEvent().getId());

            badge.performClick();
            // Idling lets the work posted by the click open the popup before getLatestPopupWindow
            // is read.
            ShadowLooper.idleMainLooper();
            final View popup = shadowOf(app).getLatestPopupWindow().getContentView();
            assertEquals("New stickers",
                    ((TextView) popup.findViewById(R.id.notice_title)).getText().toString());
            assertTrue(NoticeDb.getInstance(app).isClicked(7));
            assertFalse(badge.getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }
}
