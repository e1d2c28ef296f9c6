/*
 * Saves sticker images to external storage or into the app cache, and turns cached copies into
 * content URIs through the app's FileProvider. Each public entry point starts an AsyncTask: work
 * and any exception are captured in doInBackground, and onPostExecute then calls the supplied
 * GetUriCallback on the main thread with either onFailed or the file or URI. Image data comes from
 * StickerImageLoader, from Glide download-only requests or from a direct URL read, after mapping
 * the sticker URL through Servers.map. fileInDir stops a sticker id from naming a file outside its
 * target folder.
 */
package com.quadeno.laban.sticker.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.target.Target;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankeycloud.FileUtils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

public class StickerExporter {

    /**
     * Results arrive through one method per outcome: onGet for content URIs, onFileSaved for files
     * on external storage, onFailed for any captured exception.
     */
    public interface GetUriCallback {
        void onGet(Uri uri);

        void onFailed(Exception e);

        void onFileSaved(File file);
    }

    /**
     * No-op base so callers override only the callbacks they need.
     */
    public static class GetUriCallbackImpl implements GetUriCallback {

        @Override
        public void onGet(Uri uri) {

        }

        @Override
        public void onFailed(Exception e) {

        }

        @Override
        public void onFileSaved(File file) {

        }
    }

    public static void saveToDisk(final Context context, final ISticker sticker, final GetUriCallback callback) {
        new AsyncTask<Void, Void, File>() {
            // Set on the background thread and read in onPostExecute, which AsyncTask runs after
            // doInBackground has finished.
            Exception e;

            @Override
            protected File doInBackground(Void... params) {

                try {
                    File path = new File(Environment.getExternalStorageDirectory(), "Zamoji");
                    // If the folder cannot be created, the FileOutputStream below throws and that
                    // exception reaches onFailed.
                    if (!path.exists() || path.isFile()) {
                        path.mkdirs();
                    }
                    // The name is the sticker id plus .png; an id such as ../x would resolve
                    // outside the folder, and fileInDir rejects it with an IOException.
                    File file = fileInDir(path, sticker.id + ".png");

                    OutputStream stream = new FileOutputStream(file);
                    boolean saved = false;
                    try {
                        // The bitmap comes from StickerImageLoader's disk cache or the network;
                        // PNG is lossless, so the quality value 85 has no effect.
                        StickerImageLoader.load(context, sticker).compress(Bitmap.CompressFormat.PNG, 85, stream);

                        // Also fetches the original image into Glide's cache; target.get blocks
                        // this background thread until that finishes or throws.
                        FutureTarget<File> target = Glide.with(context)
                                .load(Servers.map(sticker.imageUrl))
                                .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);

                        target.get();
                        saved = true;
                    } finally {
                        stream.close();
                        // A failure at any step before saved is set deletes the partial file, and
                        // the exception then goes on to the outer catch.
                        if (!saved) {
                            file.delete();
                        }
                    }
                    return file;
                } catch (Exception e) {
                    this.e = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(File file) {
                if (callback != null) {
                    if (e != null) {
                        callback.onFailed(e);
                    } else {
                        callback.onFileSaved(file);
                    }
                }
            }
        }.execute();
    }


    public static void saveGifToDisk(final Context context, final ISticker sticker, final GetUriCallback callback) {
        new AsyncTask<Void, Void, File>() {
            Exception e;

            @Override
            protected File doInBackground(Void... params) {
                File file = null;
                try {
                    File path = new File(Environment.getExternalStorageDirectory(), "Zamoji");
                    if (!path.exists() || path.isFile()) {
                        path.mkdirs();
                    }
                    file = fileInDir(path, sticker.id + ".gif");

                    // Copies one byte per read through a one-byte buffer until read returns -1 at
                    // end of stream.
                    byte[] buffer = new byte[1];

                    DataInputStream di = null;
                    FileOutputStream fo = null;
                    // Download and close errors are stored in e instead of thrown, so the file is
                    // still returned but onPostExecute sees e and reports onFailed.
                    try {
                        URL url = new URL(Servers.map(sticker.imageUrl));
                        URLConnection urlConnection = url.openConnection();
                        urlConnection.connect();
                        // download the file
                        di = new DataInputStream(urlConnection.getInputStream());

                        fo = new FileOutputStream(file);
                        while (-1 != di.read(buffer, 0, 1))
                            fo.write(buffer, 0, 1);

                    } catch (MalformedURLException e) {
                        e.printStackTrace();
                        this.e = e;
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.e = e;
                    } finally {
                        try {
                            if (di != null)
                                di.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.e = e;
                        }
                        try {
                            if (fo != null)
                                fo.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                            this.e = e;
                        }
                    }
                } catch (Exception e) {
                    this.e = e;
                    e.printStackTrace();
                    // Only failures outside the download block, such as a rejected file name,
                    // clear the returned file.
                    file = null;
                }
                return file;
            }

            @Override
            protected void onPostExecute(File file) {
                if (callback != null) {
                    if (e != null) {
                        callback.onFailed(e);
                    } else {
                        callback.onFileSaved(file);
                    }
                }
            }
        }.execute();
    }


    public static void getShortTimeUri(final Context context, final ISticker sticker, final GetUriCallback callback) {
        new AsyncTask<Void, Void, Uri>() {
            Exception e;

            @Override
            protected Uri doInBackground(Void... params) {

                try {
                    // getUriForFile throws unless the FileProvider for the
                    // package-name-plus-.fileprovider authority exposes this cache/images folder.
                    File path = new File(context.getCacheDir(), "images");
                    if (!path.exists()) {
                        path.mkdirs();
                    }

                    FutureTarget<File> target = Glide.with(context)
                            .load(Servers.map(sticker.imageUrl))
                            .downloadOnly(Target.SIZE_ORIGINAL, Target.SIZE_ORIGINAL);
                    // Blocks until Glide has the original bytes on disk and returns the file in
                    // Glide's cache.
                    File file = target.get();
                    String ext = isGif(sticker.imageUrl) ? ".gif" : ".png";
                    // The copy gets Glide's file name plus the extension, so receiving apps get a
                    // typed file while Glide's own cache entry stays untouched.
                    File f2 = new File(path, file.getName() + ext);
                    copyFile(file, f2);
                    return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", f2);

                } catch (Exception e) {
                    this.e = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (callback != null) {
                    if (e != null) {
                        callback.onFailed(e);
                    } else {
                        callback.onGet(uri);
                    }
                }
            }
        }.execute();
    }

    private static boolean isGif(String url) {
        // Case-sensitive substring test: a URL ending in x.GIF is not matched, while one with a
        // gifs/ folder and a .png file is.
        return url.contains("gif");
    }

    /**
     * Opens src here and closes it in finally, even if FileUtils.saveFile throws while writing
     * dst.
     */
    public static void copyFile(File src, File dst) throws IOException {
        InputStream in = new FileInputStream(src);
        try {
            FileUtils.saveFile(dst, in);
        } finally {
            in.close();
        }
    }

    /**
     * Both paths are made canonical, and the file must start with dir plus a separator. Example:
     * dir /s with name 12.png gives /s/12.png, which is accepted; name ../12.png gives /12.png,
     * which is rejected with IOException.
     */
    private static File fileInDir(File dir, String name) throws IOException {
        File file = new File(dir, name);
        // The trailing separator stops a sibling such as /s2/x from passing a prefix check against
        // /s.
        String base = dir.getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    public static void getShortTimeUriForGIF(final Context context, final ISticker sticker, final GetUriCallback callback) {
        new AsyncTask<Void, Void, Uri>() {
            Exception e;

            @Override
            protected Uri doInBackground(Void... params) {

                try {
                    File path = new File(context.getCacheDir(), "images");
                    if (!path.exists()) {
                        path.mkdirs();
                    }
                    File file = fileInDir(path, sticker.id + ".gif");
                    OutputStream stream = new FileOutputStream(file);
                    try {
                        // create a GifEncoder
                        AnimatedGifEncoder encoder = new AnimatedGifEncoder();
                        encoder.start(stream);

                        encoder.addFrame(StickerImageLoader.load(context, sticker));

                        encoder.finish();
                    } finally {
                        stream.close();
                    }
                    return FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", file);
                } catch (Exception e) {
                    this.e = e;
                }
                return null;
            }

            @Override
            protected void onPostExecute(Uri uri) {
                if (callback != null) {
                    if (e != null) {
                        callback.onFailed(e);
                    } else {
                        callback.onGet(uri);
                    }
                }
            }
        }.execute();
    }

}
