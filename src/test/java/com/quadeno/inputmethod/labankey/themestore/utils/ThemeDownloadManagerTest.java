/*
 * Follows a shared theme from its preview screen into the customization database. The preview is
 * opened on a shared theme id, its install button is pressed, and the imported row is read back by
 * that shared id. The title, the database row and the button label all change asynchronously, so
 * each is awaited rather than read at once.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSharedPreviewActivity;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ThemeDownloadManagerTest {
    /** A shared theme's download is imported into the customization database, snapshot and colours. */
    @Test
    public void aDownloadedSharedThemeIsImported() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            // The preview is launched through its own start method, and the test builds it from
            // the intent that call started for result.
            ThemeSharedPreviewActivity.start(caller, ThemeStoreHost.OCEAN);
            final ThemeSharedPreviewActivity preview = Robolectric.buildActivity(ThemeSharedPreviewActivity.class,
                    shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
            // The title shows the shared theme's name only after its details arrive from the local
            // store.
            waitFor(() -> "Ocean".contentEquals(((TextView) preview.findViewById(R.id.tvTitle)).getText()));

            final TextView button = (TextView) preview.findViewById(R.id.install_btn);
            button.performClick();
            // The database row is polled for after this call rather than read at once.
            StoreTestSupport.completeDownload(app);
            final CustomizationDb db = CustomizationDb.getIntance(app);
            waitFor(() -> db.customThemes.loadBySharedIdWithSharingInfo(ThemeStoreHost.OCEAN) != null);
            final SharedCustomizationInfo info = db.customThemes.loadBySharedIdWithSharingInfo(ThemeStoreHost.OCEAN);
            assertEquals("Ocean", info.sharedName);
            // The keyboard background colour is compared as an opaque ARGB int.
            assertEquals(0xFF0044AA, info.keyboardBgColor);
            // The snapshot is stored as a URI string, and the path it names must be an existing
            // regular file.
            assertTrue(new File(Uri.parse(info.snapshotUri).getPath()).isFile());
            // The button's change to the use label is checked last, after the import is confirmed.
            waitFor(() -> preview.getString(R.string.themestore_use).contentEquals(button.getText()));
        } finally {
            server.stop();
        }
    }
}
