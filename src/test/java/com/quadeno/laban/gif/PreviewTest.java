/*
 * Drives the face-change flow end to end against a local server. Two faces are uploaded, the
 * second tagged for the library, and the server's packs are stored. The share screen then opens on
 * the first face's "-101" sticker, and its change-face button must start the preview screen for a
 * result. There, picking the second face only previews it, and the done button finishes with
 * RESULT_OK. That result is handed back to the share screen by hand, after which the share
 * screen's static sticker, stickers.db and the server's first pack must all carry the second
 * face's id.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.storePacks;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;

import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.Emotion;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Sticker;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;

/**
 * Preview from the share screen: a sticker shown with another face of the library, then kept
 * with it; the share screen and stickers.db take the new sticker.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewTest {
    @Test
    public void aStickerPreviewedWithAnotherFaceKeepsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final String first = uploadFace(app, Color.RED, null);
            final String second = uploadFace(app, Color.BLUE, Emotion.LIBRARY);
            storePacks(app);
            // getSticker reads stickers.db, so storePacks must run first to fill it from the
            // server's packs; the same "-101" suffix names this sticker under either face.
            final Sticker hello = Stickers.getInstance(app).getSticker(first + "-101");

            final ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                    new Intent(app, ShareActivity.class).putExtra(ShareActivity.EXTRA_STICKER, hello)).setup().get();
            share.findViewById(R.id.btn_changeface).performClick();
            // Robolectric records the started activity instead of launching it, so the preview is
            // built below from this recorded intent.
            final ShadowActivity.IntentForResult toPreview = shadowOf(share).getNextStartedActivityForResult();
            assertEquals(PreviewActivity.class.getName(), toPreview.intent.getComponent().getClassName());

            final PreviewActivity preview = Robolectric.buildActivity(PreviewActivity.class, toPreview.intent)
                    .setup().get();
            final RecyclerView faces = preview.findViewById(R.id.recycleView);
            // The default face (as an emotion cell), then the other face of the library.
            waitFor(() -> faces.getAdapter().getItemCount() == 2 && faces.findViewHolderForAdapterPosition(1) != null);
            // Position 0 is the default face shown as an emotion cell, so position 1 is the second
            // face.
            faces.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.face).performClick();
            // The item count still being 2 after the progress view hides shows that the preview
            // finished without the list changing.
            waitFor(() -> preview.findViewById(R.id.progress).getVisibility() != android.view.View.VISIBLE
                    && faces.getAdapter().getItemCount() == 2);
            // Only shown so far: the server still gives the sticker its default face.
            assertEquals(first + "-101", StickerAPI.getStickerPack(app, true).get(0).get(0).id);

            preview.findViewById(R.id.tvDone).performClick();
            waitFor(preview::isFinishing);
            assertEquals(Activity.RESULT_OK, shadowOf(preview).getResultCode());
            // A result is not passed between separately built activities, so the preview's result
            // intent is fed to the share screen together with the original request intent.
            shadowOf(share).receiveResult(toPreview.intent, Activity.RESULT_OK, shadowOf(preview).getResultIntent());

            assertEquals(second + "-101", ShareActivity.mSticker.id);
            assertNotNull(Stickers.getInstance(app).getSticker(second + "-101"));
            assertEquals(second + "-101", StickerAPI.getStickerPack(app, true).get(0).get(0).id);
        } finally {
            // Stopping the server in finally keeps a failed assertion from leaving it running for
            // the next test.
            server.stop();
        }
    }
}
