package com.quadeno.bitmaputils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.support.v4.app.FragmentManager;
import android.widget.ImageView;

import com.quadeno.inputmethod.labankey.base.R;

import java.lang.ref.WeakReference;

/**
 * Loads images into image views off the main thread. Subclasses say how to make a bitmap from a
 * piece of data in processBitmap, which runs on a background thread. Until it is ready the view
 * shows the loading image; a recycled view that is given new data drops the load it was waiting
 * for. Bitmaps are kept in an ImageCache when one is added, keyed by String.valueOf(data).
 */
public abstract class ImageWorker {
    protected Resources mResources;
    private ImageCache mImageCache;
    private int mLoadingImageId;

    protected ImageWorker(Context context) {
        mResources = context.getResources();
    }

    /**
     * Makes the bitmap for the data, or null when it cannot; runs on a background thread.
     */
    protected abstract Bitmap processBitmap(Object data);

    /**
     * A cache of its own for this worker.
     */
    public void addImageCache(ImageCache.ImageCacheParams cacheParams) {
        mImageCache = new ImageCache(cacheParams);
    }

    /**
     * The cache retained by the fragment manager, shared with the screen's next instance.
     */
    public void addImageCache(FragmentManager fragmentManager, ImageCache.ImageCacheParams cacheParams) {
        mImageCache = ImageCache.getInstance(fragmentManager, cacheParams);
    }

    public void setLoadingImage(int resId) {
        mLoadingImageId = resId;
    }

    public void loadImage(Object data, ImageView imageView) {
        if (data == null) {
            return;
        }
        final String key = String.valueOf(data);
        final Bitmap cached = mImageCache == null ? null : mImageCache.getBitmapFromMemCache(key);
        final BitmapWorkerTask pending = (BitmapWorkerTask) imageView.getTag(R.id.image_worker_task);
        if (pending != null) {
            if (key.equals(pending.mKey) && cached == null) {
                // Already on its way.
                return;
            }
            pending.cancel(true);
            imageView.setTag(R.id.image_worker_task, null);
        }
        if (cached != null) {
            imageView.setImageBitmap(cached);
            return;
        }
        final BitmapWorkerTask task = new BitmapWorkerTask(data, key, imageView);
        imageView.setTag(R.id.image_worker_task, task);
        if (mLoadingImageId != 0) {
            final Drawable loading = mResources.getDrawable(mLoadingImageId);
            imageView.setImageDrawable(loading);
        } else {
            imageView.setImageDrawable(null);
        }
        task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class BitmapWorkerTask extends AsyncTask<Void, Void, Bitmap> {
        private final Object mData;
        private final String mKey;
        private final WeakReference<ImageView> mImageViewReference;

        BitmapWorkerTask(Object data, String key, ImageView imageView) {
            mData = data;
            mKey = key;
            mImageViewReference = new WeakReference<>(imageView);
        }

        @Override
        protected Bitmap doInBackground(Void... params) {
            if (isCancelled()) {
                return null;
            }
            final Bitmap bitmap = processBitmap(mData);
            if (bitmap != null && mImageCache != null) {
                mImageCache.addBitmapToCache(mKey, bitmap);
            }
            return bitmap;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            final ImageView imageView = mImageViewReference.get();
            // The view may have been given other data meanwhile.
            if (imageView == null || imageView.getTag(R.id.image_worker_task) != this) {
                return;
            }
            imageView.setTag(R.id.image_worker_task, null);
            if (bitmap != null) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}
