/*
 * Wraps the theme store's HTTP API. It builds request parameters, sends them with RESTUtility
 * (POST) or HttpConnectionUtils (GET), and turns the JSON replies into theme, category, banner,
 * event and notification model objects. Most GET calls start from ThemeStore.generalHash, which
 * supplies device id, installation id, a timestamp, the app version and an MD5 signature of that
 * timestamp. A reply counts as successful when its "error" field is 0. The POST helpers in User
 * and CustomTheme check the reply and throw, and their async variants run on CallBackAsyncTask,
 * which hands either the result or the captured exception to a ResponseListener after the
 * background work ends.
 */
package com.quadeno.inputmethod.labankey.themestore;

import android.content.Context;
import android.os.AsyncTask;
import android.os.NetworkOnMainThreadException;
import android.os.Parcel;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankey.LabanKeyApp;
import com.quadeno.inputmethod.labankey.Md5;
import com.quadeno.inputmethod.labankey.SettingsValues;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.database.DBHelper;
import com.quadeno.inputmethod.labankey.themestore.model.Category;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;
import com.quadeno.inputmethod.labankey.themestore.model.EventBanner;
import com.quadeno.inputmethod.labankey.themestore.model.EventToolbox;
import com.quadeno.inputmethod.labankey.themestore.model.LabanThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.MySharedThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.Notification;
import com.quadeno.inputmethod.labankey.themestore.model.SharedThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.utils.HttpConnectionUtils;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.inputmethod.labankeycloud.RESTUtility;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StoreApi {

    /**
     * Result codes for the "error" field of a reply body. The private validateResponse(int) turns
     * any value other than RESULT_OK into an ApiException carrying that code.
     */
    public static final int RESULT_OK = 0;
    public static final int RESULT_THEME_NOT_FOUND = -52;
    public static final int RESULT_ILLEGAL_REQUEST = -2;
    public static final int RESULT_DATA_NOT_READY = -3;
    public static final int RESULT_INVALID_PARAMS = -1;
    public static final int RESULT_INVALID_ID = -51;
    public static final int RESULT_THEME_NOT_COMPATIBLE = -53;
    public static final int RESULT_INTERNAL_SERVER_ERROR = -9;
    /**
     * Sent as the second ApiException argument, together with the HTTP status code, when the
     * status is anything but 200.
     */
    public static final int RESULT_UNKNOWN = 9001;
    /**
     * Thrown when RESTUtility hands back no response object at all, so it is never confused with a
     * server-sent error code.
     */
    public static final int RESULT_EMPTY_RESPONSE = -9001;

    /**
     * JSON keys shared by request parameters and reply parsing across the nested classes; the
     * nested classes reach these private constants directly.
     */
    private static final String DATA = "data";
    private static final String STATUS = "status";
    private static final String UNIQUE_ID = "unique_id";
    private static final String DEVICE_ID = "device";
    private static final String DEVICE_ZID = "zid";
    private static final String PLATFORM_2 = "platform";
    private static final String ID = "id";
    private static final String TYPE = "type";
    private static final String UPDATED_TIME = "updated_time";

    private static final int REQUEST_TIMEOUT = 60 * 1000;
    private static final Charset UTF_8 = Charset.forName("UTF-8");


    public static final String TOKEN = "token";
    public static final String EMAIL = "email";
    public static final String ERROR = "error";
    public static final String NAME = "name";
    public static final String NAME_EN = "name_en";
    public static final String LIKE = "like";
    public static final String TOTAL_PAGE = "total_page";
    public static final String DOWNLOAD_NUMBER = "download";

    private static final String VERSION = "version";
    private static final String SHARED_LINK = "share_link";
    private static final String IMAGE = "image";
    private static final String FILE = "file";
    /**
     * Status values for a user's shared theme; parseMyTheme copies the raw "status" integer into
     * MySharedThemeInfo without checking it against these.
     */
    public static final int STATUS_PENDING = 0;
    public static final int STATUS_APROVED = 1;
    public static final int STATUS_REJECTED = 2;
    /**
     * Base URL that every endpoint constant in User, ThemeStore and CustomTheme is built on,
     * through getThemeUrl().
     */
    public static final String THEME_URL_PRODUCT = "https://api.themestore.example/themes/";
    public static final String THEME_URL_STATING = "http://staging.themestore.example/themes/";

    /**
     * Always returns the production base. The endpoint constants concatenate this value during
     * class initialisation, so a change here reaches every endpoint, but only once the classes
     * load.
     */
    public static final String getThemeUrl() {
        return THEME_URL_PRODUCT;
    }

    /**
     * The class holds only static members and nested classes, so it cannot be instantiated.
     */
    private StoreApi() {}

    /**
     * Only status 200 passes; every other code, other 2xx codes such as 204 included, throws
     * ApiException with the status code and RESULT_UNKNOWN. A null response throws
     * RESULT_EMPTY_RESPONSE before the status line is read, so getStatusLine is never called on
     * null.
     */
    public static void validateResponse(HttpResponse resp) throws IOException {
        if (resp == null) {
            throw new ApiException(RESULT_EMPTY_RESPONSE);
        }

        StatusLine statusLine = resp.getStatusLine();
        switch (statusLine.getStatusCode()) {
            case 200: return;

            default:
                throw new ApiException(statusLine.getStatusCode(), RESULT_UNKNOWN);
        }
    }

    /**
     * ApiException is thrown here without a throws clause, so it is unchecked. Callers such as
     * deleteMySharedThemes may therefore fail with it even though they declare only IOException
     * and JSONException.
     */
    private static void validateResponse(int resultCode) {
        if (resultCode != RESULT_OK) {
            throw new ApiException(resultCode);
        }
    }

    /**
     * Base for the async wrappers. A subclass overrides doInBackground, calls onError when the
     * blocking call fails and returns null. onPostExecute then runs on the main thread and routes
     * the outcome to the listener. The base doInBackground only returns null, so an unsubclassed
     * task reports a null result.
     */
    private static abstract class CallBackAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
        private Exception exception;
        private ResponseListener<Result> callback;

        @Override
        protected Result doInBackground(Params... params) {
            return null;
        }

        /**
         * Only records the exception and does not stop the task. A later call overwrites an
         * earlier one, and once any exception is stored the listener gets onFailed even if
         * doInBackground still returned a value.
         */
        protected void onError(Exception ex) {
            exception = ex;
        }

        /**
         * callback is set only by executeWithCallback. Starting the task through plain execute()
         * leaves it null, and this method would then throw when dereferencing it.
         */
        @Override
        protected void onPostExecute(Result result) {
            if (exception != null) {
                callback.onFailed(exception);
            } else {
                callback.onResponsed(result);
            }
        }

        /**
         * Stores the listener before scheduling, so it is in place when onPostExecute fires.
         * THREAD_POOL_EXECUTOR lets these tasks run in parallel instead of queueing behind other
         * AsyncTasks on the default serial executor.
         */
        void executeWithCallback(ResponseListener<Result> callback, Params... params) {
            this.callback = callback;
            executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, params);
        }
    }

    /**
     * Account-related calls to the theme store; this section holds only the display-name update.
     */
    public static final class User {
        private static final String ENDPOINT_UPDATE_USER_INFO_STAGING = getThemeUrl() + "update-user-info";
        /**
         * Both constants hold the same URL, built from getThemeUrl() and "update-user-info".
         */
        private static final String ENDPOINT_UPDATE_USER_INFO = ENDPOINT_UPDATE_USER_INFO_STAGING;


        /**
         * Posts the signed-in email and token from UserInfo, the new name, the device IMEI and the
         * installation id. Unlike deleteMySharedThemes, it does not check the HTTP status. With no
         * response entity, the name is returned without any body check. The returned value is
         * always the username argument itself, not anything read from the server.
         */
        public static String updateUserName(Context context, String username) throws IOException, JSONException {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair(EMAIL, UserInfo.getInstance(context).getEmail()));
            nameValuePairs.add(new BasicNameValuePair(TOKEN, UserInfo.getInstance(context).getToken()));
            nameValuePairs.add(new BasicNameValuePair(NAME, username));

            nameValuePairs.add(new BasicNameValuePair(DEVICE_ID, LoggerUtils.getDeviceIMEI(context)));
            nameValuePairs.add(new BasicNameValuePair(UNIQUE_ID, Installation.id(context)));

            HttpResponse response = RESTUtility.post(ENDPOINT_UPDATE_USER_INFO,
                    nameValuePairs, null, 0);

            if (response.getEntity() != null) {
                InputStream inputStream = response.getEntity().getContent();
                JSONObject result;
                try {
                    // consumeContent in the finally block releases the entity even when reading or
                    // JSON parsing throws. The parse error still propagates, because the
                    // catch-less try only adds cleanup.
                    result = new JSONObject(FileUtils.readString(inputStream));
                } finally {
                    response.getEntity().consumeContent();
                }

                // A body without an "error" key makes getInt throw JSONException, so such a reply
                // fails instead of passing. A nonzero code such as -1 becomes an IOException whose
                // message carries that code.
                if (result.getInt(ERROR) != 0) {
                    throw new IOException("Error when update info. Error code: " + result.getInt(ERROR));
                }
            }
            return username;
        }

        /**
         * Only IOException and JSONException are captured and passed to onFailed. On success the
         * listener receives the same name string that was passed in.
         */
        public static void updateUserNameAsync(final Context context, final String name, ResponseListener<String> callback) {
            new CallBackAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return updateUserName(context, name);
                    } catch (IOException | JSONException e) {
                        onError(e);
                    }
                    return null;
                }
            }.executeWithCallback(callback);
        }
    }

    /**
     * Theme store endpoints and request keys, plus the GET helpers and JSON parsers for store
     * themes, categories, banners, toolbox events and notifications.
     */
    public static final class ThemeStore {

        /**
         * Mixed into every request signature by the private generalHash(long); the signature
         * changes whenever this value or the device id changes.
         */
        public static final String SECRET_KEY = "YOUR_SECRET_KEY";
        public static final String PARAM_TOKEN = TOKEN;
        public static final String PARAM_EMAIL = EMAIL;
        public static final String PARAM_ODER_ID = "orderid";
        public static final String URL = "url";
        public static final String OBJECT_TYPE = "object_type";
        public static final String OBJECT = "object";
        public static final String START_DATE = "start";
        public static final String END_DATE = "end";
        public static final String MONEY = "money";
        public static final String PROMOTE_CODE = "promotion_code";
        public static final String SKU = "sku";
        public static final String PURCHASED_SKU = "purchasedSKU";
        public static final String PARAM_ID = "id";
        public static final String PARAM_PAGE = "page";
        public static final String PARAM_SORT = "sort";
        public static final String PARAM_SKU = "sku";
        public static final String PARAM_IDS = "ids";
        public static final String PARAM_SECTION = "section";

        public static final int TYPE_SORT_RECENT = 1;
        public static final int TYPE_SORT_TOP = 2;
        public static final int TYPE_SORT_TOP_LIKE = 3;

        /**
         * Read once when ThemeStore initialises; every endpoint below is this base plus a fixed
         * path.
         */
        private static final String THEME_URL = getThemeUrl();
        public static final String GET_HOME = THEME_URL + "get-home";
        public static final String GET_STORE = THEME_URL + "get-store";
        public static final String GET_SOCIAL = THEME_URL + "get-social";
        public static final String GET_HOME_SECTION = THEME_URL + "get-home-section";
        public static final String GET_STORE_SECTION = THEME_URL + "get-store-section";
        public static final String GET_SOCIAL_SECTION = THEME_URL + "get-social-section";
        public static final String GET_USER = THEME_URL + "get-user";
        public static final String GET_CATEGORY = THEME_URL + "get-categories";
        public static final String GET_CATEGORY_THEME = THEME_URL + "get-category-themes";
        public static final String GET_PROMOTE_THEME = THEME_URL + "get-random-theme-list";
        public static final String PURCHASE = THEME_URL + "purchase";
        public static final String CLAIM_CODE = THEME_URL + "claim-promotion";
        public static final String LIKE_THEME = THEME_URL + "like-theme";

        public static final String SAVE_DOWNLOADED_THEME = THEME_URL + "save-downloaded-theme";
        public static final String SAVE_DOWNLOADED_THEMES = THEME_URL + "save-downloaded-themes";
        public static final String GET_DOWNLOADED_THEMES = THEME_URL + "get-downloaded-theme";
        public static final String GET_SHARED_THEMES = THEME_URL + "get-shared-themes";
        public static final String GET_MY_SHARED_THEMES = THEME_URL + "get-my-shared-themes";
        public static final String GET_THEME_INFO = THEME_URL + "get-theme";
        public static final String GET_SOCIAL_THEME_INFO = THEME_URL + "get-social-theme";
        public static final String GET_NOTIFICATION = THEME_URL + "get-notifications";
        public static final String GET_NOTIFICATION_COUNT = THEME_URL + "check-notifications";
        public static final String GET_MAIN_BANNER = THEME_URL + "get-config";
        public static final String GET_TOOLBOX_BANNER = THEME_URL + "get-toolbox-banners";
        public static final String DELETE_NOTIFICATION = THEME_URL + "delete-notifications";
        public static final String OPEN_THEME_DETAIL = THEME_URL + "increase-theme-view";
        public static final String CHECK_THEME_VERSION = THEME_URL + "get-themes-versions";

        /**
         * Private reply and request keys used by parseTheme, getAllNotifications and generalHash.
         */
        private static final String THEME_NUMBER = "theme_number";
        /**
         * Key inside the "data" object of the config reply that getMainBannerUrl returns.
         */
        private static final String SETTING_COVER = "SETTING_COVER";
        private static final String SNAPSHOTS = "snapshots";
        private static final String SECRETKEY = "secretKey";
        private static final String TIME = "time";
        private static final String DEVICE = "device";
        private static final String HASH = "hash";
        private static final String PACKAGE_NAME = "package_name";
        private static final String PRICE = "price";
        private static final String VERSION = "version";

        /**
         * Sends the ids as one JSON-array string under "ids", next to the signed general
         * parameters. For example, ids "12" and "40" become ["12","40"]; a reply data of [3,7]
         * gives {3,7}, in the server's order. The method returns null on an empty reply, a nonzero
         * error, or any JSON problem such as a non-numeric entry. An empty data array gives an
         * empty int array.
         */
        public static int[] getThemesVersionCodes(Context context, List<String> ids) {
            JSONArray arr = new JSONArray();
            for(String id : ids) {
                arr.put(id);
            }

            HashMap<String, String> params = generalHash(context);
            params.put(PARAM_IDS, arr.toString());
            String response = HttpConnectionUtils.getInstance(context).get(CHECK_THEME_VERSION, params);
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (isRequestSuccess(jsonObject)) {
                        JSONArray versionJson = jsonObject.getJSONArray(DATA);
                        int[] versionCodes = new int[versionJson.length()];
                        for (int i = 0; i < versionCodes.length; i++) {
                            versionCodes[i] = versionJson.getInt(i);
                        }
                        return versionCodes;
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Copies the caller's entries over the signed general map. HashMap.put replaces existing
         * keys, so a caller key such as "version" or "time" overrides the generated one. A null
         * hashMap sends just the general parameters. The raw response string is returned unparsed,
         * for the parse methods below.
         */
        public static String getThemes(Context context, String requestURL, HashMap<String, String> hashMap){
            HashMap<String, String> hash = generalHash(context);
            if(hashMap != null) {
                Iterator<Map.Entry<String, String>> it = hashMap.entrySet().iterator();
                while (it.hasNext()) {
                    // The raw Map.Entry type is why key and value are turned into strings with
                    // toString() instead of being typed as String.
                    Map.Entry pair = it.next();
                    String value = pair.getValue() == null ? "" : pair.getValue().toString();//Prevent @null value
                    hash.put(pair.getKey().toString(), value);
                }
            }
            return HttpConnectionUtils.getInstance(context).get(requestURL, hash);
        }

        /**
         * Returns data.SETTING_COVER from the config reply. It returns null for an empty reply, a
         * nonzero error, or a missing "data" object or key, because getJSONObject and getString
         * throw and the catch falls through to null.
         */
        public static String getMainBannerUrl(Context context) {
            HashMap<String, String> hash = generalHash(context);
            String response = HttpConnectionUtils.getInstance(context).get(GET_MAIN_BANNER, hash);
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (isRequestSuccess(jsonObject)) {
                        return jsonObject.getJSONObject(DATA).getString(StoreApi.ThemeStore.SETTING_COVER);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Fire-and-forget: the request runs on a new thread, so this may be called from the main
         * thread. Every exception is swallowed and the reply is ignored, so the caller never
         * learns whether the view was counted.
         */
        public static void openDetail(final Context context, final String themeId) {

            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> hash = generalHash(context);
                        hash.put(PARAM_ID, themeId);
                        HttpConnectionUtils.getInstance(context).get(ThemeStore.OPEN_THEME_DETAIL, hash);
                    } catch (Exception ex) {

                    }
                }
            }).start();
        }

        /**
         * The server request runs on its own thread while the local DBHelper like or unlike runs
         * right away on the calling thread. The local record therefore does not depend on the
         * request's outcome. The flag is sent as "true" or "false".
         */
        public static void likeTheme(final Context context, final String themeId, final boolean isLike) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        HashMap<String, String> hash = generalHash(context);
                        hash.put(PARAM_ID, themeId);
                        hash.put(LIKE, String.valueOf(isLike));
                        HttpConnectionUtils.getInstance(context).get(ThemeStore.LIKE_THEME, hash);
                    } catch (Exception e) {
                    }
                }
            }).start();

            // Any database failure is swallowed, so the caller cannot tell whether the local like
            // state changed.
            try {
                if(isLike) {
                    DBHelper.getInstance(context).likeTheme(themeId);
                } else {
                    DBHelper.getInstance(context).unLikeTheme(themeId);
                }
            } catch (Exception ex) {
            }
        }

        /**
         * Builds its parameters by hand from the user's email and token, the device IMEI and the
         * installation id, with none of the time, hash or version fields that generalHash adds. It
         * returns the reply's "count", or -1 on an empty reply, a nonzero error or any exception,
         * so -1 stays distinct from a real count of 0.
         */
        public static int getNotificationCount(Context context) {
            HashMap<String, String> hash = new HashMap<>();
            hash.put(EMAIL, UserInfo.getInstance(context).getEmail());
            hash.put(TOKEN, UserInfo.getInstance(context).getToken());
            hash.put(DEVICE, LoggerUtils.getDeviceIMEI(context));
            hash.put(UNIQUE_ID, Installation.id(context));
            try {
                String response = HttpConnectionUtils.getInstance(context).get(GET_NOTIFICATION_COUNT, hash);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (isRequestSuccess(jsonObject)) {
                        return jsonObject.getInt("count");
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            return -1;
        }

        /**
         * Uses the same hand-built user parameters as getNotificationCount. Each entry supplies
         * id, highlight, time and type, plus a summary taken from "msg_vi" when
         * SettingsValues.isVietnamese is true and from "msg_en" otherwise. A single missing key
         * aborts the whole list and returns null, never a partial list. An empty data array
         * returns an empty list, not null.
         */
        public static ArrayList<Notification> getAllNotifications(Context context) {
            try {
                HashMap<String, String> hash = new HashMap<>();
                hash.put(EMAIL, UserInfo.getInstance(context).getEmail());
                hash.put(TOKEN, UserInfo.getInstance(context).getToken());
                hash.put(DEVICE, LoggerUtils.getDeviceIMEI(context));
                hash.put(UNIQUE_ID, Installation.id(context));
                String response = HttpConnectionUtils.getInstance(context).get(GET_NOTIFICATION, hash);
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObject = new JSONObject(response);
                    if (isRequestSuccess(jsonObject)) {
                        ArrayList<Notification> list = new ArrayList<>();
                        JSONArray objectDatas = jsonObject.getJSONArray(DATA);
                        for (int i = 0; i < objectDatas.length(); i++) {
                            JSONObject obj = objectDatas.getJSONObject(i);
                            Notification notification = new Notification();
                            notification.setThemeId(obj.getString(ID));
                            if (SettingsValues.isVietnamese(context)) {
                                notification.setSummary(obj.getString("msg_vi"));
                            } else {
                                notification.setSummary(obj.getString("msg_en"));
                            }
                            notification.setHighlight(obj.getBoolean("highlight"));
                            notification.setTime(obj.getLong(TIME));
                            notification.setType(obj.getInt(TYPE));

                            list.add(notification);
                        }
                        return list;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Items with type 2 go through ThemeStore.parseTheme and items with type 3 through
         * CustomTheme.parseTheme; every other type is skipped. For example, types [2,5,3] give two
         * themes. Any JSONException discards everything parsed so far and returns null.
         */
        public static ArrayList<DownloadableTheme> parseDownloadedThemes(JSONObject jsonObject) {
            ArrayList<DownloadableTheme> list = null;
            try {
                list = new ArrayList<>();
                JSONArray objectDatas = jsonObject.getJSONArray(StoreApi.DATA);
                for (int i = 0; i < objectDatas.length(); i++) {
                    JSONObject obj = objectDatas.getJSONObject(i);
                    int type = obj.getInt(TYPE);
                    if (type == 2) {
                        list.add(parseTheme(obj));
                    } else if (type == 3) {
                        list.add(CustomTheme.parseTheme(obj));
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
            return list;
        }

        /**
         * Each banner needs id, image, url and object_type. The optional "object" gives the object
         * id, and its name only when "name_en" is present; in that case "name" is used when
         * SettingsValues.isVietnamese is true and "name_en" otherwise. Any exception turns the
         * whole result into null.
         */
        public static ArrayList<EventBanner> parseBaners(Context context, JSONObject jsonObject) {
            ArrayList<EventBanner> list = null;
            try {
                list = new ArrayList<>();
                JSONArray objectDatas = jsonObject.getJSONArray(StoreApi.DATA);
                for (int i = 0; i < objectDatas.length(); i++) {
                    JSONObject obj = objectDatas.getJSONObject(i);
                    EventBanner banner = new EventBanner();
                    banner.setId(obj.getString(ID));
                    banner.setImageLink(obj.getString(StoreApi.IMAGE));
                    banner.setUrl(obj.getString(StoreApi.ThemeStore.URL));
                    banner.setType(obj.getInt(StoreApi.ThemeStore.OBJECT_TYPE));
                    if (obj.has(StoreApi.ThemeStore.OBJECT)) {
                        JSONObject object = obj.getJSONObject(StoreApi.ThemeStore.OBJECT);
                        banner.setObjectId(object.getString(StoreApi.ID));
                        if (object.has(StoreApi.NAME_EN)) {
                            if (SettingsValues.isVietnamese(context)) {
                                banner.setObjectName(object.getString(StoreApi.NAME));
                            } else {
                                banner.setObjectName(object.getString(StoreApi.NAME_EN));
                            }
                        }
                    }
                    list.add(banner);
                }
            } catch (Exception e) {
                e.printStackTrace();
                list = null;
            }
            return list;
        }

        /**
         * The list is created outside the try, so this never returns null. On a JSONException, the
         * events accepted before the bad entry are kept and the rest are dropped.
         */
        public static ArrayList<EventToolbox> parseEventList(Context context, String response) {
            ArrayList<EventToolbox> themeList = new ArrayList<>();
            try {
                if (!TextUtils.isEmpty(response)) {
                    JSONObject jsonObj = new JSONObject(response);
                    if (StoreApi.ThemeStore.isRequestSuccess(jsonObj)) {
                        JSONArray list = jsonObj.getJSONArray(StoreApi.DATA);
                        for (int i = 0; i < list.length(); i++) {
                            JSONObject json = list.getJSONObject(i);
                            EventToolbox event = new EventToolbox();
                            event.setId(json.getString(ID));
                            if (SettingsValues.isVietnamese(context)) {
                                event.setMessage(json.getString("title"));
                            } else {
                                event.setMessage(json.getString("title_en"));
                            }
                            event.setImageLink(json.getString(StoreApi.IMAGE));
                            if (json.has(StoreApi.ThemeStore.URL)) {
                                event.setUrl(json.getString(StoreApi.ThemeStore.URL));
                            }
                            if(json.has("hide_after_open")) {
                                event.hideAfterOpened = json.getInt("hide_after_open") == 1;
                            }
                            // Checked before object_type is read, so an event that is hidden after
                            // a click is skipped even if its later fields are missing. Without
                            // "hide_after_open", the flag keeps the EventToolbox default.
                            if(event.hideAfterOpened && event.isEventClickedOnThemeList(context)) {
                                continue;
                            }
                            event.setType(json.getInt(StoreApi.ThemeStore.OBJECT_TYPE));

                            if (json.has(StoreApi.ThemeStore.OBJECT)) {
                                JSONObject object = json.getJSONObject(StoreApi.ThemeStore.OBJECT);
                                event.setObjectId(object.getString(StoreApi.ID));
                                if (object.has(StoreApi.NAME_EN)) {
                                    if (SettingsValues.isVietnamese(context)) {
                                        event.setObjectName(object.getString(StoreApi.NAME));
                                    } else {
                                        event.setObjectName(object.getString(StoreApi.NAME_EN));
                                    }
                                }
                            }

                            // A missing start counts as 0, so the event has already started.
                            if (json.has(StoreApi.ThemeStore.START_DATE)) {
                                event.startDate = json.getLong(ThemeStore.START_DATE);
                            } else {
                                event.startDate = 0;
                            }
                            if (json.has(StoreApi.ThemeStore.END_DATE)) {
                                // Adds 86,399,000 ms to the server value. For example, end 0
                                // becomes 86,399,000, so an end placed at the start of a day keeps
                                // the event visible through that whole day.
                                event.endDate = json.getLong(ThemeStore.END_DATE)+ 24 * 3600 *1000 - 1000; //+1 day - 1 sec
                            } else {
                                // With no end date the event never expires, and adding a day
                                // cannot overflow because nothing is added here.
                                event.endDate = Long.MAX_VALUE;
                            }
                            // Both bounds are inclusive; events outside the window are parsed but
                            // left out of the result.
                            if (event.startDate <= System.currentTimeMillis() && event.endDate >= System.currentTimeMillis()) {
                                themeList.add(event);
                            }
                        }
                    }
                }
            } catch (JSONException ex) {
                ex.printStackTrace();
            }
            return themeList;
        }

        /**
         * Sends the theme id with the signed general parameters. The top-level "type" of the
         * reply, not a field inside "data", picks the parser: 2 gives a store theme, any other
         * value a shared theme. Any exception, an unparsable reply or NetworkOnMainThreadException
         * included, is caught and returns null.
         */
        public static DownloadableTheme getThemeInfo(Context context, String themeId) throws NetworkOnMainThreadException {
            try {
                HashMap<String, String> hash = generalHash(context);
                hash.put(ID, themeId);
                String response = HttpConnectionUtils.getInstance(context).get(GET_THEME_INFO, hash);
                JSONObject jsonObject = new JSONObject(response);
                if (isRequestSuccess(jsonObject)) {
                    return jsonObject.getInt(TYPE) == 2 ? parseTheme(jsonObject.getJSONObject(DATA)) : CustomTheme.parseTheme(jsonObject.getJSONObject(DATA));
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            // Reached only when the server answers with a nonzero error. It returns a placeholder
            // whose download id is null and whose other overrides do nothing, which lets callers
            // tell a refused request (placeholder) apart from a failed one (null).
            return new DownloadableTheme() {
                @Override
                public String getDownloadId() {
                    return null;
                }

                @Override
                public void updateInstallStatus(Context context) {

                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            };
        }

        /**
         * Always parses "data" as a shared theme. The id gets "-2" appended, so "17" becomes
         * "17-2", and userEmail gets a fixed suffix. As in getThemeInfo, a nonzero error gives the
         * no-op placeholder and any exception gives null.
         */
        public static DownloadableTheme getThemeInfoFromSocial(Context context, String themeId) throws NetworkOnMainThreadException {
            try {
                HashMap<String, String> hash = generalHash(context);
                hash.put(ID, themeId);
                String response = HttpConnectionUtils.getInstance(context).get(GET_SOCIAL_THEME_INFO, hash);
                JSONObject jsonObject = new JSONObject(response);
                if (isRequestSuccess(jsonObject)) {
                    SharedThemeInfo info = CustomTheme.parseTheme(jsonObject.getJSONObject(DATA));
                    info.id = info.id + "-2";
                    info.userEmail = info.userEmail + ".laban";
                    return info;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
            return new DownloadableTheme() {
                @Override
                public String getDownloadId() {
                    return null;
                }

                @Override
                public void updateInstallStatus(Context context) {

                }

                @Override
                public void writeToParcel(Parcel dest, int flags) {

                }
            };
        }

        /**
         * Treats every item as a store theme through parseTheme. A JSONException from any item
         * drops the whole list and returns null.
         */
        public static ArrayList<LabanThemeInfo> parseThemes(JSONObject jsonObject) {
            ArrayList<LabanThemeInfo> list = null;
            try {
                list = new ArrayList<>();
                JSONArray objectDatas = jsonObject.getJSONArray(StoreApi.DATA);
                for (int i = 0; i < objectDatas.length(); i++) {
                    JSONObject obj = objectDatas.getJSONObject(i);
                    list.add(parseTheme(obj));
                }
            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
            return list;
        }


        /**
         * Every key except share_link is required, and a missing one throws JSONException to the
         * caller. An empty price string leaves price at the LabanThemeInfo default. A non-numeric
         * price throws NumberFormatException from Double.valueOf, which is not a JSONException. An
         * empty snapshots array leaves snapshotLinks unassigned.
         */
        public static LabanThemeInfo parseTheme(final JSONObject obj) throws JSONException {
            LabanThemeInfo theme = new LabanThemeInfo();
            theme.id = obj.getString(ID);
            theme.packageName = obj.getString(PACKAGE_NAME);
            theme.setName(obj.getString(NAME));
            theme.setDownloadUrl(obj.getString(FILE));
            theme.imageLink = obj.getString(IMAGE);
            theme.versionCode = obj.getInt(VERSION);
            theme.sku = obj.getString(SKU);
            String price = obj.getString(PRICE);
            if (!TextUtils.isEmpty(price)) {
                theme.price = Double.valueOf(price);
            }
            theme.number = obj.getInt(THEME_NUMBER);
            theme.numOfDownloaded = obj.getLong(DOWNLOAD_NUMBER);
            theme.numOfLike = obj.getInt(LIKE);

            JSONArray links = obj.getJSONArray(SNAPSHOTS);
            if (links.length() > 0) {
                theme.snapshotLinks = new String[links.length()];
                for (int j = 0; j < links.length(); j++) {
                    theme.snapshotLinks[j] = links.getString(j);
                }
            }
            if (obj.has(SHARED_LINK)) {
                theme.setShareLink(obj.getString(SHARED_LINK));
            }
            return theme;
        }

        /**
         * Reads the top-level "categories" array, not "data". The name comes from "name" when
         * SettingsValues.isVietnamese is true and from "name_en" otherwise, so only the key for
         * the current language must be present. Any JSONException returns null.
         */
        public static ArrayList<Category> parseCategory(Context context, JSONObject jsonObject) {
            ArrayList<Category> list = null;
            try {
                list = new ArrayList<>();
                JSONArray jsonArrayData = jsonObject.getJSONArray("categories");
                for (int i = 0; i < jsonArrayData.length(); i++) {
                    JSONObject jsonItem = jsonArrayData.getJSONObject(i);
                    String id = jsonItem.getString(ID);
                    String name;
                    if (SettingsValues.isVietnamese(context)) {
                        name = jsonItem.getString(NAME);
                    } else {
                        name = jsonItem.getString(NAME_EN);
                    }
                    String imageLink = jsonItem.getString(IMAGE);
                    Category category = new Category();
                    category.setId(id);
                    category.setName(name);
                    category.setImageLink(imageLink);

                    list.add(category);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                list = null;
            }
            return list;
        }

        /**
         * Signature: MD5 of (MD5 of secret key plus device id) followed by the timestamp in
         * decimal. For timestamp 12345, the inner digest string is joined with "12345" and hashed
         * again. A null device id is concatenated as the text "null".
         */
        private static String generalHash(long timestamp) {
            return Md5.md5(Md5.md5(SECRET_KEY + LabanKeyApp.sDeviceId) + timestamp);
        }

        /**
         * Reads the time once, so TIME and HASH always describe the same instant. Each call
         * returns a new map, so callers may add keys freely. The raw HashMap return type is why
         * callers can assign it to HashMap<String, String> without a cast.
         */
        public static HashMap generalHash(Context context) {
            long time = System.currentTimeMillis();
            HashMap<String, String> hashMap = new HashMap<>();
            hashMap.put(DEVICE, LabanKeyApp.sDeviceId);
            hashMap.put(UNIQUE_ID, Installation.id(context));
            hashMap.put(TIME, String.valueOf(time));
            hashMap.put(HASH, generalHash(time));
            hashMap.put(VERSION, String.valueOf(LabanKeyApp.sVersionCode));
            return hashMap;
        }

        /**
         * Returns true only for a non-null object whose "error" reads as 0. A null object, a
         * missing key or a non-numeric value gives false. org.json's getInt also accepts a numeric
         * string, so "0" counts as success.
         */
        public static boolean isRequestSuccess(JSONObject jsonObject) {
            boolean success = false;
            if (jsonObject != null) {
                try {
                    if (jsonObject.getInt(ERROR) == 0) {
                        success = true;
                    }
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }
            }
            return success;
        }
    }

    /**
     * Calls and parsers for user-shared themes: deleting one's own shared theme, fetching a share
     * link, and turning shared-theme JSON into SharedThemeInfo or MySharedThemeInfo.
     */
    public static final class CustomTheme {
        public static final String USER_EMAIL = "shared_user_email";
        private static final String USER_NAME = "shared_user_name";
        private static final String SIZE = "size";
        private static final int TYPE_SOCIAL = 2;
        private static final int TYPE_STORE = 1;

        /**
         * URL for the delete request, built on getThemeUrl() like every other endpoint.
         */
        private static final String ENDPOINT_DELETE_SHARED_THEME_STAGING = getThemeUrl() + "delete-shared-theme";

        private CustomTheme() {
        }

        /**
         * Posts email, token and theme id. The HTTP status must be 200 before the body is read, so
         * a null response or another status throws ApiException early. The body is then parsed
         * with the entity released in finally, and a nonzero "error" throws ApiException with that
         * code. Success returns nothing.
         */
        public static void deleteMySharedThemes(Context context, SharedThemeInfo theme) throws IOException, JSONException {
            List<NameValuePair> nameValuePairs = new ArrayList<>();
            nameValuePairs.add(new BasicNameValuePair(EMAIL, UserInfo.getInstance(context).getEmail()));
            nameValuePairs.add(new BasicNameValuePair(TOKEN, UserInfo.getInstance(context).getToken()));
            nameValuePairs.add(new BasicNameValuePair(ID, theme.id));

            HttpResponse response = RESTUtility.post(ENDPOINT_DELETE_SHARED_THEME_STAGING, nameValuePairs, null, 0);
            StoreApi.validateResponse(response);

            InputStream inputStream = response.getEntity().getContent();
            JSONObject result;
            try {
                result = new JSONObject(FileUtils.readString(inputStream));
            } finally {
                response.getEntity().consumeContent();
            }

            StoreApi.validateResponse(result.getInt(ERROR));
        }

        /**
         * A link already present returns at once without any network or database access. Otherwise
         * it needs connectivity, throwing an IOException with the localized "network not
         * available" text. With connectivity it reads socialSharedLink from the object
         * CustomizationDb returns for the same id, and that link may still be empty. Reassigning
         * the parameter does not change the caller's object.
         */
        public static String getSharedLink(Context context, SharedCustomizationInfo theme) throws IOException, JSONException {
            if (TextUtils.isEmpty(theme.socialSharedLink)) {
                // download theme sharing link to this theme
                if (!NetworkUtils.isNetworkConnected(context)) {
                    throw new IOException(context.getString(R.string.network_not_available));
                } else {
                    theme = CustomizationDb.getIntance(context).customThemes.loadByIdWithSharingInfo(theme.id);
                }
            }

            return theme.socialSharedLink;
        }

        /**
         * Catches every Exception, the unchecked ApiException included, and passes it to onFailed.
         * On success the listener receives null as its Void result.
         */
        public static void deleteMySharedThemeAsync(final Context context, final SharedThemeInfo theme, ResponseListener<Void> callback) {
            new CallBackAsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    try {
                        deleteMySharedThemes(context, theme);
                    } catch (Exception e) {
                        onError(e);
                    }
                    return null;
                }
            }.executeWithCallback(callback);
        }

        /**
         * The connectivity check and the database load both run on the worker thread. Any
         * exception reaches onFailed, and on success the listener gets the link, which may be
         * empty.
         */
        public static void getShareLinkAsync(final Context context, final SharedCustomizationInfo theme, ResponseListener<String> callback) {
            new CallBackAsyncTask<Void, Void, String>() {
                @Override
                protected String doInBackground(Void... params) {
                    try {
                        return getSharedLink(context, theme);
                    } catch (Exception e) {
                        onError(e);
                    }
                    return null;
                }
            }.executeWithCallback(callback);
        }

        /**
         * Never returns null. If "data" is missing the list is empty, and if an item fails to
         * parse, the items before it are kept and the rest are dropped.
         */
        public static ArrayList<SharedThemeInfo> parseResult(JSONObject result) {
            ArrayList<SharedThemeInfo> themes = new ArrayList<>();

            try {
                JSONArray arr = result.getJSONArray(DATA);
                int size = arr.length();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    themes.add(parseTheme(obj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return themes;
        }

        /**
         * Same partial-result rule as parseResult, with parseMyTheme for each item.
         */
        public static ArrayList<MySharedThemeInfo> parseMyThemeResult(JSONObject result) {
            ArrayList<MySharedThemeInfo> themes = new ArrayList<>();

            try {
                JSONArray arr = result.getJSONArray(DATA);
                int size = arr.length();
                for (int i = 0; i < size; i++) {
                    JSONObject obj = arr.getJSONObject(i);
                    themes.add(parseMyTheme(obj));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return themes;
        }

        /**
         * Every key except platform and share_link is required, and a missing one throws
         * JSONException. "platform" is converted through CustomizationInfo.PLATFORM.from only when
         * present; otherwise SharedThemeInfo keeps its own default.
         */
        public static SharedThemeInfo parseTheme(final JSONObject obj) throws JSONException {
            SharedThemeInfo theme = new SharedThemeInfo();
            theme.id = obj.getString(ID);
            theme.setName(obj.getString(NAME));
            theme.setDownloadUrl(obj.getString(FILE));
            theme.imageLink = obj.getString(IMAGE);
            theme.userName = obj.getString(USER_NAME);
            theme.userEmail = obj.getString(USER_EMAIL);
            theme.updatedTime = obj.getLong(UPDATED_TIME);
            theme.size = obj.getInt(SIZE);
            theme.versionCode = obj.getInt(VERSION);

            theme.numOfDownloaded = obj.getLong(DOWNLOAD_NUMBER);
            theme.numOfLike = obj.getInt(LIKE);
            if (obj.has(PLATFORM_2)) {
                CustomizationInfo.PLATFORM platform = CustomizationInfo.PLATFORM.ANDROID;
                theme.setPlatform(
                        CustomizationInfo.PLATFORM.from(obj.getInt(PLATFORM_2)));
            }

            if (obj.has(SHARED_LINK)) {
                theme.setShareLink(obj.getString(SHARED_LINK));
            }
            return theme;
        }

        /**
         * Reads the same required keys as CustomTheme.parseTheme plus "status". It reads neither
         * platform nor share link, so those keep the MySharedThemeInfo defaults.
         */
        public static MySharedThemeInfo parseMyTheme(final JSONObject obj) throws JSONException {
            MySharedThemeInfo theme = new MySharedThemeInfo();
            theme.id = obj.getString(ID);
            theme.setName(obj.getString(NAME));
            theme.setDownloadUrl(obj.getString(FILE));
            theme.imageLink = obj.getString(IMAGE);
            theme.userName = obj.getString(USER_NAME);
            theme.userEmail = obj.getString(USER_EMAIL);
            theme.updatedTime = obj.getLong(UPDATED_TIME);
            theme.size = obj.getInt(SIZE);
            theme.versionCode = obj.getInt(VERSION);

            theme.numOfDownloaded = obj.getLong(DOWNLOAD_NUMBER);
            theme.numOfLike = obj.getInt(LIKE);
            // Stored as the raw integer; the STATUS_PENDING, STATUS_APROVED and STATUS_REJECTED
            // values are not checked here.
            theme.status = obj.getInt(STATUS);

            return theme;
        }
    }
}
