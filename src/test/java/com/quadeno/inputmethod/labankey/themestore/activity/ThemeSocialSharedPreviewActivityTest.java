/*
 * Opens the preview of a community theme by id through its start helper. It checks that a
 * successful fetch shows the title and counts one view, and that a failed fetch closes the preview
 * with the no-network notice.
 */
package com.quadeno.inputmethod.labankey.themestore.activity;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ThemeSocialSharedPreviewActivityTest {
    /**
     * A plain activity stands in as the caller; the preview is built from the intent the start
     * helper fires for a result.
     */
    private static ThemeSocialSharedPreviewActivity open(String id) {
        final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
        ThemeSocialSharedPreviewActivity.start(caller, id);
        return Robolectric.buildActivity(ThemeSocialSharedPreviewActivity.class,
                shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
    }

    /** A community theme's preview, by its id, shows it and counts the view. */
    @Test
    public void aCommunityThemePreviewCountsAView() throws Exception {
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final ThemeStoreHost host = server.host("api.themestore.example");
            final ThemeSocialSharedPreviewActivity preview = open(ThemeStoreHost.OCEAN);
            waitFor(() -> "Ocean".contentEquals(((TextView) preview.findViewById(R.id.tvTitle)).getText()));
            // The view counter on the server changes asynchronously, so the test waits for it.
            waitFor(() -> host.sharedTheme(ThemeStoreHost.OCEAN).views == 1);
        } finally {
            server.stop();
        }
    }

    /** With the store out of reach the preview closes with the no-network notice. */
    @Test
    public void aFailedFetchClosesThePreview() throws Exception {
        final LocalServer server = StoreTestSupport.startStore();
        final String url = server.url();
        // Stopping the server right away leaves an address that refuses connections, so every
        // fetch fails.
        server.stop();
        // Points the app's server address at the dead URL; finally clears it so tests that run
        // later use the default address.
        System.setProperty(Servers.PROPERTY, url);
        try {
            final ThemeSocialSharedPreviewActivity preview = open(ThemeStoreHost.OCEAN);
            // The failed fetch makes the preview finish itself, which can happen some time after
            // it opens.
            waitFor(preview::isFinishing);
            assertEquals(preview.getString(R.string.themestore_no_network), ShadowToast.getTextOfLatestToast());
        } finally {
            System.clearProperty(Servers.PROPERTY);
        }
    }
}
