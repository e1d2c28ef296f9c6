/*
 * Puts pack, sticker and face images into ImageViews and produces Bitmaps for them. URL images go
 * asynchronously through Picasso (cache first, then network) or Glide (resized to 100x100 and
 * disk-cached), and every URL is first passed through Servers.map. Non-URL images skip both
 * libraries and are decoded synchronously with Image.load. The Bitmap path goes through the
 * private DiskCache singleton, which keeps sticker images as PNG files keyed by sticker id in the
 * app cache directory.
 */
package com.quadeno.laban.gif.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.drawable.GlideDrawable;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.GlideDrawableImageViewTarget;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.laban.gif.R;
import com.quadeno.laban.gif.sticker.Image.UrlImage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StickerImageLoader {

	/**
	 * The Pack, Sticker and Face overloads all delegate to the Glide path without a callback.
	 */
	public static void loadTo(final Context context, Pack pack, ImageView imgView) {
		loadToGlide(context,pack.image, imgView);
	}

	public static void loadTo(final Context context, Sticker sticker, ImageView imgView) {
		loadToGlide(context,sticker.image, imgView);
	}

	public static void loadTo(final Context context, Face face, ImageView imgView) {
		loadToGlide(context,face.image, imgView);
	}

	// Tries the offline Picasso cache first, then falls back to the network.
	public static void loadTo(final Context context, final Image img, final ImageView imgView,final Callback callback) {
		// On a cache miss, onError repeats the request with the default network policy and hands
		// it the caller's callback, so the callback hears from whichever attempt ends the chain.
		if (img instanceof UrlImage) {
			Picasso.with(context)
					.load(Servers.map(((UrlImage) img).url))
					.networkPolicy(NetworkPolicy.OFFLINE)
					.into(imgView, new Callback() {
						@Override
						public void onSuccess() {
							callback.onSuccess();
						}

						@Override
						public void onError() {
							Picasso.with(context).load(Servers.map(((UrlImage) img).url)).into(imgView,callback);
						}
					});
		} else imgView.setImageDrawable(new BitmapDrawable(img.load(context)));
	}

	/**
	 * Same offline-first then network sequence, with a loading placeholder and an error drawable
	 * on both attempts; success needs no action.
	 */
	public static void loadTo(final Context context, final Image img, final ImageView imgView) {
		if (img instanceof UrlImage) {
			Picasso.with(context).load(Servers.map(((UrlImage) img).url))
					.networkPolicy(NetworkPolicy.OFFLINE)
					.placeholder(R.drawable.ic_face_loading)
					.error(R.drawable.error1)
					.into(imgView, new Callback() {
						@Override
						public void onSuccess() {

						}

						@Override
						public void onError() {
							Picasso.with(context).load(Servers.map(((UrlImage) img).url))
									.placeholder(R.drawable.ic_face_loading)
									.error(R.drawable.error1)
									.into(imgView);
						}
					});
		} else imgView.setImageDrawable(new BitmapDrawable(img.load(context)));
	}
	/**
	 * DiskCacheStrategy.ALL keeps both the source and the 100x100 result on disk; the target
	 * overrides only defer to super, keeping Glide's default view updates.
	 */
	public static void loadToGlide(final Context context, final Image img, final ImageView imgView) {
		if (img instanceof UrlImage) {
			Glide.with(context)
					.load(Servers.map(((UrlImage) img).url))
					.override(100,100)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.ic_face_loading)
					.into(new GlideDrawableImageViewTarget(imgView)
            {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable)
                {
                    super.onLoadFailed(e, errorDrawable);
                }

                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation)
                {
                    super.onResourceReady(resource, animation);
                }
            });
		} else imgView.setImageDrawable(new BitmapDrawable(img.load(context)));
	}
	/**
	 * Forwards the outcome to a Picasso Callback after super has updated the view, so Glide loads
	 * report through the same callback type the Picasso overload uses.
	 */
	public static void loadToGlide(final Context context, final Image img, final ImageView imgView,final Callback callback) {
		if (img instanceof UrlImage) {
			Glide.with(context)
					.load(Servers.map(((UrlImage) img).url))
					.override(100,100)
					.diskCacheStrategy(DiskCacheStrategy.ALL)
					.placeholder(R.drawable.ic_face_loading)
					.into(new GlideDrawableImageViewTarget(imgView)
            {
                @Override
                public void onLoadFailed(Exception e, Drawable errorDrawable)
                {
                    super.onLoadFailed(e, errorDrawable);
			callback.onError();
                }

                @Override
                public void onResourceReady(GlideDrawable resource, GlideAnimation<? super GlideDrawable> animation)
                {
                    super.onResourceReady(resource, animation);
			callback.onSuccess();
                }
            });
		} else imgView.setImageDrawable(new BitmapDrawable(img.load(context)));
	}
	/**
	 * Stickers use their id as the disk-cache key, while faces pass null, which makes DiskCache
	 * skip the cache and load directly.
	 */
	public static Bitmap load(Context context, Sticker sticker) {
		return load(context, sticker.image, sticker.id);
	}

	public static Bitmap load(Context context, Face face) {
		return load(context, face.image, null);
	}

	/**
	 * Any exception, including IO failures while writing the PNG, is printed and turns into a null
	 * result.
	 */
	private static Bitmap load(Context context, Image image, String cacheId) {
		Bitmap bmResult = null;
		try {
			bmResult = DiskCache.getInstance(context).tryGetCache(context, image, cacheId);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return bmResult;
	}

	/**
	 * Lazily created process-wide singleton; getInstance is synchronized so concurrent first calls
	 * share one instance.
	 */
	private static class DiskCache {
		private static DiskCache sInstance;
		synchronized static DiskCache getInstance(Context context) {
			if (sInstance != null) return sInstance;
			return sInstance = new DiskCache();
		}

		/**
		 * Only a UrlImage with a non-empty cacheId is cached, as a file named by cacheId under
		 * cacheDir/img; every other case loads straight from the image each time.
		 */
		private Bitmap tryGetCache(Context context, Image img, String cacheId) throws IOException {
			Bitmap bm = null;
			if (TextUtils.isEmpty(cacheId)) {
				bm = img.load(context);
				return bm;
			}
			if (img instanceof UrlImage) {
				File fImgs = new File(context.getCacheDir(), "img");
				if (!fImgs.exists()) {
					fImgs.mkdirs();
				}
				File file = new File(fImgs, cacheId);
				// The first request fetches and writes the file; later ones decode the existing
				// file instead of refetching.
				if (!file.exists()) {
					bm = img.load(context);
					// Only cache a successfully loaded bitmap
					if (bm != null) {
						OutputStream os = new FileOutputStream(file);
						bm.compress(Bitmap.CompressFormat.PNG, 85, os);
						os.close();
					}
				} else {
					bm = BitmapFactory.decodeFile(file.getPath());
				}
			} else {
				bm = img.load(context);
			}
			return bm;
		}

	}
}
