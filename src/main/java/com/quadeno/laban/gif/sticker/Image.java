/*
 * Describes where a picture comes from and decodes it into a Bitmap on demand, synchronously on
 * the caller's thread. The base class yields null; ResourceImage decodes an app resource by id;
 * UrlImage downloads its address through Servers.map or decodes a local file.
 */
package com.quadeno.laban.gif.sticker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.quadeno.inputmethod.labankey.Servers;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class Image {
	protected Bitmap load(Context context) {
		return null;
	}

	public static class ResourceImage extends Image {

		public final int resourceId;

		public ResourceImage(int resourceId) {
			this.resourceId = resourceId;
		}

		@Override
		public Bitmap load(Context context) {
			return BitmapFactory.decodeResource(context.getResources(), resourceId);
		}
	}

	public static class UrlImage extends Image {
		public final String url;

		public UrlImage(String url) {
			this.url = url;
		}

		@Override
		protected Bitmap load(Context context) {
			Bitmap bitmap = null;
			// Any url starting with "http", so https too, is fetched over the network; anything
			// else is treated as a file path. Failures are printed and give a null bitmap.
			if (url.startsWith("http")) {
				InputStream in = null;
				try {
					URL aURL = new URL(Servers.map(url));
					in = aURL.openStream();
					bitmap = BitmapFactory.decodeStream(in);
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (in != null) {
						try {
							in.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}
			} else {
				bitmap = BitmapFactory.decodeFile(url);
			}
			return bitmap;
		}
	}
}
