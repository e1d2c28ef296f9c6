/*
 * Drives a theme store install from start to finish. The test launches the preview for theme 101,
 * waits for its title to load from the local store, then presses install. The button text moves
 * from download to downloading to use. Meanwhile the theme file appears under THEME_PATH, the
 * theme joins ThemeInfo's list, and the store host counts one download.
 */
package com.quadeno.labankey.receiver;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadReceiverTest {
    /**
     * Scans the installed theme list linearly by package name and returns false when nothing
     * matches, including when the list is empty.
     */
    private static boolean installed(Application app, String packageName) {
        for (ThemeInfo info : ThemeInfo.getThemeList(app)) {
            if (packageName.equals(info.packageName)) {
                return true;
            }
        }
        return false;
    }

    /** A theme link opens the preview; its download lands in the installed themes once complete. */
    @Test
    public void aDownloadedStoreThemeIsInstalled() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final ThemeStoreHost host = server.host("api.themestore.example");
            final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            // start only asks the caller to launch the preview for a result, so the preview is
            // built from the intent taken from the caller's shadow.
            ThemePreviewActivity.start(caller, "101");
            final ThemePreviewActivity preview = Robolectric.buildActivity(ThemePreviewActivity.class,
                    shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
            final TextView button = (TextView) preview.findViewById(R.id.install_btn);
            // The title arrives asynchronously from the store, so the test blocks until it reads
            // Red before it checks the button.
            waitFor(() -> "Red".contentEquals(((TextView) preview.findViewById(R.id.tvTitle)).getText()));
            assertEquals(preview.getString(R.string.themestore_download), button.getText().toString());
            assertTrue(!installed(app, "com.themestore.example.red"));

            button.performClick();
            assertEquals(preview.getString(R.string.themestore_downloading), button.getText().toString());
            // The click alone only moves the button to the downloading state. The download is
            // completed here, before the test waits for the file and for the use text.
            StoreTestSupport.completeDownload(app);
            final File file = new File(ThemeDownloadManager.THEME_PATH, "com.themestore.example.red");
            waitFor(file::isFile);
            waitFor(() -> preview.getString(R.string.themestore_use).contentEquals(button.getText()));
            assertTrue(installed(app, "com.themestore.example.red"));
            // Exactly one counted download shows that the single click fetched the theme once.
            assertEquals(1, host.storeTheme("101").downloads);
        } finally {
            server.stop();
        }
    }
}
