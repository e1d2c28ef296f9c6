package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.DEVICE_ID;
import static com.quadeno.laban.gif.StickerTestUtils.LOGIN_DEVICE;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.quadeno.laban.gif.persistent.Emotion;

import localserver.LocalServer;
import localserver.StickerHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Collections;

/**
 * The face library: a long press starts selecting, taps add faces, and the delete bar removes
 * them all at once; removing a face stickers use makes the other screens reload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    private static void click(RecyclerView list, int position, boolean longPress) throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        final android.view.View face = list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.face);
        if (longPress) {
            face.performLongClick();
        } else {
            face.performClick();
        }
    }

    @Test
    public void selectedFacesAreDeletedTogether() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            uploadFace(app, Color.RED, null);
            final String second = uploadFace(app, Color.GREEN, Emotion.LIBRARY);
            uploadFace(app, Color.BLUE, Emotion.LIBRARY);

            final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            final RecyclerView faces = library.findViewById(R.id.recycleView);
            waitFor(() -> faces.getAdapter().getItemCount() == 3);

            // Newest first: the third face, then the first one (the default face).
            click(faces, 0, true);
            click(faces, 2, false);
            library.findViewById(R.id.layout_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> faces.getAdapter().getItemCount() == 1);

            final StickerHost host = server.host("api.example");
            assertEquals(Collections.singletonList(second), host.faces(LOGIN_DEVICE, DEVICE_ID));
            assertEquals(second, ChangeFaceActivity.mDefaultFace);
            // The default face went, so the home and face screens reload.
            assertTrue(MainActivity.mShouldClearData);
            assertTrue(ChangeFaceActivity.mShouldReload);
        } finally {
            server.stop();
        }
    }
}
