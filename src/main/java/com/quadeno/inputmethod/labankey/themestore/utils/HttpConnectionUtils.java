package com.quadeno.inputmethod.labankey.themestore.utils;

import android.content.Context;

import com.quadeno.laban.gif.api.APIException;

import org.json.JSONObject;

import java.io.IOException;
import java.util.HashMap;

/**
 * The theme store's, dictionary's and remote settings' way into the one okhttp3 client of
 * com.quadeno.laban.gif.api.HttpConnectionUtils; a failed request gives null rather than an
 * exception.
 */
public class HttpConnectionUtils {
    private static HttpConnectionUtils sInstance;
    private final com.quadeno.laban.gif.api.HttpConnectionUtils mHttp;

    private HttpConnectionUtils(Context context) {
        mHttp = com.quadeno.laban.gif.api.HttpConnectionUtils.getInstance(context);
    }

    public static synchronized HttpConnectionUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpConnectionUtils(context);
        }
        return sInstance;
    }

    public String get(String requestUrl) {
        return mHttp.get(requestUrl);
    }

    /**
     * Posts params as a form; null when offline or on any failure.
     */
    public String get(String requestUrl, HashMap<String, String> params) {
        try {
            return mHttp.get(requestUrl, params);
        } catch (IOException | APIException e) {
            return null;
        }
    }

    public static boolean isRequestSuccess(JSONObject jsonObject) {
        return com.quadeno.laban.gif.api.HttpConnectionUtils.isRequestSuccess(jsonObject);
    }
}
