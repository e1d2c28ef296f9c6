/*
 * Drives the theme settings screen's own-themes list against a local store. The download helper
 * fetches a theme package from the store into the themes folder and records it as downloaded, as a
 * finished download would. The tests then inspect and press row controls. Because download reads
 * from the store, each test starts the store first and stops it in finally.
 */
package com.quadeno.inputmethod.labankey.themestore.fragment;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeSettingsActivity;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ThemeSelectFragmentTest {
    /**
     * Depth-first search in child order that returns the first view with the id that isShown
     * reports visible, meaning it and all its ancestors are visible. It returns null when no view
     * qualifies, so hidden copies of an id used in several rows are passed over.
     */
    private static View shown(View root, int id) {
        if (root.getId() == id && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final View found = shown(((ViewGroup) root).getChildAt(i), id);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The store theme's package fetched into the themes folder and recorded as downloaded. */
    private static File download(Application app, String packageName) throws Exception {
        // The file is named by the package alone, without the .apk suffix the store URL uses.
        // Files.copy does not overwrite, so an existing file of that name makes the call throw
        // FileAlreadyExistsException.
        final File file = new File(ThemeDownloadManager.getInstance(app).getDirTheme(), packageName);
        // Servers.map is given the store's public URL, so the request goes wherever the mapping
        // points while the test runs.
        try (InputStream in = new URL(Servers.map(
                "https://api.themestore.example/themes/files/" + packageName + ".apk")).openStream()) {
            Files.copy(in, file.toPath());
        }
        // The package is recorded only after the copy has completed and the stream is closed.
        ThemeDownloadManager.getInstance(app).saveThemePackageDownloaded(packageName);
        return file;
    }

    /** My themes opens with the downloaded theme in use marked. */
    @Test
    public void myThemesOpensWithTheAppliedDownloadedThemeMarked() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            download(app, "com.themestore.example.forest");
            // Only a theme whose package matches is applied. If the list lacks the downloaded
            // package, no theme is set and the final assertion fails.
            for (ThemeInfo theme : ThemeInfo.getThemeList(app)) {
                if ("com.themestore.example.forest".equals(theme.packageName)) {
                    SettingsValues.setThemeInfo(app, theme);
                }
            }
            // Without the open-store extra the activity opens on the user's themes rather than the
            // store listing.
            final ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class,
                    new Intent(app, ThemeSettingsActivity.class)).setup().get();
            final View root = settings.getWindow().getDecorView();
            waitFor(() -> StoreTestSupport.findText(root, "Forest") != null);
            View row = StoreTestSupport.findText(root, "Forest");
            // Climbs from the title to the nearest ancestor holding the selection mark. The mark's
            // visibility is what shows the applied theme.
            while (row.findViewById(R.id.ivSelected) == null) {
                row = (View) row.getParent();
            }
            assertEquals(View.VISIBLE, row.findViewById(R.id.ivSelected).getVisibility());
        } finally {
            server.stop();
        }
    }

    /** My themes: a downloaded pack shows the store's update link, becomes a favourite, is deleted. */
    @Test
    public void aDownloadedThemeOffersItsUpdateAndBecomesAFavourite() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        final LocalServer server = StoreTestSupport.startStore();
        try {
            final ThemeStoreHost host = server.host("api.themestore.example");
            // A pack of two themes, listed as its own group.
            host.storeTheme("101").themeNumber = 2;
            // The package is fetched before the store's version is raised to 2. This makes the
            // store's entry newer than the local copy when the list checks for updates.
            final File file = download(app, "com.themestore.example.red");
            host.storeTheme("101").version = 2;

            final ThemeSettingsActivity settings = Robolectric.buildActivity(ThemeSettingsActivity.class,
                    new Intent(app, ThemeSettingsActivity.class)).setup().get();
            final View root = settings.getWindow().getDecorView();
            waitFor(() -> StoreTestSupport.findText(root, "Red") != null);
            // The version check runs beside the list: a reload shows its result.
            ThemeDownloadManager.getInstance(app).sendActionUpdateTheme("");
            waitFor(() -> shown(root, R.id.text_update) != null);
            // The update link opens the preview by package name, not by the store id 101 used to
            // configure the host.
            shown(root, R.id.text_update).performClick();
            final Intent preview = shadowOf(settings).getNextStartedActivity();
            assertEquals(ThemePreviewActivity.class.getName(), preview.getComponent().getClassName());
            assertEquals("com.themestore.example.red", preview.getStringExtra(ThemePreviewActivity.EXTRA_THEME_ID));

            View row = StoreTestSupport.findText(root, "Red");
            while (row.findViewById(R.id.ivFavorite) == null) {
                row = (View) row.getParent();
            }
            // Compared with the count taken just before the click, so favourites already in the
            // database do not affect the result.
            final int before = DBHelper.getInstance(app).getCountFavoriteThemes();
            row.findViewById(R.id.ivFavorite).performClick();
            assertEquals(before + 1, DBHelper.getInstance(app).getCountFavoriteThemes());

            // Delete from the pack's menu, confirmed: the file goes and the pack leaves the list.
            shown(root, R.id.ivbMore).performClick();
            StoreTestSupport.clickMenuItem(settings.getString(R.string.delete));
            final Dialog confirm = ShadowDialog.getLatestDialog();
            StoreTestSupport.findText(confirm.getWindow().getDecorView(), settings.getString(R.string.yes)).performClick();
            // The file is already gone right after confirming, while the list's removal happens
            // asynchronously and is waited for.
            assertFalse(file.exists());
            waitFor(() -> StoreTestSupport.findText(root, "Red") == null);
        } finally {
            server.stop();
        }
    }
}
