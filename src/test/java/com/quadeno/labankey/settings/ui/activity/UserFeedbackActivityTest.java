/*
 * Checks that feedback is sent to a local server. The first test fills the feedback form and sends
 * it, then checks that exactly one record arrived with the content, name and package, and that the
 * success toast was shown. The second test calls SendUserFeedbackAsync directly with a different
 * key and expects its failure callback and no stored record. Both tests wait by polling: they
 * sleep and idle the main looper until their condition holds or 100 rounds have passed.
 */
package com.quadeno.labankey.settings.ui.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.settings.async.SendUserFeedbackAsync;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.FeedbackHost;
import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class UserFeedbackActivityTest {
    /**
     * The application object is set in setUp and used for package names, strings and the async
     * sender.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        // Each test starts with Wi-Fi set through StickerTestUtils.wifi.
        StickerTestUtils.wifi(mApp);
    }

    @Test
    public void sentFeedbackArrivesWithItsHash() throws Exception {
        // A server is started in each test and stopped in finally, so a failed assertion does not
        // leave it running.
        final LocalServer server = LocalServer.start();
        try {
            // The host is registered before the screen is built or anything is sent, so the
            // request can reach it.
            final FeedbackHost host = server.host("app.example");
            final UserFeedbackActivity activity =
                    Robolectric.buildActivity(UserFeedbackActivity.class).setup().get();
            ((TextView) activity.findViewById(R.id.aboutUserName)).setText("Lan");
            ((TextView) activity.findViewById(R.id.aboutPhoneNumber)).setText("0901234567");
            final TextView content = activity.findViewById(R.id.aboutFeedbackContent);
            content.setText("Bàn phím gõ rất nhanh");

            activity.findViewById(R.id.btnSendFeedback).performClick();
            // The loop polls at most 100 × 50 ms = 5 s and stops once the content field is empty,
            // which the test takes as the end of a send; idling the looper lets callbacks posted
            // to the main thread run.
            for (int i = 0; i < 100 && content.length() > 0; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            // Exactly one record arrived, so the send did not happen twice.
            assertEquals(1, host.feedback().size());
            final Map<String, String> kept = host.feedback().get(0);
            assertEquals("Bàn phím gõ rất nhanh", kept.get("content"));
            assertEquals("Lan", kept.get("name"));
            assertEquals(mApp.getPackageName(), kept.get("package"));
            // The toast text must be the success string, so the error path did not run.
            assertEquals(mApp.getString(R.string.about_user_feedback_send_success),
                    ShadowToast.getTextOfLatestToast());
        } finally {
            server.stop();
        }
    }

    @Test
    public void feedbackHashedWithAnotherKeyIsRefused() throws Exception {
        final LocalServer server = LocalServer.start();
        try {
            final FeedbackHost host = server.host("app.example");
            final AtomicReference<Exception> failure = new AtomicReference<>();
            // FeedbackInfo receives a name, an empty third field, the content "Hay" and the key
            // "another-key"; per the test's name, a hash made with this key is refused.
            new SendUserFeedbackAsync(new SendUserFeedbackAsync.FeedbackInfo("Lan", "", "Hay",
                    "another-key"), new SendUserFeedbackAsync.UserFeedbackCallBack() {
                @Override
                public void onSendFail(Exception e) {
                    failure.set(e);
                }

                @Override
                public void onSendSuccess() {
                }
            }, mApp).executeParallel();
            // The loop polls for up to 5 s until onSendFail has stored an exception.
            for (int i = 0; i < 100 && failure.get() == null; i++) {
                Thread.sleep(50);
                ShadowLooper.idleMainLooper();
            }

            assertNotNull(failure.get());
            // The refused send must leave no record on the host.
            assertTrue(host.feedback().isEmpty());
        } finally {
            server.stop();
        }
    }
}
