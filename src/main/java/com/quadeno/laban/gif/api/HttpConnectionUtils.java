/*
 * Wraps OkHttp for GET and form-POST calls to URLs passed through Servers.map. A single instance
 * holds the application context and a shared client with a disk cache, which the POST path uses.
 * The GET path builds its own uncached client on each call. Both paths return the body text or
 * null, and return null at once when NetworkUtils reports no connection. Responses to the POST
 * pass through validateResponse, which turns status codes into exceptions.
 */
package com.quadeno.laban.gif.api;

import android.content.Context;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import okhttp3.Cache;
import okhttp3.Call;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public class HttpConnectionUtils {

    /**
     * Created on the first getInstance call and kept for the life of the process.
     */
    private static HttpConnectionUtils sInstance;
    /**
     * Built once in init and replaced in the POST path only when its cache has been closed.
     */
    private OkHttpClient mOkHttpClient;
    private Context mContext;

    private HttpConnectionUtils(Context context) {
        this.mContext = context;
        init();
    }

    /**
     * If the cache directory is missing or anything throws while the cache is set up, the client
     * is built without a cache, so mOkHttpClient is never left null.
     */
    private void init() {
        try {
            File cacheDir = mContext.getCacheDir();
            if (cacheDir != null) {
                final int cacheSize = 10 * 1024 * 1024; // 10 MiB
                if (!cacheDir.exists()) {
                    cacheDir.mkdirs();
                }
                // Responses are cached under a "cachedFile" subfolder of the app cache dir, up to
                // 10 MiB (10 * 1024 * 1024 = 10485760 bytes).
                Cache cache = new Cache(new File(cacheDir, "cachedFile"), cacheSize);
                mOkHttpClient = new OkHttpClient.Builder()
                        .cache(cache)
                        .build();
            } else {
                mOkHttpClient = new OkHttpClient.Builder()
                        .build();
            }
        } catch (Exception e) {
            mOkHttpClient = new OkHttpClient.Builder()
                    .build();
        }
    }

    /**
     * Only the first context matters: later calls return the existing instance whatever context
     * they pass.
     */
    public static HttpConnectionUtils getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new HttpConnectionUtils(context.getApplicationContext());
        }
        return sInstance;
    }

    public OkHttpClient getOkHttpClient() {
        return mOkHttpClient;
    }

    /**
     * An empty or null URL throws. Any status outside the 2xx range and any exception during the
     * call both yield null.
     */
    public String get(String requestUrl) {
        if (TextUtils.isEmpty(requestUrl)) {
            throw new RuntimeException("requestUrl not NULL");
        }

        OkHttpClient okHttpClient = new OkHttpClient.Builder()
                .build();

        if (NetworkUtils.isNetworkConnected(mContext)) {
            try {
                Request request = new Request.Builder()
                        .url(Servers.map(requestUrl))
                        .build();

                Call call = okHttpClient.newCall(request);
                Response response = call.execute();
                if (response.isSuccessful()) {
                    return response.body().string();
                }
                response.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * Null map values are sent as empty strings. IOException and APIException reach the caller,
     * other exceptions are printed and give null, and a null params map ends up here as a null
     * result.
     */
    public String get(String requestUrl, HashMap<String, String> params) throws IOException, APIException {
        if (TextUtils.isEmpty(requestUrl)) {
            throw new RuntimeException("requestUrl not NULL");
        }

        if (NetworkUtils.isNetworkConnected(mContext)) {
            try {

                // A closed cache would make the shared client unusable, so a cacheless client
                // takes its place and later POSTs reuse it.
                if (mOkHttpClient.cache() != null && mOkHttpClient.cache().isClosed()) {
                    mOkHttpClient = new OkHttpClient.Builder()
                            .build();
                }

                FormBody.Builder builder = new FormBody.Builder();
                for (Iterator<Map.Entry<String, String>> it = params.entrySet().iterator(); it.hasNext(); ) {
                    Map.Entry<String, String> pair = it.next();
                    String value = pair.getValue() == null ? "" : pair.getValue().toString();
                    builder.add(pair.getKey().toString(), value);
                }
                RequestBody formBody = builder.build();

                Request request = new Request.Builder()
                        .url(Servers.map(requestUrl))
                        .post(formBody)
                        .build();

                Call call = mOkHttpClient.newCall(request);
                Response resp = call.execute();

                // The response is closed before rethrowing, because the caller never gets it and
                // could not close it.
                try {
                    validateResponse(resp);
                } catch (APIException | IOException e) {
                    resp.close();
                    throw e;
                }

                // After validation only status 200 gets here, so this check always passes when
                // reached.
                if (resp.isSuccessful()) {
                    return resp.body().string();
                }

            } catch (APIException | IOException e) {
                throw e;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * Only 200 passes. For example, 503 throws APIException(503, -9) and 404 throws IOException
     * "Connection Error: 404". Any other 2xx code also throws IOException. Both failures are first
     * sent to Crashlytics.
     */
    public static void validateResponse(Response resp) throws IOException, APIException {
        if (resp == null)
            throw new APIException(APIException.RESULT_ERR_UNKNOWN);
        if (resp.code() == 200) {
            return;
        }
        if (resp.code() >= 500) {
            Crashlytics.logException(new APIException(resp.code(), APIException.RESULT_ERR_DATA_INTERNAL_ERROR));
            throw new APIException(resp.code(), APIException.RESULT_ERR_DATA_INTERNAL_ERROR);
        }

        Crashlytics.logException(new APIException(resp.code(), APIException.RESULT_ERR_UNKNOWN));
        throw new IOException("Connection Error: " + resp.code());
    }

    //== STATIC METHOD

    public static boolean isRequestSuccess(JSONObject jsonObject) {
        // True only when the JSON has an int "error" equal to 0. A missing or non-int field throws
        // JSONException, which is printed, and false is returned.
        boolean result = false;
        if (jsonObject != null) {
            try {
                if (jsonObject.getInt("error") == 0)
                    result = true;

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}
