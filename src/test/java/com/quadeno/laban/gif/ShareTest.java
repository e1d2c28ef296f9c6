package com.quadeno.laban.gif;

import static com.quadeno.laban.gif.StickerTestUtils.counted;
import static com.quadeno.laban.gif.StickerTestUtils.signedInOnWifi;
import static com.quadeno.laban.gif.StickerTestUtils.storePacks;
import static com.quadeno.laban.gif.StickerTestUtils.uploadFace;
import static com.quadeno.laban.gif.StickerTestUtils.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.View;

import com.quadeno.laban.gif.persistent.RecentStickerProvider;
import com.quadeno.laban.gif.persistent.StickerExporterImpl;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.sticker.provider.StickerExporter;

import localserver.LocalServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.InputStream;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The share screen: the sticker goes to Zalo as a FileProvider URI the app may read, is saved to
 * the Zamoji folder, and both are counted in the usage log under Zalo's and the download's codes.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ShareTest {

    @Test
    public void aStickerIsSharedToZaloAndSaved() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        // Zalo is installed and takes shared images.
        final ResolveInfo zalo = new ResolveInfo();
        zalo.activityInfo = new ActivityInfo();
        zalo.activityInfo.packageName = "com.zing.zalo";
        zalo.activityInfo.name = "com.zing.zalo.Share";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("image/*"), zalo);
        final LocalServer server = LocalServer.start();
        try {
            final String face = uploadFace(app, Color.RED, null);
            storePacks(app);
            final Sticker hello = Stickers.getInstance(app).getSticker(face + "-101");
            final ShareActivity share = Robolectric.buildActivity(ShareActivity.class,
                    new Intent(app, ShareActivity.class).putExtra(ShareActivity.EXTRA_STICKER, hello)).setup().get();
            assertEquals(View.VISIBLE, share.findViewById(R.id.btn_share_zalo).getVisibility());
            assertEquals(View.GONE, share.findViewById(R.id.btn_share_fb).getVisibility());

            share.findViewById(R.id.btn_share_zalo).performClick();
            waitFor(() -> shadowOf(share).peekNextStartedActivity() != null);
            final Intent sent = shadowOf(share).getNextStartedActivity();
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals("com.zing.zalo", sent.getPackage());
            final Uri uri = sent.getParcelableExtra(Intent.EXTRA_STREAM);
            assertEquals("com.quadeno.laban.gif.fileprovider", uri.getAuthority());
            final Bitmap image;
            try (InputStream in = app.getContentResolver().openInputStream(uri)) {
                image = BitmapFactory.decodeStream(in);
            }
            assertEquals(240, image.getWidth());
            assertEquals(hello.id, RecentStickerProvider.getInstance(app).getStickers().get(0).id);

            shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            share.findViewById(R.id.btn_download1).performClick();
            final File saved = new File(new File(Environment.getExternalStorageDirectory(), "Zamoji"), hello.id + ".png");
            // The PNG is written on a thread of its own; the toast tells that it is done.
            waitFor(() -> ("Saved to: " + saved.getPath()).equals(String.valueOf(ShadowToast.getTextOfLatestToast())));
            assertNotNull(BitmapFactory.decodeFile(saved.getPath()));

            // The counts are written on threads of their own too. Zalo's share is counted as Zalo's.
            waitFor(() -> counted(app, "dwn_101") && counted(app, "shr_zl_101") && counted(app, "share_zl"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void aStickerWhoseImageCannotBeReadIsNotSavedAndLeavesNoCacheFile() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        signedInOnWifi(app);
        final LocalServer server = LocalServer.start();
        try {
            // The server answers with a file that is not an image. The share screen's download
            // button saves through StickerExporterImpl.
            final Sticker broken = new Sticker();
            broken.id = "0-101";
            broken.image = new Image.UrlImage("https://files.example/sticker-version.info");
            final AtomicReference<Exception> failure = new AtomicReference<>();
            StickerExporterImpl.saveToDisk(app, broken, new StickerExporter.GetUriCallbackImpl() {
                @Override
                public void onFailed(Exception e) {
                    failure.set(e);
                }
            });
            waitFor(() -> failure.get() != null);
            // Nothing is kept that would stand for this sticker's image once the server mends it.
            assertFalse(new File(new File(app.getCacheDir(), "img"), broken.id).exists());
        } finally {
            server.stop();
        }
    }
}
