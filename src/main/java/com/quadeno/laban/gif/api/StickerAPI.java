/*
 * Wraps the sticker server's HTTP API as static calls that fetch packs, run searches, manage
 * uploaded faces and emotions, check logins, and read events and update notices. Most calls build
 * the same auth fields from getLoginType, getLoginId and getLoginToken. They send those fields
 * with HttpConnectionUtils, or with RESTUtility as a multipart POST, then pass the JSON error
 * field to validateResponse, which throws APIException for any nonzero value. Results come back as
 * Pack, Sticker, Face, FaceList or EmoList objects. Page totals and default face ids are also
 * written into static fields of the search, change-face and preview activities, so those screens
 * read state these calls leave behind. Sticker pack fetching is throttled and its cache cleared
 * through the LAST_FETCH_DATA and LAST_UPDATED_TIME preferences, which getStickerPack and
 * getPromotedPacks both touch.
 */
package com.quadeno.laban.gif.api;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.crashlytics.android.Crashlytics;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.inputmethod.labankeycloud.RESTUtility;
import com.quadeno.laban.gif.ChangeFaceActivity;
import com.quadeno.laban.gif.LoginActivity;
import com.quadeno.laban.gif.PreviewActivity;
import com.quadeno.laban.gif.SearchStickerActivity;
import com.quadeno.laban.gif.event.AppUpdateEvent;
import com.quadeno.laban.gif.event.EventDB;
import com.quadeno.laban.gif.event.StickerPromoteEvent;
import com.quadeno.laban.gif.persistent.EmoList;
import com.quadeno.laban.gif.persistent.Emotion;
import com.quadeno.laban.gif.persistent.FaceList;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;
import com.quadeno.laban.gif.sticker.StickerImageLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.StatusLine;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no instance state: every field and method is static, and the mutable state it touches is
 * preferences, the event database, the sticker cache and activity statics.
 */
public class StickerAPI {

    /**
     * END_POINT picks the live base, and every path below is built from it by concatenation when
     * the class loads, so changing END_POINT to END_POINT_STAGING moves all requests together.
     */
    public static final String END_POINT_LIVE = "https://api.example/sticker";
    public static final String END_POINT_STAGING = "http://staging.example/sticker";
    public static final String END_POINT = END_POINT_LIVE;

    private static final String END_POINT_GET_STICKERS = END_POINT + "/home";
    private static final String END_POINT_GET_UPLOADED_FACE = END_POINT + "/image/list";
    private static final String END_POINT_UPLOAD_FACE = END_POINT + "/upload";
    private static final String END_POINT_GET_LOGIN = END_POINT + "/login";
    private static final String END_POINT_CHECK_UPDATE = END_POINT + "/check-update";
    private static final String END_POINT_GET_PROMOTED = END_POINT + "/promoted";
    private static final String END_POINT_KEYWORD = END_POINT + "/keyword";
    private static final String END_POINT_SEARCH = END_POINT + "/search";
    private static final String END_POINT_EDIT_STICKER = END_POINT + "/update";
    private static final String END_POINT_DELETE = END_POINT + "/image/delete";
    private static final String END_POINT_DELETE_FACES = END_POINT + "/image/multi-delete";
    private static final String END_POINT_UNSET_EMO = END_POINT + "/unset-emo-type";
    private static final String END_POINT_GET_ZALO_TOKEN = END_POINT + "/get-zalo-token";
    /**
     * Resolves to the same path as END_POINT_GET_EVENT; getEvent sends its request through
     * END_POINT_GET_EVENT.
     */
    private static final String END_POINT_GET_PROMOTE_EVENT = END_POINT + "/event";
    private static final String END_POINT_GET_EMOTICON = END_POINT + "/emoticon";
    private static final String END_POINT_GET_SUGGEST = END_POINT + "/suggest";
    private static final String END_POINT_GET_EVENT = END_POINT + "/event";

    /**
     * Given to RESTUtility.execute by uploadNewFace and updateSticker; the calls made through
     * HttpConnectionUtils do not take this value.
     */
    private static final int REQUEST_TIMEOUT = 60 * 1000;

    /**
     * Codes sent as login_type; getLoginType returns only LOGIN_ZALO, LOGIN_FACEBOOK or
     * LOGIN_DEVICE, so LOGIN_GOOGLE is never produced by this class.
     */
    private static final int LOGIN_ZALO = 1;
    private static final int LOGIN_FACEBOOK = 2;
    private static final int LOGIN_GOOGLE = 3;
    private static final int LOGIN_DEVICE = 4;

    /**
     * Sent as the platform field; this class only sends PLATFORM_ANDROID.
     */
    private static final int PLATFORM_ANDROID = 1;
    private static final int PLATFORM_IOS = 2;

    /**
     * Sent as image_version by the two multipart uploads only.
     */
    private static final int CURRENT_IMAGE_API_VERSION = 2;

    //======================PARAM KEYS=================================================

    private static final String ID = "id";
    /**
     * Request and response JSON keys. APP_VERSION and VERSION are both the string "version", which
     * is sent as a request field and also read by parseCheckUpdateResult from update entries.
     */
    private static final String TEMPLATE_ID = "template_id";
    private static final String NAME = "name";
    private static final String LAST_UPDATE = "last_updated";
    private static final String URL = "url";
    private static final String ICON = "icon";
    private static final String DATA = "data";
    private static final String MESSAGE = "message";
    private static final String ERROR = "error";
    private static final String STICKERS = "stickers";
    private static final String LOGIN_ID = "login_id";
    private static final String LOGIN_TYPE = "login_type";
    /**
     * Faces travel as images on the wire: FACE_ID is sent as image_id when updateSticker reuses a
     * face that is already on the server instead of uploading a new one.
     */
    private static final String FACE_ID = "image_id";
    private static final String FILE = "file";
    private static final String KEYWORD = "keyword";
    private static final String PAGE = "page";
    private static final String NUM_OF_FACES = "num_of_faces";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String OAUTH_CODE = "oauth_code";
    private static final String PLATFORM = "platform";
    private static final String APP_ID = "app_id";
    private static final String APP_VERSION = "version";
    private static final String VERSION = "version";
    private static final String VERSION_MIN = "version_min";
    private static final String VERSION_MAX = "version_max";
    private static final String TYPE = "type";
    private static final String DESCRIPTION = "description";
    private static final String REMIND_DAYS = "remind_days";
    private static final String TOKEN = "token";
    private static final String ANDROID_ID = "platform_device_id";
    private static final String APP_PACKAGE = "package";
    private static final String ANDROID_VERSION = "android_version";
    private static final String DEVICE_MODEL = "device_model";
    private static final String DEVICE_ID = "device_id";
    private static final String IDS = "ids";
    private static final String EMOTION_FACES = "emo_types";
    private static final String DEFAULT_FACES = "default_faces";
    private static final String DEFAULT_FACE = "default_face";

    /**
     * Optional objects in face-list responses. getFaceList and getEmoList read DEFAULT_FACE_DATA,
     * while getFaceListPreview reads GLOBAL_FACE_DATA; each is parsed with parseFaceFromJson.
     */
    private static final String DEFAULT_FACE_DATA = "default_face_data";
    private static final String GLOBAL_FACE_DATA = "global_face_data";

    private static final String IMAGE_VERSION = "image_version";
    private static final String EMOTION_TYPE = "emo_type";
    private static final String IMAGE = "image";
    /**
     * STICKER_ID, REPLACE_ALL and TOTAL_PAGE are public, so code outside this class can use the
     * same keys.
     */
    public static final String STICKER_ID = "sticker_id";
    private static final String PACK_ID = "pack_id";
    private static final String SHOW_ON_KEYBOARD = "show_on_keyboard";
    private static final String START_TIME = "start_time";
    private static final String END_TIME = "end_time";
    private static final String PRIORITY = "priority";
    public static final String REPLACE_ALL = "replace_all";
    public static final String TOTAL_PAGE = "total_page";
    /**
     * Read only by getFaceListPreview, which copies the value into PreviewActivity.mEmoType.
     */
    private static final String STICKER_EMOTION_TYPE = "sticker_emo_type";

    /**
     * Renders the face to a PNG temp file, posts it with the auth fields to the upload path, and
     * returns the id the server assigns. An emotion, when given, is sent as emo_type. Returns an
     * empty string when the response has no entity or its JSON has no id field. A non-200 status
     * or a nonzero error field throws APIException.
     */
    public static String uploadNewFace(Context context, Face face, Emotion
            emotionValue) throws IOException, APIException, JSONException {

        // The name is based on the current time in milliseconds, so successive uploads write
        // distinct files in app-private storage.
        String facePath = context.getFilesDir() + "/" + "temp_" + System.currentTimeMillis();
        File faceFile = new File(facePath);

        Bitmap faceBmp = StickerImageLoader.load(context, face);
        FileOutputStream fileOutputStream = new FileOutputStream(faceFile);
        // PNG is lossless, so the quality argument of 85 does not change the output.
        faceBmp.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
        fileOutputStream.close();

        // The type chosen here also selects which id and token getLoginId and getLoginToken
        // return, which keeps the three fields consistent.
        String type = getLoginType(context);

        MultipartEntity entity = new MultipartEntity();
        entity.addPart(LOGIN_TYPE, new StringBody(type));
        entity.addPart(LOGIN_ID, new StringBody(getLoginId(context, type)));
        entity.addPart(TOKEN, new StringBody(getLoginToken(context, type)));
        entity.addPart(PLATFORM, new StringBody(String.valueOf(PLATFORM_ANDROID)));
        entity.addPart(VERSION, new StringBody(String.valueOf(8)));
        // image_version goes only on the multipart uploads; none of the calls made through
        // HttpConnectionUtils send it.
        entity.addPart(IMAGE_VERSION, new StringBody(String.valueOf(CURRENT_IMAGE_API_VERSION)));
        if (emotionValue != null) {
            entity.addPart(EMOTION_TYPE, new StringBody(String.valueOf(emotionValue.getKey())));
        }
        entity.addPart(FILE, new FileBody(faceFile, "*/*"));

        HttpPost request = new HttpPost(END_POINT_UPLOAD_FACE);
        request.setEntity(entity);

        HttpResponse resp = RESTUtility.execute(request, REQUEST_TIMEOUT);
        // Only HTTP 200 passes; any other status throws before the body is read.
        validateResponse(resp);
        if (resp.getEntity() != null) {
            InputStream input = resp.getEntity().getContent();
            JSONObject json = new JSONObject(FileUtils.readString(input));
            // Releases the entity once its body has been read into a string.
            resp.getEntity().consumeContent();
            // The JSON error field is checked even after an HTTP 200, and a nonzero value throws
            // here.
            validateResponse(json.getInt(ERROR));
            Log.e("StickerAPI", "uploadNewFace: " + resp.toString());
            // The temp file is deleted on both return paths once the server has answered.
            if (json.has(ID)) {
                faceFile.delete();
                return json.getString(ID);
            }
        }

        faceFile.delete();

        return "";
    }

    /**
     * Same as getStickerPack(context, false), so the LAST_FETCH_DATA throttle applies.
     */
    public static List<Pack> getStickerPack(Context context) throws APIException, IOException, JSONException {
        return getStickerPack(context, false);
    }

    /**
     * Fetches the home-screen sticker packs and rebuilds them as Pack objects holding their
     * stickers. Unless isFetchNow is set, the call goes through only while LAST_FETCH_DATA is
     * unset or lies in the future. getPromotedPacks removes LAST_FETCH_DATA when the server
     * reports newer data, which reopens this path. Returns null when no response arrives.
     */
    public static List<Pack> getStickerPack(Context context, boolean isFetchNow)
            throws APIException, IOException, JSONException {
        long lastFetch = PrefUtils.getLongPreference(context, "LAST_FETCH_DATA", Long.MAX_VALUE);
        // Example: with LAST_FETCH_DATA stored as 1000 and the clock at 2000, 1000 <= 2000 holds
        // and NoNewDataException is thrown. With nothing stored, the default Long.MAX_VALUE is
        // never <= now, so the fetch runs.
        if (!isFetchNow && lastFetch <= System.currentTimeMillis()) {
            throw new APIException.NoNewDataException();
        }

        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        // last_updated carries the data time stored from the previous response, or 0 before any
        // response has been stored.
        paramsMap.put(LAST_UPDATE, String.valueOf(PrefUtils.getLongPreference(context,
                "LAST_UPDATED_TIME", 0l)));

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_STICKERS, paramsMap);
        Log.e("getStickerPack", "resp: " + resp);
        if (resp == null) {
            return null;
        }
        JSONObject obj = new JSONObject(resp);
        // getLong throws JSONException when data_updated_time is missing, so such a response fails
        // before any cache or preference change.
        long data_updated_time = obj.getLong("data_updated_time");
        Log.e("getStickerPack", "new: " + data_updated_time + " //old: " + PrefUtils.getLongPreference(context, "LAST_UPDATED_TIME", 0l));
        // Example: stored 100 and server 150 clears the sticker cache and then stores 150. A later
        // response of 150 is not greater, so the cache is kept.
        if (data_updated_time > PrefUtils.getLongPreference(context, "LAST_UPDATED_TIME", 0l)) {
            Stickers.getInstance(context).cleanCache();
        }
        // This is stored before the error field is checked below, so a response with a nonzero
        // error still updates LAST_UPDATED_TIME.
        PrefUtils.setLongPreference(context, "LAST_UPDATED_TIME", data_updated_time);

        validateResponse(obj.getInt(ERROR));

        JSONArray packsJson = obj.getJSONArray(DATA);
        List<Pack> packs = new ArrayList<>();
        // Packs and stickers keep the server's order. A missing key in any pack or sticker throws
        // JSONException and the whole result is discarded.
        for (int i = 0; i < packsJson.length(); i++) {
            JSONObject packJson = packsJson.getJSONObject(i);
            Pack pack = new Pack();
            pack.id = packJson.getString(ID);
            pack.image = new Image.UrlImage(packJson.getString(ICON));
            pack.name = packJson.getString(NAME);

            JSONArray stickersJson = packJson.getJSONArray(STICKERS);
            for (int j = 0; j < stickersJson.length(); j++) {
                JSONObject stickerJson = stickersJson.getJSONObject(j);
                Sticker sticker = new Sticker();
                sticker.id = stickerJson.getString(ID);
                sticker.templateId = stickerJson.getString(TEMPLATE_ID);
                sticker.image = new Image.UrlImage(stickerJson.getString(URL));

                pack.add(sticker);
            }

            packs.add(pack);
        }

        // Written only after every pack has parsed, so any failure above leaves the previous fetch
        // time in place.
        PrefUtils.setLongPreference(context, "LAST_FETCH_DATA", System.currentTimeMillis());

        return packs;
    }

    /**
     * Fetches promoted packs in the same shape as getStickerPack, but with no throttle and no
     * cache clearing. When the reported data time is newer than LAST_UPDATED_TIME, it removes
     * LAST_FETCH_DATA so the next plain getStickerPack call fetches again. It never writes
     * LAST_UPDATED_TIME itself. Returns null when no response arrives.
     */
    public static List<Pack> getPromotedPacks(Context context) throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_PROMOTED, paramsMap);
        Log.e("getPromotedPacks", "resp: " + resp);
        if (resp == null) {
            return null;
        }
        JSONObject obj = new JSONObject(resp);
        long data_updated_time = obj.getLong("data_updated_time");
        if (data_updated_time > PrefUtils.getLongPreference(context, "LAST_UPDATED_TIME", 0l)) {
            PrefUtils.clearPref(context, "LAST_FETCH_DATA");
        }

        validateResponse(obj.getInt(ERROR));

        JSONArray packsJson = obj.getJSONArray(DATA);
        List<Pack> packs = new ArrayList<>();
        for (int i = 0; i < packsJson.length(); i++) {
            JSONObject packJson = packsJson.getJSONObject(i);
            Pack pack = new Pack();
            pack.id = packJson.getString(ID);
            pack.image = new Image.UrlImage(packJson.getString(ICON));
            pack.name = packJson.getString(NAME);

            JSONArray stickersJson = packJson.getJSONArray(STICKERS);
            for (int j = 0; j < stickersJson.length(); j++) {
                JSONObject stickerJson = stickersJson.getJSONObject(j);
                Sticker sticker = new Sticker();
                sticker.id = stickerJson.getString(ID);
                sticker.templateId = stickerJson.getString(TEMPLATE_ID);
                sticker.image = new Image.UrlImage(stickerJson.getString(URL));

                pack.add(sticker);
            }

            packs.add(pack);
        }

        return packs;
    }

    /**
     * Returns the server's keyword list by trimming the text form of the data array rather than
     * parsing it as JSON. Throws RESULT_ERR_NO_NETWORK when no response arrives.
     */
    public static List<String> getKeywordList(Context context) throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_KEYWORD, paramsMap);
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        } else {
            Log.e("getKeywordList", "resp: " + resp);
            final String END = "]";
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
            // Example: data ["cat","dog"] loses its quotes to become [cat,dog]. The substring from
            // index 1 up to the last ] gives cat,dog, and the split yields cat and dog. An empty
            // array yields a list holding one empty string, and a keyword containing a comma comes
            // back as two entries.
            String hashTags = obj.getString(DATA).replaceAll("\"", "");
            hashTags = hashTags.substring(1, hashTags.lastIndexOf(END));
            // Arrays.asList returns a fixed-size list, so callers cannot add or remove entries.
            return Arrays.asList(hashTags.split(","));
        }
    }

    /**
     * Returns suggestions for keyword, or null when no response arrives; a nonzero error throws.
     */
    public static List<String> getSuggestList(Context context, String keyword)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(KEYWORD, keyword);
        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_SUGGEST, paramsMap);
        Log.e("StickerAPI", "getSuggestList: " + resp);
        if (resp == null) {
            return null;
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
            // Example: data ["ab","cd"] becomes ["ab;cd"], whose length 9 is above 2, so
            // substring(2, 8 - 1) takes ab;cd and the split gives ab and cd. An empty array [] has
            // length 2 and gives a list holding one empty string.
            String hashTags = obj.getString(DATA).replaceAll("\",\"", ";");
            hashTags = hashTags.length() > 2 ? hashTags.substring(2, hashTags.lastIndexOf("]") - 1) : "";
            return Arrays.asList(hashTags.split(";"));
        }
    }

    /**
     * Paged search: sends the trimmed keyword and the page, and returns that page's stickers in
     * server order. A null keyword throws NullPointerException at trim. Throws
     * RESULT_ERR_NO_NETWORK when no response arrives.
     */
    public static List<Sticker> searchStickersApp(Context context, String keyword, String page) throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(KEYWORD, keyword.trim());
        paramsMap.put(PAGE, page);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_SEARCH, paramsMap);
        Log.e("StickerAPI", "searchStickers: " + resp);
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
            if (obj.has(TOTAL_PAGE)) {
                int pages = obj.getInt(TOTAL_PAGE);
                // Left unchanged when total_page is absent, so the activity keeps the total from
                // the previous search.
                SearchStickerActivity.mTotalPage = pages;
            }
            JSONArray stickersJson = obj.getJSONArray(DATA);
            List<Sticker> stickers = new ArrayList<>();
            for (int j = 0; j < stickersJson.length(); j++) {
                JSONObject stickerJson = stickersJson.getJSONObject(j);
                Sticker sticker = new Sticker();
                sticker.id = stickerJson.getString(ID);
                sticker.templateId = stickerJson.getString(TEMPLATE_ID);
                sticker.image = new Image.UrlImage(stickerJson.getString(URL));

                stickers.add(sticker);
            }
            return stickers;
        }
    }

    /**
     * Same request and parsing as searchStickersApp, but without a page field and without touching
     * SearchStickerActivity.mTotalPage.
     */
    public static List<Sticker> searchStickers(Context context, String keyword) throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(KEYWORD, keyword.trim());

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_SEARCH, paramsMap);
        Log.e("StickerAPI", "searchStickers: " + resp);
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
            JSONArray stickersJson = obj.getJSONArray(DATA);
            List<Sticker> stickers = new ArrayList<>();
            for (int j = 0; j < stickersJson.length(); j++) {
                JSONObject stickerJson = stickersJson.getJSONObject(j);
                Sticker sticker = new Sticker();
                sticker.id = stickerJson.getString(ID);
                sticker.templateId = stickerJson.getString(TEMPLATE_ID);
                sticker.image = new Image.UrlImage(stickerJson.getString(URL));

                stickers.add(sticker);
            }
            return stickers;
        }
    }

    /**
     * Returns the raw face-list body for stickerId and page, or null when none arrives. The JSON
     * error field is not checked here, so the caller has to inspect it, for instance with
     * isRequestSuccess.
     */
    public static String getFacesList(Context context, String stickerId, String page)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(PAGE, page);
        paramsMap.put(STICKER_ID, stickerId);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_UPLOADED_FACE, paramsMap);
        Log.e("StickerAPI", "getFacesList: " + resp);
        if (resp == null) {
            return null;
        } else {
            return resp;
        }
    }

    /**
     * Parses a face-list object into a one-entry map from the default_face id to all faces in
     * data, in server order. The error field is not read, and a missing default_face,
     * default_faces or data key throws JSONException.
     */
    public static HashMap<String, List<Face>> parseFaces(JSONObject obj) throws APIException, IOException, JSONException {

        String default_face = obj.getString(DEFAULT_FACE);
        JSONArray arrJson = obj.getJSONArray(DEFAULT_FACES);
        String default_faces[] = new String[arrJson.length()];
        for (int i = 0; i < arrJson.length(); i++) {
            default_faces[i] = arrJson.getString(i);
        }
        // The shared static is written before data is read, so it is already set even if data then
        // fails to parse.
        ChangeFaceActivity.mDefaultFaces = default_faces;
        JSONArray stickersJson = obj.getJSONArray(DATA);
        List<Face> faces = new ArrayList<>();
        for (int j = 0; j < stickersJson.length(); j++) {
            JSONObject stickerJson = stickersJson.getJSONObject(j);
            Face sticker = new Face();
            sticker.id = stickerJson.getString(ID);
            sticker.image = new Image.UrlImage(stickerJson.getString(URL));

            faces.add(sticker);
        }
        HashMap<String, List<Face>> hm = new HashMap<>();
        hm.put(default_face, faces);
        return hm;
    }

    /**
     * Builds a FaceList for stickerId and page. Default face ids go to
     * ChangeFaceActivity.mDefaultFaces. The FaceList receives the page total, the optional default
     * face, one face per emotion found in emo_types, and the remaining plain faces. Throws
     * RESULT_ERR_NO_NETWORK when no response arrives.
     */
    public static FaceList getFaceList(Context context, String stickerId, String page)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(PAGE, page);
        paramsMap.put(STICKER_ID, stickerId);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_UPLOADED_FACE, paramsMap);
        Log.e("StickerAPI", "getFacesList: " + resp);
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        }

        // A nonzero error throws here, before any activity static is written.
        JSONObject obj = new JSONObject(resp);
        validateResponse(obj.getInt(ERROR));
        JSONArray arrJson = obj.getJSONArray(DEFAULT_FACES);
        String default_faces[] = new String[arrJson.length()];
        for (int i = 0; i < arrJson.length(); i++) {
            default_faces[i] = arrJson.getString(i);
        }
        ChangeFaceActivity.mDefaultFaces = default_faces;

        FaceList faceList = new FaceList();

        if (obj.has(TOTAL_PAGE)) {
            int pages = obj.getInt(TOTAL_PAGE);
            faceList.setTotalPages(pages);
        }

        if (obj.has(DEFAULT_FACE_DATA)) {
            faceList.setDefaultFace(parseFaceFromJson(obj.getJSONObject(DEFAULT_FACE_DATA)));
        }

        List<String> emoFaces = new ArrayList<>();
        // emo_types is an object keyed by each Emotion's key as a string. Emotions are visited in
        // Emotion.values() order, and any emotion absent from the object stays unset.
        if (obj.has(EMOTION_FACES)) {
            JSONObject emoObj = obj.getJSONObject(EMOTION_FACES);
            for (Emotion emotion : Emotion.values()) {
                String emoType = String.valueOf(emotion.getKey());
                if (emoObj.has(emoType)) {
                    Face sticker = parseFaceFromJson(emoObj.getJSONObject(emoType));
                    emoFaces.add(sticker.id);
                    faceList.setEmotion(emotion, sticker);
                }
            }
        }

        if (obj.has(DATA)) {
            JSONArray stickersJson = obj.getJSONArray(DATA);
            List<Face> faces = new ArrayList<>();
            // Index 0 of data is not read, because the loop starts at 1. With one or zero
            // elements, setFaces is never called.
            if (stickersJson.length() > 1) {
                for (int j = 1; j < stickersJson.length(); j++) {
                    JSONObject stickerJson = stickersJson.getJSONObject(j);
                    Face sticker = parseFaceFromJson(stickerJson);
                    // Faces already assigned to an emotion are kept out of the plain list, matched
                    // by id. Example: emotion ids [7, 9] and data ids [3, 7, 5] keep only 5, since
                    // 3 sits at index 0 and 7 is an emotion face.
                    boolean duplicate = false;
                    for (String emo : emoFaces) {
                        if (emo.equals(sticker.id)) {
                            duplicate = true;
                        }
                    }
                    if (!duplicate) {
                        faces.add(sticker);
                    }
                }
                faceList.setFaces(faces);
            }
        }
        return faceList;
    }

    /**
     * Builds a Face from its id and url only; either key missing throws JSONException.
     */
    private static Face parseFaceFromJson(JSONObject faceJson)
            throws JSONException {
        Face sticker = new Face();
        sticker.id = faceJson.getString(ID);
        sticker.image = new Image.UrlImage(faceJson.getString(URL));
        return sticker;
    }

    /**
     * Preview-screen variant of getFaceList. The default face comes from global_face_data,
     * sticker_emo_type is copied to PreviewActivity.mEmoType, and the order of emotions found is
     * recorded with setEmoList. Unlike getFaceList, every element of data is considered, starting
     * at index 0.
     */
    public static FaceList getFaceListPreview(Context context, String stickerId, String page)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(PAGE, page);
        paramsMap.put(STICKER_ID, stickerId);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_UPLOADED_FACE, paramsMap);
        Log.e("StickerAPI", "getFacesList: " + resp);
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        }

        JSONObject obj = new JSONObject(resp);
        validateResponse(obj.getInt(ERROR));
        JSONArray arrJson = obj.getJSONArray(DEFAULT_FACES);
        String default_faces[] = new String[arrJson.length()];
        for (int i = 0; i < arrJson.length(); i++) {
            default_faces[i] = arrJson.getString(i);
        }
        ChangeFaceActivity.mDefaultFaces = default_faces;

        FaceList faceList = new FaceList();

        if (obj.has(TOTAL_PAGE)) {
            int pages = obj.getInt(TOTAL_PAGE);
            faceList.setTotalPages(pages);
        }

        if (obj.has(GLOBAL_FACE_DATA)) {
            faceList.setDefaultFace(parseFaceFromJson(obj.getJSONObject(GLOBAL_FACE_DATA)));
        }

        if (obj.has(STICKER_EMOTION_TYPE)) {
            PreviewActivity.mEmoType = obj.getInt(STICKER_EMOTION_TYPE);
        }

        List<String> emoFaces = new ArrayList<>();
        List<Emotion> emoList = new ArrayList<>();
        if (obj.has(EMOTION_FACES)) {
            JSONObject emoObj = obj.getJSONObject(EMOTION_FACES);
            // The default face is listed first as Emotion.DEFAULT, but only when emo_types is
            // present. Its id then also keeps it out of the plain faces below.
            if (faceList.getDefault() != null) {
                emoFaces.add(faceList.getDefault().id);
                emoList.add(Emotion.DEFAULT);
                faceList.setEmotion(Emotion.DEFAULT, faceList.getDefault());
            }
            for (Emotion emotion : Emotion.values()) {
                String emoType = String.valueOf(emotion.getKey());
                if (emoObj.has(emoType)) {
                    Face sticker = parseFaceFromJson(emoObj.getJSONObject(emoType));
                    // An emotion entry whose id is -1 is skipped, leaving that emotion unset and
                    // out of the recorded order.
                    if (!sticker.id.equals("-1")) {
                        emoFaces.add(sticker.id);
                        emoList.add(emotion);
                        faceList.setEmotion(emotion, sticker);
                    }
                }

            }
            // Not called when emo_types is absent.
            faceList.setEmoList(emoList);
        }

        if (obj.has(DATA)) {
            JSONArray stickersJson = obj.getJSONArray(DATA);
            List<Face> faces = new ArrayList<>();
            // Example: emotion ids [7] and data ids [3, 7, 5] give plain faces 3 and 5.
            for (int j = 0; j < stickersJson.length(); j++) {
                JSONObject stickerJson = stickersJson.getJSONObject(j);
                Face sticker = parseFaceFromJson(stickerJson);
                boolean duplicate = false;
                for (String emo : emoFaces) {
                    if (emo.equals(sticker.id)) {
                        duplicate = true;
                    }
                }
                if (!duplicate) {
                    faces.add(sticker);
                }
            }
            faceList.setFaces(faces);
        }
        return faceList;
    }

    /**
     * Fetches the emotion assignments for stickerId as an EmoList. The list holds the optional
     * default face and each emotion's face, visited in Emotion.values() order, plus that order as
     * setEmoList. Returns null when no response arrives; a nonzero error throws.
     */
    public static EmoList getEmoList(Context context, String stickerId)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(STICKER_ID, stickerId);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_EMOTICON, paramsMap);
        Log.e("StickerAPI", "getEmoList: " + resp);
        if (resp == null) {
            return null;
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));

            EmoList emoList = new EmoList();

            if (obj.has(DEFAULT_FACE_DATA)) {
                JSONObject defaultFaceJson = obj.getJSONObject(DEFAULT_FACE_DATA);
                emoList.setDefaultFace(parseFaceFromJson(defaultFaceJson));
            }

            List<String> emoFaces = new ArrayList<>();
            List<Emotion> emo = new ArrayList<>();
            if (obj.has(EMOTION_FACES)) {
                JSONObject emoObj = obj.getJSONObject(EMOTION_FACES);
                for (Emotion emotion : Emotion.values()) {
                    String emoType = String.valueOf(emotion.getKey());
                    if (emoObj.has(emoType)) {
                        Face sticker = parseFaceFromJson(emoObj.getJSONObject(emoType));
                        emoFaces.add(sticker.id);
                        emo.add(emotion);
                        emoList.setEmotion(emotion, sticker);
                    }
                }
                emoList.setEmoList(emo);
            }
            return emoList;
        }
    }

    /**
     * Returns one page of faces for stickerId, optionally narrowed to an emotion. Writes the
     * default face ids, page total and default face into ChangeFaceActivity statics. Returns null
     * when data is absent and throws RESULT_ERR_NO_NETWORK when no response arrives.
     */
    public static List<Face> getFaces(Context context, String stickerId, String page, Emotion emotion) throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(PAGE, page);
        paramsMap.put(STICKER_ID, stickerId);
        if (emotion != null) {
            paramsMap.put(EMOTION_TYPE, String.valueOf(emotion.getKey()));
        }

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_UPLOADED_FACE, paramsMap);
        Log.e("StickerAPI", "getFaces: " + resp);
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));

            JSONArray arrJson = obj.getJSONArray(DEFAULT_FACES);
            String default_faces[] = new String[arrJson.length()];
            for (int i = 0; i < arrJson.length(); i++) {
                default_faces[i] = arrJson.getString(i);
            }
            ChangeFaceActivity.mDefaultFaces = default_faces;

            // Each static below is overwritten only when its key is present, so absent keys leave
            // the values from the last call.
            if (obj.has(TOTAL_PAGE)) {
                int pages = obj.getInt(TOTAL_PAGE);
                ChangeFaceActivity.mTotalPages = pages;
            }

            if (obj.has(DEFAULT_FACE)) {
                String defaultFace = obj.getString(DEFAULT_FACE);
                ChangeFaceActivity.mDefaultFace = defaultFace;
            }

            if (obj.has(DATA)) {
                JSONArray stickersJson = obj.getJSONArray(DATA);
                List<Face> faces = new ArrayList<>();
                for (int j = 0; j < stickersJson.length(); j++) {
                    JSONObject stickerJson = stickersJson.getJSONObject(j);
                    Face sticker = parseFaceFromJson(stickerJson);
                    faces.add(sticker);
                }
                return faces;
            } else {
                return null;
            }
        }
    }

    /**
     * Checks the current login with the server and maps the answer to LoginActivity codes:
     * LOGIN_CANNOT_CONNECT_SERVER with no response, LOGIN_NOT_YET when num_of_faces is 0, and
     * LOGIN_ALREADY otherwise. A nonzero error throws instead of returning a code.
     */
    public static int hasLogin(Context context) throws APIException, IOException, JSONException {
        int result;
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        // For logins other than the device login, the device id is also sent as platform_device_id
        // when one is stored. Example: type "1" parses to 1, and 1 != 4, so the id is added.
        if (Integer.valueOf(type) != LOGIN_DEVICE && LoginManager.getDeviceId(context) != null) {
            paramsMap.put(ANDROID_ID, LoginManager.getDeviceId(context));
        }

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_LOGIN, paramsMap);
        Log.e("StickerAPI", "hasLogin: " + resp);
        if (resp == null) {
            result = LoginActivity.LOGIN_CANNOT_CONNECT_SERVER;
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
            int numb = obj.getInt(NUM_OF_FACES);
            result = numb == 0 ? LoginActivity.LOGIN_NOT_YET : LoginActivity.LOGIN_ALREADY;
        }

        return result;
    }

    /**
     * Sends an authenticated request to the check-update path and ignores the body. It returns
     * normally whenever the get call returns, so trouble shows up only as whatever that call
     * throws.
     */
    public static void isServerWorking(Context context) throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));

        HttpConnectionUtils.getInstance(context).get(END_POINT_CHECK_UPDATE, paramsMap);
    }

    /**
     * Posts a sticker edit with the auth fields, typeId as type, and an optional sticker id,
     * replace_all flag and emotion. The face is given either as an existing id, when face is null
     * and faceId is sent as image_id, or as a Face rendered to a temp PNG and uploaded. Returns
     * the updated Sticker from data, or null when typeId is "0" or the response has no entity.
     */
    public static Sticker updateSticker(Context context, String stickerId, String faceId, Face face, String typeId, Emotion emotion, boolean replace_all)
            throws APIException, IOException, JSONException {

        String type = getLoginType(context);

        MultipartEntity entity = new MultipartEntity();
        entity.addPart(LOGIN_TYPE, new StringBody(type));
        entity.addPart(LOGIN_ID, new StringBody(getLoginId(context, type)));
        entity.addPart(TOKEN, new StringBody(getLoginToken(context, type)));
        entity.addPart(PLATFORM, new StringBody(String.valueOf(PLATFORM_ANDROID)));
        entity.addPart(VERSION, new StringBody(String.valueOf(8)));
        entity.addPart(IMAGE_VERSION, new StringBody(String.valueOf(CURRENT_IMAGE_API_VERSION)));

        entity.addPart(TYPE, new StringBody(typeId));

        // A null or empty stickerId leaves the id field out of the request.
        if (!TextUtils.isEmpty(stickerId)) {
            entity.addPart(ID, new StringBody(stickerId));
        }
        // replace_all is sent as 1 only when the flag is true; false omits the field entirely.
        if (replace_all) {
            entity.addPart(REPLACE_ALL, new StringBody("1"));
        }

        if (emotion != null) {
            entity.addPart(EMOTION_TYPE, new StringBody(String.valueOf(emotion.getKey())));
        }

        File faceFile = null;
        if (face == null) {
            entity.addPart(FACE_ID, new StringBody(faceId));
        } else {
            String facePath = context.getFilesDir() + "/" + "temp_" + System.currentTimeMillis();
            faceFile = new File(facePath);

            Bitmap faceBmp = StickerImageLoader.load(context, face);
            FileOutputStream fileOutputStream = new FileOutputStream(faceFile);

            faceBmp.compress(Bitmap.CompressFormat.PNG, 85, fileOutputStream);
            fileOutputStream.close();

            entity.addPart(FILE, new FileBody(faceFile, "*/*"));
        }

        HttpPost request = new HttpPost(END_POINT_EDIT_STICKER);
        request.setEntity(entity);

        HttpResponse resp = RESTUtility.execute(request, REQUEST_TIMEOUT);
        // The temp file is removed as soon as the request returns, before the status check, so a
        // rejected status still removes it.
        if (faceFile != null) {
            faceFile.delete();
        }
        validateResponse(resp);
        if (resp.getEntity() != null) {
            InputStream input = resp.getEntity().getContent();
            JSONObject json = new JSONObject(FileUtils.readString(input));
            resp.getEntity().consumeContent();
            validateResponse(json.getInt(ERROR));
            Sticker sticker = null;
            // For typeId "0", data is not read and null is returned even on success.
            if (!typeId.equals("0")) {
                JSONObject stickerJson = json.getJSONObject(DATA);
                sticker = new Sticker();
                sticker.id = stickerJson.getString(ID);
                sticker.templateId = stickerJson.getString(TEMPLATE_ID);
                sticker.image = new Image.UrlImage(stickerJson.getString(URL));
            }

            return sticker;
        } else {
            return null;
        }
    }

    /**
     * Asks the server to delete the item with faceId, sent as id. No response returns silently,
     * and a nonzero error throws.
     */
    public static void deleteSticker(Context context, String faceId)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(ID, faceId);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_DELETE, paramsMap);
        Log.e("StickerAPI", "deleteSticker: " + resp);
        if (resp != null) {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
        }
    }

    /**
     * Deletes several faces in one request. The ids field is the list's toString form, which for
     * the standard lists looks like [12, 34]. No response returns silently.
     */
    public static void deleteFaces(Context context, List<String> faces)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(IDS, faces.toString());

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_DELETE_FACES, paramsMap);
        Log.e("StickerAPI", "deleteFaces: " + resp);
        if (resp != null) {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
        }
    }

    /**
     * Clears the face assigned to emo on the server by sending its key as emo_type. A null emo
     * throws NullPointerException, and no response returns silently.
     */
    public static void unsetEmo(Context context, Emotion emo)
            throws APIException, IOException, JSONException {
        String type = getLoginType(context);

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(LOGIN_TYPE, type);
        paramsMap.put(LOGIN_ID, getLoginId(context, type));
        paramsMap.put(TOKEN, getLoginToken(context, type));
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(EMOTION_TYPE, String.valueOf(emo.getKey()));

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_UNSET_EMO, paramsMap);
        Log.e("StickerAPI", "unsetEmo: " + resp);
        if (resp != null) {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
        }
    }

    /**
     * Exchanges an OAuth code for an access token, sending only the platform and the code with no
     * login fields. Returns null when no response arrives. A nonzero error or a missing
     * access_token throws.
     */
    public static String getZaloToken(Context context, String oathCode)
            throws APIException, IOException, JSONException {
        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(OAUTH_CODE, oathCode);

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_ZALO_TOKEN, paramsMap);
        // The response carries the access token, so only its presence is logged
        Log.e("StickerAPI", "getZaloToken: " + (resp != null ? "received" : "null"));
        if (resp == null) {
            return null;
        } else {
            JSONObject obj = new JSONObject(resp);
            validateResponse(obj.getInt(ERROR));
            return obj.getString(ACCESS_TOKEN);
        }
    }

    /**
     * Accepts only status 200. A null response throws RESULT_ERR_UNKNOWN, and any other status,
     * including other 2xx codes, throws an APIException carrying that status and -9999.
     */
    private static void validateResponse(HttpResponse resp)
            throws IOException, APIException {
        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_UNKNOWN);
        }

        final StatusLine statusLine = resp.getStatusLine();
        switch (statusLine.getStatusCode()) {
            case HttpStatus.SC_OK:
                return;

            default:
                throw new APIException(statusLine.getStatusCode(), -9999);
        }
    }

    /**
     * True only for a non-null object whose error field is the integer 0. A missing or non-integer
     * field is caught and gives false.
     */
    public static boolean isRequestSuccess(JSONObject jsonOb) {
        try {
            return jsonOb != null && jsonOb.getInt(ERROR) == 0;
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Reports each nonzero server error code to Crashlytics before throwing, so the caller still
     * receives the exception.
     */
    private static void validateResponse(int error) throws APIException {
        if (error != 0) {
            Crashlytics.logException(new APIException(error));
            throw new APIException(error);
        }
    }

    /**
     * Chooses the session by precedence: LOGIN_ZALO if that login is stored, else LOGIN_FACEBOOK,
     * else LOGIN_DEVICE. The result is a string because it goes straight into request fields and
     * into the type checks of getLoginId and getLoginToken.
     */
    private static String getLoginType(Context context) {
        if (LoginManager.hasLoginZalo(context)) {
            return String.valueOf(LOGIN_ZALO);
        } else if (LoginManager.hasLoginFacebook(context)) {
            return String.valueOf(LOGIN_FACEBOOK);
        } else {
            return String.valueOf(LOGIN_DEVICE);
        }
    }

    /**
     * Maps the type string from getLoginType to the matching stored id. Any type other than the
     * first two falls through to the device id.
     */
    private static String getLoginId(Context context, String type) {
        if (type.equals(String.valueOf(LOGIN_ZALO))) {
            return LoginManager.getZaloId(context);
        } else if (type.equals(String.valueOf(LOGIN_FACEBOOK))) {
            return LoginManager.getFbId(context);
        } else {
            return LoginManager.getDeviceId(context);
        }
    }

    /**
     * Picks the stored token preference that matches the type. As in getLoginId, any unmatched
     * type uses the device token.
     */
    private static String getLoginToken(Context context, String type) {
        if (type.equals(String.valueOf(LOGIN_ZALO))) {
            return LoginManager.getString(context, LoginManager.LOGIN_ZALO_TOKEN_PREF);
        } else if (type.equals(String.valueOf(LOGIN_FACEBOOK))) {
            return LoginManager.getString(context, LoginManager.LOGIN_FACEBOOK_TOKEN_PREF);
        } else {
            return LoginManager.getString(context, LoginManager.LOGIN_ANDROID_TOKEN);
        }
    }

    /**
     * Fetches the promote events for this app package and SDK level without any login fields.
     * Returns the whole validated object for parseApiResult. Throws RESULT_ERR_NO_NETWORK when no
     * response arrives.
     */
    public static JSONObject getEvent(Context context) throws APIException, JSONException, IOException {

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(APP_PACKAGE, context.getPackageName());
        paramsMap.put(ANDROID_VERSION, String.valueOf(Build.VERSION.SDK_INT));

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_GET_EVENT, paramsMap);
        Log.e("StickerAPI", "getEvent: " + resp);

        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        }

        JSONObject obj = new JSONObject(resp);
        validateResponse(obj.getInt(ERROR));

        return obj;
    }

    /**
     * Stores each event from data into EventDB. Returns true when at least one event id had not
     * been stored before. A null object or a nonzero error returns false without touching the
     * database.
     */
    public static boolean parseApiResult(JSONObject jsonOb, Context context) throws JSONException {
        boolean hasNewEvent = false;

        if (jsonOb != null && jsonOb.getInt(ERROR) == 0) {
            JSONArray eventArr = jsonOb.getJSONArray(DATA);

            if (eventArr != null) {
                int size = eventArr.length();
                for (int i = 0; i < size; i++) {
                    // Each event is parsed in its own try, so a malformed event is logged to
                    // Crashlytics and skipped while the rest are still stored.
                    try {
                        StickerPromoteEvent event;
                        JSONObject jsonObject = eventArr.getJSONObject(i);
                        long id = jsonObject.getLong("id");
                        StickerPromoteEvent noticeEvent = EventDB.getInstance(context).queryEventById(id);
                        event = new StickerPromoteEvent();

                        event.id = jsonObject.getInt("id");
                        // image is optional and becomes null when absent; every other field is
                        // required, and a missing one skips the event.
                        event.keyboardIconImageUrl = jsonObject.has("image") ? jsonObject.getString("image") : null;
                        event.shownOnKeyboard = jsonObject.getBoolean(SHOW_ON_KEYBOARD);
                        event.start = jsonObject.getLong(START_TIME);
                        event.end = jsonObject.getLong(END_TIME);
                        event.packId = jsonObject.getInt(PACK_ID);
                        event.priority = jsonObject.getInt(PRIORITY);

                        // A known event keeps its clicked flag and status from the database while
                        // its content is refreshed. A new event is inserted with status 1 and sets
                        // the return flag.
                        if (noticeEvent != null) {
                            event.setClicked(EventDB.getInstance(context).isClicked(event.getId()));
                            event.setmStatus(EventDB.getInstance(context).getStatus(event.getId()));

                            EventDB.getInstance(context).updateEventContent(event);
                        } else {
                            event.setmStatus(1);
                            EventDB.getInstance(context).insertEvent(event);
                            hasNewEvent = true;
                        }
                    } catch (Exception e) {
                        Crashlytics.logException(e);
                    }
                }
            }
        }
        return hasNewEvent;
    }

    /**
     * Fetches update notices for this package and SDK level without login fields. Only the first
     * entry of data is ever returned.
     */
    public static JSONObject getUpdate(Context context) throws APIException, JSONException, IOException {

        HashMap<String, String> paramsMap = new HashMap<>();
        paramsMap.put(PLATFORM, String.valueOf(PLATFORM_ANDROID));
        paramsMap.put(VERSION, String.valueOf(8));
        paramsMap.put(APP_PACKAGE, context.getPackageName());
        paramsMap.put(ANDROID_VERSION, String.valueOf(Build.VERSION.SDK_INT));

        String resp = HttpConnectionUtils.getInstance(context).get(END_POINT_CHECK_UPDATE, paramsMap);
        Log.e("StickerAPI", "getUpdate: " + resp);

        if (resp == null) {
            throw new APIException(APIException.RESULT_ERR_NO_NETWORK);
        }

        JSONObject obj = new JSONObject(resp);
        validateResponse(obj.getInt(ERROR));

        JSONArray arr = obj.getJSONArray(DATA);

        // Example: data with two entries returns index 0, and an empty data array returns null.
        return arr.length() > 0 ? arr.getJSONObject(0) : null;
    }

    /**
     * Maps one update entry to an AppUpdateEvent. A type of 1 sets forceUpdate, and any other
     * value clears it. app_id is optional and becomes null when absent, while version, description
     * and remind_days are required.
     */
    public static AppUpdateEvent parseCheckUpdateResult(JSONObject jsonObject) throws JSONException {
        AppUpdateEvent event = new AppUpdateEvent();

        event.currentVersion = jsonObject.getInt(VERSION);
        event.currentPkgName = jsonObject.has(APP_ID) ? jsonObject.getString(APP_ID) : null;
        event.forceUpdate = jsonObject.getInt(TYPE) == 1;
        event.message = jsonObject.getString(DESCRIPTION);
        event.remindDays = jsonObject.getInt(REMIND_DAYS);

        return event;
    }
}
