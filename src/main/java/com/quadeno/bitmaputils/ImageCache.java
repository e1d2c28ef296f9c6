package com.quadeno.bitmaputils;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.LruCache;

/**
 * A memory cache of decoded bitmaps, bounded by their size in kilobytes. Kept by a retained
 * fragment, the cache of a screen outlives its rotation.
 */
public class ImageCache {
    private static final String TAG = "ImageCache";

    private final LruCache<String, Bitmap> mMemoryCache;

    /**
     * Settings of a new cache.
     */
    public static class ImageCacheParams {
        /**
         * Most kilobytes of bitmaps the cache holds; the least recently used go first.
         */
        public int memCacheSize = 5 * 1024;
    }

    public ImageCache(ImageCacheParams cacheParams) {
        mMemoryCache = new LruCache<String, Bitmap>(Math.max(1, cacheParams.memCacheSize)) {
            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                return Math.max(1, bitmap.getByteCount() / 1024);
            }
        };
    }

    /**
     * The cache kept by the fragment manager's retained fragment, made with these params the first
     * time.
     */
    public static ImageCache getInstance(FragmentManager fragmentManager, ImageCacheParams cacheParams) {
        RetainFragment retainFragment = (RetainFragment) fragmentManager.findFragmentByTag(TAG);
        if (retainFragment == null) {
            retainFragment = new RetainFragment();
            fragmentManager.beginTransaction().add(retainFragment, TAG).commitAllowingStateLoss();
        }
        if (retainFragment.mImageCache == null) {
            retainFragment.mImageCache = new ImageCache(cacheParams);
        }
        return retainFragment.mImageCache;
    }

    public void addBitmapToCache(String key, Bitmap bitmap) {
        if (key != null && bitmap != null) {
            mMemoryCache.put(key, bitmap);
        }
    }

    /**
     * Null when the bitmap is not (or no longer) cached.
     */
    public Bitmap getBitmapFromMemCache(String key) {
        return key == null ? null : mMemoryCache.get(key);
    }

    /**
     * A fragment without a view that lives on through configuration changes, holding the cache.
     */
    public static class RetainFragment extends Fragment {
        ImageCache mImageCache;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setRetainInstance(true);
        }
    }
}
