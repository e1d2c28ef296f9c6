/*
 * Drives the keyboard's sticker search against the local server: after sign-in, a bound sticker
 * provider, an uploaded face and stored packs, a custom request to the input method opens the
 * search view. The test then waits for the keyword list, taps one keyword, waits for its single
 * result and taps that, checking the committed PNG and the recents. Each step waits on state the
 * step before created, so the order matters. The server is stopped in finally so a failed
 * assertion does not leave it running.
 */
package com.quadeno.laban.gif.keyboard;

import static com.quadeno.laban.gif.StickerTestUtils.bindStickerProvider;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.storePacks;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.persistent.RecentStickerProvider;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The keyboard's sticker search: it binds this app's sticker provider, offers its keywords, and a
 * keyword tapped shows the found stickers; one tapped goes to the editor and to the recents.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerSearchAddonTest {
    @Test
    public void aKeywordFindsStickersAndOneIsSent() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        // Done before the keyboard is built, so the search has this app's provider to reach once
        // it opens.
        bindStickerProvider(app);
        final LocalServer server = LocalServer.start();
        try {
            // The returned face id prefixes every sticker id, so the sticker sent later is
            // expected as face + "-201".
            final String face = uploadFace(app, Color.RED, null);
            storePacks(app);
            final StickerKeyboard keyboard = new StickerKeyboard();
            keyboard.ime.onCustomRequest(39, null);
            // While the search view is open the emoji button stays hidden; the last step checks
            // that it comes back.
            assertEquals(View.GONE, keyboard.view(R.id.btn_open_emoji).getVisibility());
            final RecyclerView list = (RecyclerView) keyboard.view(R.id.recycler_search_result);
            // findViewHolderForAdapterPosition returns null until the item is laid out, so the
            // test waits both for all ten keywords and for position 3 to be bound.
            waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 10
                    && list.findViewHolderForAdapterPosition(3) != null);
            final View keyword = list.findViewHolderForAdapterPosition(3).itemView;
            // Position 3 is the fourth keyword; the provider service hands out the same list in
            // the same order.
            assertEquals("vui", ((TextView) keyword).getText().toString());
            keyword.performClick();

            // After the tap the same list shows results instead of keywords: one sticker, waited
            // for until its image view exists.
            waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null
                    && list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img) != null);
            list.findViewHolderForAdapterPosition(0).itemView.performClick();
            waitFor(() -> !keyboard.committed.isEmpty());
            assertEquals("image/png", keyboard.committedTypes.get(0));
            // The sent sticker is at index 0 of the recents.
            assertEquals(face + "-201", RecentStickerProvider.getInstance(app).getStickers().get(0).id);

            // Back to the letters: the sticker buttons come back.
            keyboard.view(R.id.btn_open_keyboard).performClick();
            waitFor(() -> keyboard.view(R.id.btn_open_emoji).getVisibility() == View.VISIBLE);
        } finally {
            server.stop();
        }
    }
}
