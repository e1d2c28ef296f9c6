/*
 * Opens the theme store screen under Robolectric against a local store started by
 * StoreTestSupport. It then presses one listed theme's more button, picks share, and checks what
 * the copy-link button puts on the system clipboard. The server is stopped in finally, so a failed
 * assertion does not leave it running.
 */
package com.quadeno.inputmethod.labankey.themestore.adapter;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.findText;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.View;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class ThemeAdapterTest {
    /** A store theme's menu shares its link: "copy link" puts the store's link on the clipboard. */
    @Test
    public void copyLinkCopiesTheStoresShareLink() throws Exception {
        final LocalServer server = StoreTestSupport.startStore();
        try {
            // The open-store extra makes the settings activity start on the store listing, where
            // the store theme appears.
            final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeSettingsActivity.class)
                    .putExtra(ThemeSettingsActivity.EXTRA_OPEN_STORE, true);
            final ThemeSettingsActivity store = Robolectric.buildActivity(ThemeSettingsActivity.class, intent)
                    .setup().get();
            final View root = store.getWindow().getDecorView();
            // The listing arrives from the local server asynchronously, so the title is waited for
            // before it is searched.
            waitFor(() -> findText(root, "Gold") != null);
            View row = findText(root, "Gold");
            // Walks up from the title to the nearest ancestor holding the more button. A title
            // with no such ancestor would end in a null parent and a NullPointerException.
            while (row.findViewById(R.id.ivMore) == null) {
                row = (View) row.getParent();
            }
            row.findViewById(R.id.ivMore).performClick();
            StoreTestSupport.clickMenuItem(store.getString(R.string.share));
            final Dialog menu = ShadowDialog.getLatestDialog();
            menu.findViewById(R.id.btn_copy_link).performClick();

            final ClipboardManager clipboard = store.getSystemService(ClipboardManager.class);
            // The expected link keeps the store's own host rather than the local server's address.
            assertEquals("https://api.themestore.example/themes/t/103",
                    clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        } finally {
            server.stop();
        }
    }
}
