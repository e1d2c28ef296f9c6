/*
 * Acts as another app calling StickerProviderService over its raw binder. The service is built
 * with the bind action, and each call is a hand-made transaction that writes the interface token
 * and an optional string, then reads a typed array from the reply. The state set up first (an
 * uploaded face, stored packs and the sort order "3;1;2") is what transactions 2 to 5 return:
 * packs in sorted order, the stickers of pack "1", search results and keywords.
 */
package com.quadeno.laban.sticker.provider;

import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.storePacks;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.os.IBinder;
import android.os.Parcel;

import com.quadeno.laban.gif.SortStickersActivity;
import com.quadeno.laban.gif.api.StickerConfig;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The sticker provider as another app calls it: transactions on the service's binder, with the
 * interface token and the parcels of the protocol (IPack and ISticker: id, then image URL).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StickerProviderServiceTest {
    /**
     * Interface token written at the head of every request; it must equal the name the service's
     * binder expects.
     */
    private static final String DESCRIPTOR = "com.quadeno.laban.sticker.provider.IStickerProvider";

    /** One call as the other app's proxy makes it: token, arguments, then the reply. */
    private static Parcel call(IBinder binder, int method, String argument) throws Exception {
        final Parcel data = Parcel.obtain();
        final Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(DESCRIPTOR);
        // Calls for packs and keywords take no argument and send the token alone.
        if (argument != null) {
            data.writeString(argument);
        }
        // The transaction code is FIRST_CALL_TRANSACTION plus the method number; for example,
        // method 2 asks for the packs. transact returns false for a code the binder does not
        // handle, so the assertion catches a wrong number.
        assertTrue(binder.transact(IBinder.FIRST_CALL_TRANSACTION + method, data, reply, 0));
        data.recycle();
        // The reply's position is left at the end after the service writes it, so it is rewound
        // before reading.
        reply.setDataPosition(0);
        // Throws if the service wrote an exception into the reply and otherwise skips that header,
        // so the caller can read the result right after.
        reply.readException();
        return reply;
    }

    @Test
    public void anotherAppGetsPacksStickersKeywordsAndSearchResults() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final String face = uploadFace(app, Color.RED, null);
            storePacks(app);
            // Pack ids are separated by semicolons, so the first pack returned is expected to be
            // "3".
            StickerConfig.setStringPref(app, SortStickersActivity.SORT_LIST_STICKERS, "3;1;2");
            final IBinder binder = Robolectric.buildService(StickerProviderService.class,
                    new Intent("com.quadeno.laban.sticker.provider.BIND")).create().get().onBind(null);

            // Packs in the order the user sorted them.
            final IPack[] packs = call(binder, 2, null).createTypedArray(IPack.CREATOR);
            assertEquals(3, packs.length);
            assertEquals("3", packs[0].id);
            // Each image URL is built on the api host from the pack or sticker id.
            assertEquals("https://api.example/sticker/pack.png?id=3", packs[0].imageUrl);

            final ISticker[] stickers = call(binder, 3, "1").createTypedArray(ISticker.CREATOR);
            assertEquals(3, stickers.length);
            assertEquals(face + "-101", stickers[0].id);
            assertEquals("https://api.example/sticker/sticker.png?id=" + face + "-101", stickers[0].imageUrl);

            // A search term that matches exactly one sticker.
            final ISticker[] found = call(binder, 4, "buồn").createTypedArray(ISticker.CREATOR);
            assertEquals(1, found.length);
            assertEquals(face + "-202", found[0].id);

            final String[] keywords = call(binder, 5, null).createStringArray();
            // These are the ten keywords the keyboard search shows, with "vui" at index 3 there
            // too.
            assertEquals(10, keywords.length);
            assertEquals("xin chào", keywords[0]);
            assertEquals("vui", keywords[3]);
        } finally {
            server.stop();
        }
    }
}
