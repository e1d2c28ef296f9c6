/*
 * Covers MainActivity's home screen against a LocalServer. The first test points Servers.PROPERTY
 * at the address of a server that has already been stopped, so the first load fails and Retry is
 * shown. After a new server starts, Retry loads four packs into stickers.db and shows five pages,
 * and a second home built offline then shows four pages. The other tests tap Retry while the user
 * swipes during a reload, and hand a taken photo to the home screen to check that its upload
 * leaves no temp_ file behind.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.DEVICE_ID;
import static com.quadeno.laban.gif.StickerTestUtils.LOGIN_DEVICE;
import static com.quadeno.laban.gif.StickerTestUtils.offline;
import static com.quadeno.laban.gif.StickerTestUtils.photo;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.view.PromoteStickersAdapter;

import localserver.LocalServer;
import localserver.StickerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

/**
 * The launcher's home: a failed fetch leaves Retry usable, packs come from the server into
 * stickers.db with the promoted page first, and the home opens offline from the database.
 */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    /**
     * Page count of the sticker-pack pager's adapter.
     */
    private static int pages(MainActivity activity) {
        return ((ViewPager) activity.findViewById(R.id.pager_sticker_pack)).getAdapter().getCount();
    }

    /**
     * Searches the pager's attached children for the grid whose adapter is a
     * PromoteStickersAdapter. It returns null while that page is not attached.
     */
    private static RecyclerView promotedList(MainActivity activity) {
        final ViewGroup pager = activity.findViewById(R.id.pager_sticker_pack);
        for (int i = 0; i < pager.getChildCount(); i++) {
            final RecyclerView list = pager.getChildAt(i).findViewById(R.id.grid_sticker);
            if (list.getAdapter() instanceof PromoteStickersAdapter) {
                return list;
            }
        }
        return null;
    }

    @Test
    public void packsComeFromTheServerIntoTheDatabaseAndOpenOffline() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);

        // The server can't be reached: the overlay goes and Retry can be tapped.
        final LocalServer gone = LocalServer.start();
        // The server is started and then stopped at once, which gives an address where nothing
        // answers; Servers.PROPERTY is then set to that address.
        final String goneUrl = gone.url();
        gone.stop();
        System.setProperty(Servers.PROPERTY, goneUrl);
        final ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
        final MainActivity home = first.get();
        waitFor(() -> home.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, home.findViewById(R.id.layout_loading).getVisibility());
        assertEquals(app.getString(R.string.no_internet_connection),
                ((android.widget.TextView) home.findViewById(R.id.tvEmptyTitle)).getText().toString());

        final LocalServer server = LocalServer.start();
        try {
            home.findViewById(R.id.btnRetry).performClick();
            // Four packs in the database make five pages, because the promoted page is added in
            // front. The tab count of six adds the arrange tab to those.
            waitFor(() -> Stickers.getInstance(app).getStickerPacks().size() == 4
                    && home.findViewById(R.id.layout_loading).getVisibility() == View.GONE
                    && pages(home) == 5);
            final List<Pack> packs = Stickers.getInstance(app).getStickerPacks();
            assertEquals("recent", packs.get(0).id);
            assertEquals("1", packs.get(1).id);
            assertEquals(3, packs.get(1).size());
            // No face uploaded yet: the stickers show the server's blank face, "0".
            assertEquals("0-101", packs.get(1).get(0).id);
            assertEquals(View.GONE, home.findViewById(R.id.empty_view).getVisibility());
            // The promoted page comes first and lists the promoted pack.
            waitFor(() -> promotedList(home) != null);
            assertEquals(1, promotedList(home).getAdapter().getItemCount());
            // Tabs: the promoted page, recent, three packs and "arrange".
            assertEquals(6, ((RecyclerView) home.findViewById(R.id.recycler_sticker_tabs)).getAdapter().getItemCount());
        } finally {
            server.stop();
        }
        // The first home is torn down before the offline one is built.
        first.pause().stop().destroy();

        // Offline, the home opens from stickers.db.
        offline(app);
        final MainActivity offlineHome = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Offline there are four pages, one for each stored pack, with no promoted page in front.
        waitFor(() -> pages(offlineHome) == 4);
        assertEquals(View.GONE, offlineHome.findViewById(R.id.empty_view).getVisibility());
        assertTrue(offlineHome.findViewById(R.id.recycler_sticker_tabs).getVisibility() == View.VISIBLE);
    }

    @Test
    public void swipingWhileRetryReloadsThePromotedPacks() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> pages(home) == 5 && home.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
            // Retry is tapped over the packs, and the user swipes on while the promoted packs
            // load again.
            home.findViewById(R.id.btnRetry).performClick();
            ((ViewPager) home.findViewById(R.id.pager_sticker_pack)).setCurrentItem(1);
            // After Retry and the swipe to page 1, the home has to settle back to five pages with
            // the loading overlay gone.
            waitFor(() -> pages(home) == 5 && home.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aTakenPhotoBecomesTheFaceLeavingNoTempFile() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        final LocalServer server = LocalServer.start();
        try {
            final MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
            waitFor(() -> home.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
            home.findViewById(R.id.btn_camera).performClick();
            // The started camera intent is answered directly with RESULT_OK and the photo's path
            // in EXTRA_TAKEN_IMAGE_PATH, so no camera screen is built.
            shadowOf(home).receiveResult(shadowOf(home).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                    new Intent().putExtra(CameraActivity.EXTRA_TAKEN_IMAGE_PATH, photo(app, Color.RED).getPath()));
            final StickerHost host = server.host("api.example");
            waitFor(() -> host.faces(LOGIN_DEVICE, DEVICE_ID).size() == 1
                    && home.findViewById(R.id.layout_loading).getVisibility() == View.GONE);
            // The filter keeps only names that start with temp_, and zero of them means the upload
            // removed its temporary file.
            assertEquals(0, app.getFilesDir().list((dir, name) -> name.startsWith("temp_")).length);
        } finally {
            server.stop();
        }
    }
}
