/*
 * Loads sticker and pack images in two ways: asynchronously into an ImageView through Glide, with
 * a placeholder and an error drawable, or synchronously as a Bitmap for export. The synchronous
 * path goes through a process-wide DiskCache. It stores each decoded image as a file named by the
 * sticker id under the app cache folder img, downloading and writing the file on the first request
 * and decoding it on later ones. Every URL is mapped through Servers.map before it is fetched.
 */
package com.quadeno.laban.sticker.provider;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.quadeno.inputmethod.labankey.Servers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

public class StickerImageLoader {
    public static void loadTo(final Context context, final IPack pack, final ImageView imgView) {
        loadTo(context, pack.imageUrl, imgView);
    }

    public static void loadTo(final Context context, final ISticker sticker, final ImageView imgView) {
        loadTo(context, sticker.imageUrl, imgView);
    }

    private static void loadTo(final Context context, final String imgUrl, final ImageView imgView) {
        Glide.with(context)
                .load(Servers.map(imgUrl))
                .diskCacheStrategy(DiskCacheStrategy.ALL)
                .placeholder(com.quadeno.laban.sticker.base.R.drawable.ic_face_loading)
                .error(com.quadeno.laban.sticker.base.R.drawable.ic_err)
                .into(new GlideDrawableImageViewTarget(imgView) {

                          @Override
                          public void onLoadFailed(Exception e, Drawable errorDrawable) {
                              super.onLoadFailed(e, errorDrawable);
                              // Prints the failure after the superclass has shown the error
                              // drawable.
                              e.printStackTrace();
                          }

                          @Override
                          public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation) {
                              super.onResourceReady(resource, animation);
                          }
                      }
                );
    }

    /**
     * Does network or disk I/O on the calling thread, so callers run it off the main thread, as
     * StickerExporter's background tasks do.
     */
    public static Bitmap load(Context context, ISticker sticker) throws IOException {
        return load(context, sticker.imageUrl, sticker.id);
    }

    private static Bitmap load(Context context, String imageUrl, String cacheId) throws IOException {
        return DiskCache.getInstance(context).tryGetCache(context, imageUrl, cacheId);
    }

    private static class DiskCache {
        private static DiskCache sInstance;

        synchronized static DiskCache getInstance(Context context) {
            if (sInstance == null) {
                sInstance = new DiskCache();
            }
            return sInstance;
        }

        /**
         * Fetches and decodes the image; data that does not decode is an IOException.
         */
        private static Bitmap download(String url) throws IOException {
            InputStream inputStream = new URL(Servers.map(url)).openStream();
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            inputStream.close();
            // BitmapFactory returns null for data it cannot decode; turning that into an
            // IOException keeps a null bitmap out of the cache file.
            if (bitmap == null) {
                throw new IOException("Cannot decode " + url);
            }
            return bitmap;
        }

        private Bitmap tryGetCache(Context context, String url, String cacheId) throws IOException {
            Bitmap bitmap;
            // A null or empty id skips the cache and downloads on every call.
            if (TextUtils.isEmpty(cacheId)) {
                bitmap = download(url);
            } else {
                File path = new File(context.getCacheDir(), "img");
                if (!path.exists()) {
                    path.mkdirs();
                }
                File file = new File(path, cacheId);
                // An id such as ../x resolves outside img and is rejected before any file is
                // written.
                if (!file.getCanonicalPath().startsWith(path.getCanonicalPath() + File.separator)) {
                    throw new IOException("Invalid cache id: " + cacheId);
                }
                // The first request downloads the image and writes it as PNG; later requests
                // decode that file, and decodeFile returns null if it cannot be decoded.
                if (!file.exists()) {
                    bitmap = download(url);
                    OutputStream stream = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 85, stream);
                    stream.close();
                } else {
                    bitmap = BitmapFactory.decodeFile(file.getPath());
                }
            }
            return bitmap;
        }
    }
}
