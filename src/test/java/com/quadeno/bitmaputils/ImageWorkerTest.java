/*
 * Checks that the image worker decodes in the background and serves a repeat request for the same
 * key from its cache. waitForLoad polls until the worker clears the task tag on the view. The
 * anonymous subclass counts each processBitmap call, so a second load can be shown to skip
 * decoding.
 */
package com.quadeno.bitmaputils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.quadeno.inputmethod.labankey.base.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageWorkerTest {
    private static void waitForLoad(ImageView view) throws InterruptedException {
        // The worker keeps its pending task in the view's image_worker_task tag, and a null tag
        // means loading is over. 200 rounds of 10 ms cap the wait at about 2 s.
        for (int i = 0; i < 200 && view.getTag(R.id.image_worker_task) != null; i++) {
            Thread.sleep(10);
            // Idling the main looper runs the result hand-off that the background task posts back.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void decodesInTheBackgroundAndServesRepeatsFromTheCache() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final AtomicInteger decodes = new AtomicInteger();
        ImageWorker worker = new ImageWorker(activity) {
            @Override
            protected Bitmap processBitmap(Object data) {
                decodes.incrementAndGet();
                // Each decode makes a new 4x4 bitmap. assertSame below can therefore pass only if
                // the second view received the cached bitmap rather than a second decode.
                return Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
            }
        };
        worker.addImageCache(new ImageCache.ImageCacheParams());
        ImageView first = new ImageView(activity);
        worker.loadImage("theme-a", first);
        waitForLoad(first);
        final Bitmap loaded = ((BitmapDrawable) first.getDrawable()).getBitmap();

        ImageView second = new ImageView(activity);
        worker.loadImage("theme-a", second);
        // There is no wait here, because a cache hit is expected to set the drawable at once.
        assertSame(loaded, ((BitmapDrawable) second.getDrawable()).getBitmap());
        assertEquals(1, decodes.get());
    }
}
