package com.quadeno.laban.gif.keyboard;

import static com.quadeno.laban.gif.StickerTestUtils.counted;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.storePacks;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;

import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.persistent.RecentStickerProvider;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.InputStream;

/**
 * The sticker palette of the keyboard: the packs of stickers.db, opened on the pack a promote
 * event names; a sticker tapped goes to the editor as rich content (a PNG through the
 * FileProvider), joins the recents and is counted.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerPaletteTest {

    @Test
    public void aTappedStickerIsCommittedAsRichContentAndJoinsTheRecents() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final String face = uploadFace(app, Color.RED, null);
            storePacks(app);
            final StickerKeyboard keyboard = new StickerKeyboard();
            keyboard.ime.onCustomRequest(-18);
            waitFor(() -> keyboard.view(R.id.pager) != null);
            final ViewPager packs = (ViewPager) keyboard.view(R.id.pager);
            // Recents first, then the packs; the palette opens on the pack the server promotes.
            assertEquals(4, packs.getAdapter().getCount());
            assertEquals(3, packs.getCurrentItem());
            waitFor(() -> current(packs) != null && current(packs).findViewHolderForAdapterPosition(0) != null);
            assertEquals(2, current(packs).getAdapter().getItemCount());
            current(packs).findViewHolderForAdapterPosition(0).itemView.performClick();

            waitFor(() -> !keyboard.committed.isEmpty());
            assertEquals("image/png", keyboard.committedTypes.get(0));
            assertEquals("com.quadeno.laban.gif.fileprovider", keyboard.committed.get(0).getAuthority());
            try (InputStream in = app.getContentResolver().openInputStream(keyboard.committed.get(0))) {
                assertEquals(240, BitmapFactory.decodeStream(in).getWidth());
            }
            assertEquals(face + "-301", RecentStickerProvider.getInstance(app).getStickers().get(0).id);
            assertTrue(counted(app, "kb_stc_301"));
        } finally {
            server.stop();
        }
    }

    /** The grid of the page on screen, once it is laid out. */
    private static RecyclerView current(ViewPager pager) {
        for (int i = 0; i < pager.getChildCount(); i++) {
            final RecyclerView grid = (RecyclerView) pager.getChildAt(i);
            if (grid.getWidth() > 0 && grid.getLeft() == pager.getScrollX()) {
                return grid;
            }
        }
        return null;
    }
}
