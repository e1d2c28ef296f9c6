/*
 * Checks the transformer under the server's default config, which allows it. The test waits for
 * the stored settings to say true, opens the transformer and types, checks the converted preview,
 * sends it, and checks the editor text and the counted event.
 */
package com.quadeno.laban.gif.keyboard;

import static com.quadeno.laban.gif.StickerTestUtils.counted;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static com.quadeno.laban.gif.StickerTestUtils.wifi;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.RemoteSettings;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The Tiếq Việt transformer of the keyboard: shown when /sticker/config allows it, it turns what
 * is typed into Tiếq Việt and sends that to the editor (and counts the send).
 */
@RunWith(RobolectricTestRunner.class)
public class TextTransformerTest {

    /**
     * Raw JSON of the remote settings as stored; it is "" until a fetch has been stored, so any
     * contains check is false before then.
     */
    private static String remoteSettings(Application app) {
        return PreferenceManager.getDefaultSharedPreferences(app).getString(RemoteSettings.KEY_REMOTE_SETTINGS, "");
    }

    @Test
    public void typedTextIsSentInTieqVietWhileTheConfigAllowsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        wifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final StickerKeyboard keyboard = new StickerKeyboard();
            // No flag is set on the host here, so this waits for the default answer to be fetched
            // and stored.
            waitFor(() -> remoteSettings(app).contains("\"show_tieq_viet\":true"));
            assertEquals(View.VISIBLE, keyboard.view(R.id.btn_open_transformer).getVisibility());

            keyboard.view(R.id.btn_open_transformer).performClick();
            keyboard.type("tieengs vieetj");
            assertEquals("tiếq việt", ((TextView) keyboard.view(R.id.edit_result)).getText().toString());
            keyboard.view(R.id.btn_send).performClick();
            // The editor gets the converted words followed by a space, while the preview shows
            // them without it.
            assertEquals("tiếq việt ", keyboard.editor.getText().toString());
            // The count may be recorded after the send returns, so it is polled rather than
            // asserted at once.
            waitFor(() -> counted(app, "se_tieq_viet"));

        } finally {
            server.stop();
        }
    }
}
