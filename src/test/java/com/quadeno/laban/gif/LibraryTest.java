/*
 * Tests LibraryActivity's delete mode against a LocalServer, with faces uploaded through
 * StickerTestUtils. The first test long-presses one face and taps another, confirms the delete,
 * and checks that the server keeps only the middle face. That face becomes the default, and the
 * home and face screens are flagged to reload. The second test sends a raw touch held past the
 * long-press timeout and checks that one face counts as selected. It then checks that Back leaves
 * delete mode with nothing selected, so a later delete opens no dialog.
 */
package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.DEVICE_ID;
import static com.quadeno.laban.gif.StickerTestUtils.LOGIN_DEVICE;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.TextView;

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

import java.time.Duration;
import java.util.Collections;

/**
 * The face library: a long press starts selecting, taps add faces, and the delete bar removes
 * them all at once; removing a face stickers use makes the other screens reload.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /**
     * Waits until the row is bound, then long-clicks or clicks its face view; a long press starts
     * selecting and a plain click adds to the selection.
     */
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
            // Three uploaded faces, listed newest first.
            waitFor(() -> faces.getAdapter().getItemCount() == 3);

            // Newest first: the third face, then the first one (the default face).
            click(faces, 0, true);
            click(faces, 2, false);
            library.findViewById(R.id.layout_delete).performClick();
            ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
            // Only one face is left after the confirmed delete.
            waitFor(() -> faces.getAdapter().getItemCount() == 1);

            final StickerHost host = server.host("api.example");
            // The green face, the second upload, is all the server keeps, and it becomes the
            // default face once the red default is deleted.
            assertEquals(Collections.singletonList(second), host.faces(LOGIN_DEVICE, DEVICE_ID));
            assertEquals(second, ChangeFaceActivity.mDefaultFace);
            // The default face went, so the home and face screens reload.
            assertTrue(MainActivity.mShouldClearData);
            assertTrue(ChangeFaceActivity.mShouldReload);
        } finally {
            server.stop();
        }
    }

    @Test
    public void aFaceHeldAndReleasedStaysSelectedAndBackClearsTheSelection() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            uploadFace(app, Color.RED, null);
            uploadFace(app, Color.GREEN, Emotion.LIBRARY);
            final LibraryActivity library = Robolectric.buildActivity(LibraryActivity.class).setup().get();
            final RecyclerView faces = library.findViewById(R.id.recycleView);
            waitFor(() -> faces.getAdapter().getItemCount() == 2 && faces.findViewHolderForAdapterPosition(0) != null);

            // A finger held on a face, then lifted.
            final View face = faces.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.face);
            // The down and up events share one downTime. Idling the main looper for twice the
            // long-press timeout between them lets the long press fire, so the up event is a
            // release after a hold.
            final long down = SystemClock.uptimeMillis();
            face.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() * 2L));
            face.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
            // Runs the work the up event posted before the count label is read.
            shadowOf(Looper.getMainLooper()).idle();
            final TextView count = library.findViewById(R.id.tv_sellected);
            // The label is the remove_face string formatted with 1, meaning a single face is
            // selected.
            assertEquals(library.getString(R.string.remove_face, 1), count.getText().toString());

            // Back leaves delete mode; choosing to delete again starts with nothing selected.
            library.onBackPressed();
            // The camera button showing again means delete mode has ended. With nothing selected,
            // the trash and delete taps open no dialog, so getLatestDialog stays null.
            assertEquals(View.VISIBLE, library.findViewById(R.id.btn_camera).getVisibility());
            library.findViewById(R.id.ivTrash).performClick();
            library.findViewById(R.id.layout_delete).performClick();
            assertNull(ShadowDialog.getLatestDialog());
        } finally {
            server.stop();
        }
    }
}
