package com.quadeno.inputmethod.labankey.themestore.activity;

import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.click;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.clickMenuItem;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.findText;
import static com.quadeno.inputmethod.labankey.themestore.StoreTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.StoreTestSupport;
import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.labankey.billing.BillingHelper;

import localserver.LocalServer;
import localserver.ThemeStoreHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ThemePreviewActivityTest {
    private LocalServer mServer;
    private ThemeStoreHost mHost;
    private ThemeSettingsActivity mStore;

    /**
     * Each test starts a fresh store server, with storage and network prepared, and keeps the
     * handle of the API host so it can add themes and read counters.
     */
    @Before
    public void setUp() throws Exception {
        mServer = StoreTestSupport.startStore();
        mHost = mServer.host("api.themestore.example");
    }

    /**
     * The extra opens the activity on its store tab; setup() takes it through create, start and
     * resume.
     */
    private void openStore() {
        final Intent intent = new Intent(RuntimeEnvironment.getApplication(), ThemeSettingsActivity.class)
                .putExtra(ThemeSettingsActivity.EXTRA_OPEN_STORE, true);
        mStore = Robolectric.buildActivity(ThemeSettingsActivity.class, intent).setup().get();
    }

    @After
    public void tearDown() {
        mServer.stop();
    }

    /** A store theme tapped in the store opens its preview, which counts a view; a like counts too. */
    @Test
    public void previewCountsAViewAndALike() throws Exception {
        // Adds theme 104 "Sky" to the host before the store opens, so the first listing already
        // includes it.
        mHost.addStoreTheme("104", "com.themestore.example.sky", "Sky", "1", 0xFF87CEEB, 0xFF000000, "", 0);
        openStore();
        final View root = mStore.getWindow().getDecorView();
        waitFor(() -> findText(root, "Sky") != null);
        click(findText(root, "Sky"));
        // The store starts the preview for a result; Robolectric records the intent, and the
        // activity is built from it here.
        final ThemePreviewActivity preview = Robolectric.buildActivity(ThemePreviewActivity.class,
                shadowOf(mStore).getNextStartedActivityForResult().intent).setup().get();
        assertEquals("Sky", ((TextView) preview.findViewById(R.id.tvTitle)).getText().toString());
        // The view count reaches the server asynchronously, hence the wait rather than a direct
        // check.
        waitFor(() -> mHost.storeTheme("104").views == 1);

        preview.findViewById(R.id.viewLike).performClick();
        waitFor(() -> mHost.storeTheme("104").likes == 1);
        // The like is also saved locally under the theme id.
        assertTrue(DBHelper.getInstance(preview).isLiked("104"));
    }

    /** A download that ends while the preview is stopped shows "Use" on return, and Use applies it. */
    @Test
    public void aDownloadEndedWhileStoppedCanBeUsedOnReturn() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        mHost.addStoreTheme("104", "com.themestore.example.sky", "Sky", "1", 0xFF87CEEB, 0xFF000000, "", 0);
        openStore();
        final View root = mStore.getWindow().getDecorView();
        waitFor(() -> findText(root, "Sky") != null);
        click(findText(root, "Sky"));
        final ActivityController<ThemePreviewActivity> controller = Robolectric.buildActivity(
                ThemePreviewActivity.class, shadowOf(mStore).getNextStartedActivityForResult().intent).setup();
        final TextView button = (TextView) controller.get().findViewById(R.id.install_btn);
        button.performClick();
        // Stopping before the download ends means the completion broadcast arrives while the
        // preview is not in the foreground.
        controller.pause().stop();
        StoreTestSupport.completeDownload(app);
        // An id of -1 means no download is in progress, so the store has handled the completed
        // file.
        waitFor(() -> ThemeDownloadManager.getInstance(app).getIdDownloading() == -1);

        // On return the preview must update its state itself, so the button now reads "Use".
        controller.restart().resume();
        assertEquals(app.getString(R.string.themestore_use), button.getText().toString());
        button.performClick();
        // Using the theme stores its package name as the keyboard's current theme.
        assertEquals("com.themestore.example.sky", SettingsValues.getThemeId(app,
                PreferenceManager.getDefaultSharedPreferences(app)).packageName);
    }

    /** Buying a paid theme from the store list while billing answers unpaid leaves it locked. */
    @Test
    public void aPaidThemeStaysLockedWhileUnpaid() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        openStore();
        final View root = mStore.getWindow().getDecorView();
        waitFor(() -> findText(root, "Gold") != null);
        // Walks up from the title until a parent contains the price view, which gives the theme's
        // row in the list.
        View row = findText(root, "Gold");
        while (row.findViewById(R.id.tvPrice) == null) {
            row = (View) row.getParent();
        }
        final TextView price = (TextView) row.findViewById(R.id.tvPrice);
        final CharSequence label = price.getText();
        // Tapping the price opens a popup menu; its "buy" item is chosen below.
        price.performClick();
        waitFor(() -> true);
        clickMenuItem(mStore.getString(R.string.themestore_buy));
        waitFor(() -> true);

        // The store fragments hear which theme is being bought; nothing is downloaded.
        boolean heard = false;
        for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
            heard |= "extra_purchase_theme".equals(broadcast.getAction());
        }
        assertTrue(heard);
        // Billing reports the product unpaid, so nothing is bought or downloaded and the price
        // label stays as it was.
        assertFalse(BillingHelper.isPurchased(app, "com.themestore.example.gold.sku"));
        assertEquals(-1, ThemeDownloadManager.getInstance(app).getIdDownloading());
        assertEquals(label, price.getText());
    }
}
