/*
 * Checks that the Tiếq Việt button hides when the server's config turns it off. The local host is
 * told to send show_tieq_viet false, the keyboard fetches the config into the default shared
 * preferences, and the button only follows after the input restarts.
 */
package com.quadeno.laban.gif.keyboard;

import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static com.quadeno.laban.gif.StickerTestUtils.wifi;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;

import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.RemoteSettings;

import localserver.LocalServer;
import localserver.StickerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * When /sticker/config does not allow the Tiếq Việt transformer, its button is gone from the
 * next input on.
 */
@RunWith(RobolectricTestRunner.class)
public class TextTransformerHiddenTest {
    @Test
    public void theButtonGoesWhenTheConfigDisallowsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        wifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final StickerHost host = server.host("api.example");
            // Set before the keyboard is built, so its first config fetch already reads false.
            host.setConfig("show_tieq_viet", false);
            final StickerKeyboard keyboard = new StickerKeyboard();
            // The fetch runs in the background, so the test polls the stored JSON text for the
            // false flag.
            waitFor(() -> PreferenceManager.getDefaultSharedPreferences(app)
                    .getString(RemoteSettings.KEY_REMOTE_SETTINGS, "").contains("\"show_tieq_viet\":false"));
            assertFalse(RemoteSettings.getInstance(app).shouldShowTieqViet());
            // Visibility is decided when input starts, so a restart is needed to pick up the new
            // setting.
            keyboard.restartInput();
            assertEquals(View.GONE, keyboard.view(R.id.btn_open_transformer).getVisibility());
        } finally {
            server.stop();
        }
    }
}
