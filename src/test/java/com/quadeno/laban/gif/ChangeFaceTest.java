/*
 * Drives ChangeFaceActivity against a LocalServer after two faces are uploaded: a first one that
 * becomes the default face and a second one in the library. Choosing the library face for Happy
 * stores it on the server and flags the home screen to reload. The sticker pack then uses that
 * face for Happy's sticker, while the next sticker keeps the default face. A confirmed long press
 * sets Happy's face back to "-1", and its sticker returns to the default face.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;

import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.persistent.EmoList;
import com.quadeno.laban.gif.persistent.Emotion;
import com.quadeno.laban.gif.sticker.Pack;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * The face screen: the default face and the five emotions from the server; a face chosen for an
 * emotion goes to that emotion's stickers, and a long press takes it away again.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChangeFaceTest {
    /**
     * Waits until the list has bound a holder at that position, because
     * findViewHolderForAdapterPosition gives null for a row that is not laid out yet.
     */
    private static RecyclerView.ViewHolder holder(RecyclerView list, int position) throws Exception {
        waitFor(() -> list.findViewHolderForAdapterPosition(position) != null);
        return list.findViewHolderForAdapterPosition(position);
    }

    /**
     * Fetches the emotion list through StickerAPI and returns the face id set for Happy. The test
     * waits for this id to become "-1" once the face is unset.
     */
    private static String happyFace(Application app) throws Exception {
        final EmoList emotions = StickerAPI.getEmoList(app, null);
        return emotions.getFaceforEmotion(Emotion.HAPPY).id;
    }

    @Test
    public void aFaceChosenForHappyGoesToTheHappyStickersAndALongPressUnsetsIt() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            final String first = uploadFace(app, Color.RED, null);
            // The first upload passes null and is later checked to be mDefaultFace; the second
            // goes to Emotion.LIBRARY.
            final String second = uploadFace(app, Color.BLUE, Emotion.LIBRARY);

            final ChangeFaceActivity screen = Robolectric.buildActivity(ChangeFaceActivity.class).setup().get();
            final RecyclerView emotions = screen.findViewById(R.id.emoView);
            // Six rows put the default face at position 0 and Happy at position 1.
            waitFor(() -> emotions.getAdapter().getItemCount() == 6);

            // Happy, then the newest face of the library.
            holder(emotions, 1).itemView.findViewById(R.id.emo_face).performClick();
            final RecyclerView faces = screen.findViewById(R.id.faceView);
            // The two uploaded faces are offered, and the first one is the default face.
            waitFor(() -> faces.getAdapter().getItemCount() == 2);
            assertEquals(first, ChangeFaceActivity.mDefaultFace);
            holder(faces, 0).itemView.findViewById(R.id.face).performClick();
            // Waits until the server reports the library face for Happy and the emotion list is
            // back, visible, with all six rows.
            waitFor(() -> second.equals(happyFace(app)) && emotions.getAdapter().getItemCount() == 6
                    && emotions.getVisibility() == android.view.View.VISIBLE);
            assertTrue(MainActivity.mShouldReload);

            // The happy stickers now show that face; the others keep the default one.
            final Pack feelings = StickerAPI.getStickerPack(app, true).get(1);
            assertEquals(second + "-201", feelings.get(0).id);
            assertEquals(first + "-202", feelings.get(1).id);

            // A long press on Happy, confirmed, leaves the emotion without a face.
            holder(emotions, 1).itemView.findViewById(R.id.emo_face).performLongClick();
            // The long press opens a confirmation dialog, and its positive button confirms the
            // removal.
            final Dialog dialog = ShadowDialog.getLatestDialog();
            ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            waitFor(() -> "-1".equals(happyFace(app)));
            assertEquals(first + "-201", StickerAPI.getStickerPack(app, true).get(1).get(0).id);
        } finally {
            server.stop();
        }
    }
}
