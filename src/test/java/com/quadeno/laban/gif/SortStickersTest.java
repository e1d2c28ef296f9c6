/*
 * Checks that pack order set on the sort screen reaches the home. The home is built and kept
 * paused while the sort screen, started from its last tab, moves the third pack to the top and
 * saves on back. Resuming the home must rebuild MainActivity.mSortedStickers in the saved order.
 * The saved preference string links the two screens.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import com.quadeno.laban.gif.api.StickerConfig;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Pack;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

/**
 * Sorting packs: the home's last tab opens the sort screen, a pack moved there is saved in the
 * new order, and the home rebuilds its tabs in that order when it comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class SortStickersTest {
    /**
     * Reads pack ids in order from the home's static sorted list, so its toString looks like "[3,
     * 1, 2]".
     */
    private static List<String> sortedIds() {
        final List<String> ids = new ArrayList<>();
        for (Pack pack : MainActivity.mSortedStickers) {
            ids.add(pack.id);
        }
        return ids;
    }

    @Test
    public void aPackMovedToTheTopComesFirstOnTheHome() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
            final MainActivity home = controller.get();
            final RecyclerView tabs = home.findViewById(R.id.recycler_sticker_tabs);
            // stickers.db holds four packs while the saved order lists three ids, and the sort
            // screen below shows three rows; position 5 must be laid out before it can be clicked.
            waitFor(() -> Stickers.getInstance(app).getStickerPacks().size() == 4
                    && tabs.getAdapter().getItemCount() == 6
                    && tabs.findViewHolderForAdapterPosition(5) != null);
            assertEquals("1;2;3", StickerConfig.getStringPref(app, SortStickersActivity.SORT_LIST_STICKERS, ""));

            tabs.findViewHolderForAdapterPosition(5).itemView.performClick();
            final Intent toSort = shadowOf(home).getNextStartedActivity();
            assertEquals(SortStickersActivity.class.getName(), toSort.getComponent().getClassName());
            // Pausing the home now lets the later resume rebuild the tabs from the new order.
            controller.pause();

            final SortStickersActivity sort = Robolectric.buildActivity(SortStickersActivity.class, toSort).setup().get();
            assertEquals(3, ((RecyclerView) sort.findViewById(R.id.recycleView)).getAdapter().getItemCount());
            // What a drag of the third pack to the top does.
            sort.movePack(2, 0);
            // The order is saved when the back button is pressed, as the next line checks.
            sort.findViewById(R.id.btn_back).performClick();
            assertEquals("3;1;2", StickerConfig.getStringPref(app, SortStickersActivity.SORT_LIST_STICKERS, ""));

            controller.resume();
            // The rebuild after resume may finish later, so the test polls until the list matches.
            waitFor(() -> "[3, 1, 2]".equals(sortedIds().toString()));
        } finally {
            server.stop();
        }
    }
}
