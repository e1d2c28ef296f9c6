/*
 * Installs a store theme with known background and key text colours and applies it through the
 * preview screen's button. It then renders the demo keyboard into a bitmap and looks for those
 * colours in the pixels. Native graphics mode makes drawing write real pixels that getPixel can
 * read back. The theme file is fetched and recorded the way a finished download leaves it, and the
 * server is stopped in finally.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.android.inputmethod.keyboard.MainKeyboardView;
import com.quadeno.inputmethod.labankey.DemoKeyboard;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.model.ExternalKeyboardTheme;
import com.quadeno.laban.gif.keyboard.StickerLatinIME;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class KeyboardThemeTest {
    /**
     * Both colours are fully opaque ARGB values, so drawn pixels can be compared with them by
     * exact equality.
     */
    private static final int BACKGROUND = 0xFF123456;
    private static final int KEY_TEXT = 0xFFFF00FF;

    /** "Use" on an installed store theme: the keyboard draws with the theme's background and key colours. */
    @Test
    public void anAppliedStoreThemeColoursTheKeyboard() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final ThemeStoreHost host = server.host("api.themestore.example");
            // The preview below is opened with store id 105, while the installed file is named
            // after the package given here.
            host.addStoreTheme("105", "com.themestore.example.navy", "Navy", "1", BACKGROUND, KEY_TEXT, "", 0);
            // Installed as a finished download leaves it.
            final File file = new File(ThemeDownloadManager.getInstance(app).getDirTheme(), "com.themestore.example.navy");
            try (InputStream in = new URL(Servers.map(
                    "https://api.themestore.example/themes/files/com.themestore.example.navy.apk")).openStream()) {
                Files.copy(in, file.toPath());
            }
            ThemeDownloadManager.getInstance(app).saveThemePackageDownloaded("com.themestore.example.navy");

            Robolectric.buildService(StickerLatinIME.class).create();
            final Activity caller = Robolectric.buildActivity(Activity.class).setup().get();
            ThemePreviewActivity.start(caller, "105");
            // The preview is built from the intent the caller started for result, so it gets
            // exactly the extras ThemePreviewActivity.start put in.
            final ThemePreviewActivity preview = Robolectric.buildActivity(ThemePreviewActivity.class,
                    shadowOf(caller).getNextStartedActivityForResult().intent).setup().get();
            final TextView button = (TextView) preview.findViewById(R.id.install_btn);
            // The button changes to the use label asynchronously, so the click waits until that
            // label is shown.
            waitFor(() -> preview.getString(R.string.themestore_use).contentEquals(button.getText()));
            button.performClick();

            // Reading the theme back from the default preferences confirms the click stored an
            // ExternalKeyboardTheme rather than some other KeyboardTheme.
            final KeyboardTheme theme = SettingsValues.getKeyboardTheme(app, PreferenceManager.getDefaultSharedPreferences(app));
            assertTrue(theme instanceof ExternalKeyboardTheme);
            final FrameLayout frame = new FrameLayout(caller);
            new DemoKeyboard(caller).showDemoKeyboardView(caller, frame, SettingsValues.getCurrent(), theme);
            final MainKeyboardView view = (MainKeyboardView) frame.findViewById(R.id.keyboard_view);
            // AT_MOST specs cap the keyboard at 1000 by 600 pixels while letting it choose a
            // smaller size. The bitmap then takes whatever size layout gave the view.
            view.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
            final Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            view.draw(new Canvas(bitmap));

            // The top-left pixel must be exactly the theme's background colour.
            assertEquals(BACKGROUND, bitmap.getPixel(0, 0));
            // Counts only pixels exactly equal to the key text colour, so blended glyph edges are
            // not counted. A single match is enough to show the colour reached the keys.
            int keyText = 0;
            for (int y = 0; y < bitmap.getHeight(); y++) {
                for (int x = 0; x < bitmap.getWidth(); x++) {
                    keyText += bitmap.getPixel(x, y) == KEY_TEXT ? 1 : 0;
                }
            }
            assertTrue(keyText > 0);
        } finally {
            server.stop();
        }
    }
}
