/*
 * Static device and connectivity queries: a display name for the hardware model, the default input
 * method id from secure settings, and two network checks in which the active-network test gates a
 * real HTTP probe.
 */
package com.quadeno.laban.gif.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

public class DeviceUtils {

	public static String getDeviceModel(Context context) {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the maker: maker Foo with model "Foo X1" gives "Foo X1", model "X1"
		// gives "Foo X1"; the prefix test is case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

	public static String getDefaultKeyboard(Context ct ){
		return Settings.Secure.getString(ct.getContentResolver(),
				Settings.Secure.DEFAULT_INPUT_METHOD);
	}

	public static boolean isNetworkConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network makes getActiveNetworkInfo return null, which counts as disconnected.
		return ni != null && ni.isAvailable();
	}
	/**
	 * Blocking network call, so it must run off the main thread; true only when the fixed URL
	 * answers HTTP 200 within the 1500 ms connect timeout, and any IOException yields false.
	 */
	public static boolean isInternetAccessible(Context context) {
		if (isNetworkConnected(context)) {
			try {
				HttpURLConnection urlc = (HttpURLConnection)
						(new URL("http://www.google.com")
								.openConnection());
				urlc.setRequestProperty("User-Agent", "Test");
				urlc.setRequestProperty("Connection", "close");
				urlc.setConnectTimeout(1500);
				urlc.connect();
				return urlc.getResponseCode() == HttpURLConnection.HTTP_OK;
			} catch (IOException e) {
				Log.e("isInternetAccessible", "Couldn't check internet connection", e);
			}
		} else {
			Log.d("isInternetAccessible", "Internet not available!");
		}
		return false;
	}

}
