/*
 * Tests the update check that runs when the keyboard starts input, with the local server offering
 * version code 2. When the installed version is lower, UpdateDialogActivity is started with the
 * package name and its dialog shows the server's message. When the installed version is already 2,
 * nothing is started. The shared helper waits for the stored check time and an idle AsyncTask
 * pool, then drains the main looper so the result callback runs before any assertion.
 */
package com.quadeno.labankey;

import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.laban.gif.keyboard.KeyboardOnEditor;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.LocalServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.ThreadPoolExecutor;

@RunWith(RobolectricTestRunner.class)
public class CheckVersionInfoAsyncTest {
    // servers/files.example/sticker-version.info offers version code 2 of this package.
    private static final String UPDATE_MESSAGE =
            "Laban Key 1.1 is out: update now for new stickers and faster typing.";

    /**
     * Set in setUp before each test.
     */
    private Application mApp;

    @Before
    public void setUp() {
        mApp = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(mApp);
    }

    /** Starts input on the keyboard, which checks the version, and waits for the check's answer. */
    private void startInputAndWaitForTheCheck() throws Exception {
        // Building the keyboard on an editor starts input, which launches the check; only its side
        // effects matter, so the instance is not kept.
        new KeyboardOnEditor(false);
        // The check notes its time in the background, then hands its answer to the main thread
        // as its background work ends.
        final ThreadPoolExecutor checks = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        // Both conditions are needed: the time is stored before the background work ends, and an
        // idle pool alone could be seen before the task has started.
        waitFor(() -> PreferenceManager.getDefaultSharedPreferences(mApp)
                .contains(CheckVersionInfoAsync.LAST_TIME_CHECK_VERSION) && checks.getActiveCount() == 0);
        // Runs the result callback posted to the main thread, so any activity start is recorded
        // before the assertions.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Pops started activities until UpdateDialogActivity's, skipping others the keyboard may
     * start; it returns null once the queue is empty.
     */
    private Intent nextStartedActivity() {
        Intent started;
        do {
            started = shadowOf(mApp).getNextStartedActivity();
        } while (started != null && !UpdateDialogActivity.class.getName()
                .equals(started.getComponent().getClassName()));
        return started;
    }

    @Test
    public void aNewerVersionOpensTheUpdateDialog() throws Exception {
        final LocalServer server = LocalServer.start();
        try {
            startInputAndWaitForTheCheck();

            final Intent started = nextStartedActivity();
            assertEquals(mApp.getPackageName(), started.getStringExtra("packageName"));
            // setup runs the activity through create, start and resume, so its dialog is showing
            // before it is looked up.
            Robolectric.buildActivity(UpdateDialogActivity.class, started).setup();
            final Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(UPDATE_MESSAGE, ((TextView) dialog.findViewById(R.id.custom_dialog_message))
                    .getText().toString());
        } finally {
            server.stop();
        }
    }

    @Test
    public void theSameVersionOpensNothing() throws Exception {
        // The installed version is set to 2, equal to what the server offers, so the check finds
        // nothing newer.
        shadowOf(mApp.getPackageManager()).getInternalMutablePackageInfo(mApp.getPackageName())
                .versionCode = 2;
        final LocalServer server = LocalServer.start();
        try {
            startInputAndWaitForTheCheck();

            // Null means the queue held no start of UpdateDialogActivity.
            assertNull(nextStartedActivity());
        } finally {
            server.stop();
        }
    }
}
