package com.quadeno.inputmethod.labankey.themestore;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.ListView;
import android.widget.TextView;

import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.laban.gif.StickerTestUtils;

import localserver.LocalServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowStatFs;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** What the theme store tests share: a device online with storage, the store, DownloadManager's part. */
public final class StoreTestSupport {
    private StoreTestSupport() {
    }

    /** Wi-Fi up, external storage with room, storage permission, the download provider; the store running. */
    public static LocalServer startStore() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        StickerTestUtils.wifi(app);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 1 << 20, 1 << 19, 1 << 19);
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        final PackageInfo provider = new PackageInfo();
        provider.packageName = "com.android.providers.downloads";
        shadowOf(app.getPackageManager()).installPackage(provider);
        return LocalServer.start();
    }

    /** Idles the main looper until the condition holds, for at most ten seconds. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Plays the system DownloadManager for the theme being downloaded: fetches its file to the
     * request's destination, marks it successful and broadcasts DOWNLOAD_COMPLETE.
     */
    public static void completeDownload(Context context) throws Exception {
        final long id = ThemeDownloadManager.getInstance(context).getIdDownloading();
        final DownloadManager.Request request = shadowOf(context.getSystemService(DownloadManager.class))
                .getRequest(id);
        final ShadowDownloadManager.ShadowRequest shadow = shadowOf(request);
        final File destination = new File(shadow.getDestination().getPath());
        destination.getParentFile().mkdirs();
        try (InputStream in = new URL(shadow.getUri().toString()).openStream()) {
            Files.copy(in, destination.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
    }

    /** Clicks the view, or the nearest parent that takes clicks. */
    public static void click(View view) {
        View target = view;
        while (!target.hasOnClickListeners() && target.getParent() instanceof View) {
            target = (View) target.getParent();
        }
        target.performClick();
    }

    /** Chooses the item with this title in the popup menu on screen. */
    public static void clickMenuItem(CharSequence title) {
        final WindowManagerGlobal windows = WindowManagerGlobal.getInstance();
        for (String name : windows.getViewRootNames()) {
            final View root = windows.getRootView(name);
            if (root.getWidth() == 0) {
                // A popup just shown is laid out on the next frame: lay it out now.
                root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.AT_MOST),
                        View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.AT_MOST));
                root.layout(0, 0, root.getMeasuredWidth(), root.getMeasuredHeight());
            }
            final TextView item = findText(root, title);
            if (item != null) {
                View row = item;
                while (!(row.getParent() instanceof ListView)) {
                    row = (View) row.getParent();
                }
                final ListView list = (ListView) row.getParent();
                final int position = list.getPositionForView(row);
                list.performItemClick(row, position, list.getItemIdAtPosition(position));
                return;
            }
        }
        throw new AssertionError("no menu item " + title);
    }

    /** The first shown TextView under root with this text, or null. */
    public static TextView findText(View root, CharSequence text) {
        if (root instanceof TextView && root.isShown() && text.toString().contentEquals(((TextView) root).getText())) {
            return (TextView) root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                final TextView found = findText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
