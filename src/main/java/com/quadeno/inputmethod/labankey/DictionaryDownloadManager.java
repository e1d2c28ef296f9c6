/*
 * Checks a remote JSON list of dictionary files against the versions bundled with the app and
 * against what was last installed, then downloads each newer one over Wi-Fi, verifies its MD5 and
 * installs it under the app's private files directory. onStartCommand captures the application
 * context before the worker thread runs onHandleIntent, which calls checkUpdateDict to fill
 * mDictionaries. The head of that list is the item in progress, and mDictionaryDownloading holds
 * it. downloadDict, extractFile and nextDownloadDict call one another to work through the list one
 * entry at a time. After each install a broadcast tells DictionaryDownloadCompletedReceiver to
 * have the keyboard reload its dictionary.
 */
package com.quadeno.inputmethod.labankey;

import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.themestore.utils.HttpConnectionUtils;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DictionaryDownloadManager extends IntentService {

    /**
     * Source of the JSON array that checkUpdateDict parses; getDictFileURL returns it.
     */
    private static final String UPDATE_FILE_URL = "https://files.example/sticker_dictionary/dictProduct/data_file";

    private static final String UPDATE_FILE_URL_TEST = "https://files.example/sticker_dictionary/dictProduct/data_file";

    public static final String DICTIONARY_FOLDER = "dictionaries";

    /**
     * Preference key for the wall-clock millis of the last successful install, written by
     * extractFile.
     */
    public static final String LAST_TIME_CHECK_UPDATE = "com.quadeno.inputmethod.labankey.dictionarydownloader.lasttimecheck";

    /**
     * Name id of the main dictionary in the remote list and in mHashLocalVersionNumber; also the
     * folder name inside both the unzip temp folder and the dictionaries folder.
     */
    public static final String MAIN_DICT_NAME_ID = "main_vi_ver4";
    public static final String MAIN_DICT_FOLDER = MAIN_DICT_NAME_ID;
    public static final int MAIN_DICT_FILE_VERSION_NUMBER = 0;

    public static final String EMOJI_NAME_ID = "emojiData";
    /**
     * Sub-folder of the dictionaries folder where the emoji, search-emoji and youtube files sit
     * side by side.
     */
    public static final String EMOJI_FOLDER = "emojiFinal";
    public static final String EMOJI_FILE = "emoji.dict";
    public static final String SEARCH_EMOJI_NAME_ID = "searchEmojiData";
    public static final String SEARCH_EMOJI_FILE = "search_emoji.dict";
    public static final String YOUTUBE__NAME_ID = "youtubeData";
    public static final int EMOJI_FILE_VERSION_NUMBER = 8;
    /**
     * Both emoji data sets share one bundled version, so a remote entry for either must have a
     * versionNumber above 8 to be taken.
     */
    public static final int SEARCH_EMOJI_FILE_VERSION_NUMBER = EMOJI_FILE_VERSION_NUMBER;
    public static final String YOUTUBE_FILE = "youtube.dict";

    public static final int YOUTUBE_FILE_VERSION_NUMBER = 1;

    /**
     * JSON keys of a remote entry, read by Dictionary.createDictionary together with NAME_ID
     * through TYPE below; a missing key throws JSONException.
     */
    private static final String FILE_LINK = "fileLink";

    /**
     * When true the download is a zip archive; otherwise it is a single file that is moved as is.
     */
    private static final String IS_ZIP_FILE = "zipFile";

    /**
     * Set in onStartCommand before the intent reaches onHandleIntent; null until then.
     */
    private Context mContext;

    // Versions of the dictionaries bundled with the app, keyed by name id
    private static HashMap<String, Integer> mHashLocalVersionNumber = new HashMap<>();
    static {
        // checkUpdateDict only considers name ids present here and skips any other entry from the
        // server.
        mHashLocalVersionNumber.put(MAIN_DICT_NAME_ID, MAIN_DICT_FILE_VERSION_NUMBER);
        mHashLocalVersionNumber.put(EMOJI_NAME_ID, EMOJI_FILE_VERSION_NUMBER);
        mHashLocalVersionNumber.put(SEARCH_EMOJI_NAME_ID, SEARCH_EMOJI_FILE_VERSION_NUMBER);
        mHashLocalVersionNumber.put(YOUTUBE__NAME_ID, YOUTUBE_FILE_VERSION_NUMBER);
    }

    public DictionaryDownloadManager() {
        super(DictionaryDownloadManager.class.getSimpleName());
    }

    private static final String TEMP_FOLDER = "temp";

    /**
     * Environment's standard downloads directory name, used here relative to the app's private
     * files dir rather than shared storage.
     */
    private static final String DIRECTORY_DOWNLOADS = Environment.DIRECTORY_DOWNLOADS;

    private static final String NAME_ID = "nameId";

    private static final String VERSION_NUMBER = "versionNumber";

    private static final String VERSION_CODE = "versionCode";

    private static final String BINARY_VERSION = "binaryVersion";

    private static final String ZIP_MD5 = "zipMd5";

    private static final String TYPE = "type";

    private HttpURLConnection mHttpURLConnection;

    /**
     * Non-null while a queue is being worked through, and checkUpdateDict returns at once while it
     * is set; it always equals the head of mDictionaries.
     */
    private Dictionary mDictionaryDownloading;

    /**
     * Pending downloads in order; index 0 is the one in progress, and nextDownloadDict removes it
     * when done.
     */
    private List<Dictionary> mDictionaries = new ArrayList<>();

    @Override
    protected void onHandleIntent(Intent intent) {
        // Nothing in the intent is read; any non-null intent triggers a full check.
        if (intent == null) {
            return;
        }

        checkUpdateDict(mContext);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Must be set before super.onStartCommand, which queues the intent for the worker thread
        // that reads mContext.
        mContext = getApplicationContext();
        super.onStartCommand(intent, flags, startId);
        // START_NOT_STICKY: if the process is killed, the service is not restarted with a null
        // intent; the next explicit start runs the check again.
        return START_NOT_STICKY;
    }

    public static String getDictFileURL() {
        return UPDATE_FILE_URL;
    }

    public boolean isDownloading() {
        return mDictionaryDownloading != null;
    }

    public List<Dictionary> getDictionaries() {
        return mDictionaries;
    }

    /**
     * Holds the running LatinIME; any of the four actions below, sent by sendBroadcastMessage
     * after an install, makes the keyboard reload its main dictionary through onCustomRequest.
     */
    public static class DictionaryDownloadCompletedReceiver extends BroadcastReceiver{

        public static final String TYPE_DICTIONARY = "TYPE_DICTIONARY";

        public static final String TYPE_EMOJI = "DICT_EMOJI";

        public static final String TYPE_SEARCH_EMOJI = "DICT_SEARCH_EMOJI";

        public static final String TYPE_YOUTUBE = "DICT_YOUTUBE";
        final LatinIME mService;

        public DictionaryDownloadCompletedReceiver(LatinIME srv) {
            mService = srv;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent == null)
                return;
            // These are action strings, not the int Dictionary types; all four lead to the same
            // reload request.
            if (intent.getAction().equals(TYPE_DICTIONARY)
                    || intent.getAction().equals(TYPE_EMOJI)
                    || intent.getAction().equals(TYPE_SEARCH_EMOJI)
                    || intent.getAction().equals(TYPE_YOUTUBE))
                mService.onCustomRequest(LatinIME.CODE_RELOAD_MAIN_DICT);
        }
    }

    /**
     * Returns <files>/Download/temp and creates both levels as needed; the folder is wiped before
     * each unzip.
     */
    public static String getPathTempUnZip(Context context){
        File mainDirectory = new File(context.getFilesDir(), DIRECTORY_DOWNLOADS);
        if (!mainDirectory.exists()){
            mainDirectory.mkdirs();
        }
        File tempDirectory = new File(mainDirectory, TEMP_FOLDER);
        if (!tempDirectory.exists()){
            tempDirectory.mkdirs();
        }
        return tempDirectory.getAbsolutePath();
    }

    /**
     * Returns <files>/dictionaries and creates it; null only if building it throws.
     */
    public static String getDictionaryPath(Context context){
        String result = null;
        try {
            File mainDirectory = new File(context.getFilesDir(), DICTIONARY_FOLDER);
            if (!mainDirectory.exists()){
                mainDirectory.mkdirs();
            }
            result = mainDirectory.getAbsolutePath();
        } catch (Exception e) {
        }
        return result;
    }

    /**
     * Maps a Dictionary type to its install location: a folder for the main dictionary, or a file
     * inside emojiFinal for the other three, creating emojiFinal. Any other type gives null.
     * Example: TYPE_SEARCH_EMOJI gives <files>/dictionaries/emojiFinal/search_emoji.dict.
     */
    public static String getPath(Context context, int type) {
        String result = null;
        if (!TextUtils.isEmpty(getDictionaryPath(context))) {
            File dict = null;
            if (type == Dictionary.TYPE_DICTIONARY) {
                dict = new File(getDictionaryPath(context), MAIN_DICT_FOLDER);
            } else if (type == Dictionary.TYPE_EMOJI || type == Dictionary.TYPE_SEARCH_EMOJI || type == Dictionary.TYPE_YOUTUBE){
                dict = new File(getDictionaryPath(context), EMOJI_FOLDER);
                if (!dict.exists()) {
                    dict.mkdirs();
                }
                if (type == Dictionary.TYPE_EMOJI) {
                    dict = new File(dict, EMOJI_FILE);
                } else if (type == Dictionary.TYPE_SEARCH_EMOJI) {
                    dict = new File(dict, SEARCH_EMOJI_FILE);
                } else if (type == Dictionary.TYPE_YOUTUBE) {
                    dict = new File(dict, YOUTUBE_FILE);
                }
            }
            if (dict != null){
                result = dict.getAbsolutePath();
            }
        }
        return result;
    }

    /**
     * Uses the same mapping as getPath but only checks existence and creates nothing; an unknown
     * type leaves dict null and returns false.
     */
    public static boolean checkExistFile(Context context, int type){
        boolean isExist = false;
        if (!TextUtils.isEmpty(getDictionaryPath(context))) {
            File dict = null;
            if (type == Dictionary.TYPE_DICTIONARY){
                dict = new File(getDictionaryPath(context), MAIN_DICT_FOLDER);
                if (!dict.exists()){
                    return false;
                }
            } else if (type == Dictionary.TYPE_EMOJI || type == Dictionary.TYPE_SEARCH_EMOJI || type == Dictionary.TYPE_YOUTUBE){
                dict = new File(getDictionaryPath(context), EMOJI_FOLDER);
                if (!dict.exists()){
                    return false;
                } else {
                    if (type == Dictionary.TYPE_EMOJI) {
                        dict = new File(dict, EMOJI_FILE);
                        if (!dict.exists()) {
                            return false;
                        }
                    } else if (type == Dictionary.TYPE_SEARCH_EMOJI) {
                        dict = new File(dict, SEARCH_EMOJI_FILE);
                        if (!dict.exists()) {
                            return false;
                        }
                    } else if (type == Dictionary.TYPE_YOUTUBE) {
                        dict = new File(dict, YOUTUBE_FILE);
                        if (!dict.exists()) {
                            return false;
                        }
                    }
                }
            }
            if (dict != null){
                isExist = true;
            }
        }
        return isExist;
    }

    /**
     * One entry of the remote list. data keeps the whole JSON text so extractFile can save it to
     * preferences and checkUpdateDict can later rebuild the installed entry from it.
     */
    static class Dictionary implements Parcelable {
        public static final int TYPE_DICTIONARY = 1;
        public static final int TYPE_EMOJI = 2;
        public static final int TYPE_SEARCH_EMOJI = 3;
        public static final int TYPE_YOUTUBE = 4;
        String nameId;
        int versionNumber;
        int versionCode;
        int binaryVersion;
        String zipMD5;
        String fileLink;
        String data;
        long downloadId;
        int type;
        boolean isZipFile;

        public String getFileName() {
            return nameId;
        }

        /**
         * The download target is <files>/Download/<nameId>, so each name id gets its own download
         * file.
         */
        public String getPathDownloaded(Context context) {
            File mainDirectory = new File(context.getFilesDir(), DIRECTORY_DOWNLOADS);
            if (!mainDirectory.exists()){
                mainDirectory.mkdirs();
            }
            File dict = new File(mainDirectory, this.getFileName());
            return dict.getAbsolutePath();
        }

        public Dictionary() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other misaligns every later field.
         */
        protected Dictionary(Parcel in) {
            nameId = in.readString();
            versionNumber = in.readInt();
            binaryVersion = in.readInt();
            zipMD5 = in.readString();
            fileLink = in.readString();
            data = in.readString();
            downloadId = in.readLong();
            type = in.readInt();
            versionCode = in.readInt();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(nameId);
            dest.writeInt(versionNumber);
            dest.writeInt(binaryVersion);
            dest.writeString(zipMD5);
            dest.writeString(fileLink);
            dest.writeString(data);
            dest.writeLong(downloadId);
            dest.writeInt(type);
            dest.writeInt(versionCode);
        }

        public static final Creator<Dictionary> CREATOR = new Creator<Dictionary>() {
            @Override
            public Dictionary createFromParcel(Parcel in) {
                return new Dictionary(in);
            }

            @Override
            public Dictionary[] newArray(int size) {
                return new Dictionary[size];
            }
        };

        /**
         * Every key is mandatory; JSONObject throws JSONException for a missing key or a value of
         * the wrong type.
         */
        public static Dictionary createDictionary(JSONObject jsonObject) throws JSONException {
            Dictionary dic = new Dictionary();
            dic.nameId = jsonObject.getString(NAME_ID);
            dic.versionNumber = jsonObject.getInt(VERSION_NUMBER);
            dic.binaryVersion = jsonObject.getInt(BINARY_VERSION);
            dic.zipMD5 = jsonObject.getString(ZIP_MD5);
            dic.type = jsonObject.getInt(TYPE);
            dic.fileLink = jsonObject.getString(FILE_LINK);
            dic.data = jsonObject.toString();
            dic.isZipFile = jsonObject.getBoolean(IS_ZIP_FILE);
            dic.versionCode = jsonObject.getInt(VERSION_CODE);
            return dic;
        }
    }

    /**
     * Builds the queue and starts the first download. It runs synchronously on the service worker
     * thread, so it returns only after the whole queue has been worked through or dropped.
     */
    public void checkUpdateDict(Context context) {
        if (isDownloading() || context == null)
            return;
        String response = null;
        try {
            // Any network failure ends the check quietly with nothing queued.
            response = HttpConnectionUtils.getInstance(context).get(getDictFileURL());
        } catch (Exception e) {
            return;
        }
        if (TextUtils.isEmpty(response))
            return;
        try {
            JSONArray jsonArray = new JSONArray(response);
            for (int i = 0;i < jsonArray.length(); i++) {
                JSONObject jsonLatestVersion = jsonArray.getJSONObject(i);
                Dictionary lastestDict = Dictionary.createDictionary(jsonLatestVersion);
                if (lastestDict == null)
                    continue;
                String nameId = jsonLatestVersion.getString(NAME_ID);

                Integer localVersionNumber = mHashLocalVersionNumber.get(nameId);
                // Three skip rules apply: the name id is not bundled, the entry needs a newer app
                // (versionCode above LabanKeyApp.sVersionCode), or it is not newer than the
                // bundled copy. Example: emojiData with versionNumber 8 is skipped, and 9 passes.
                if (localVersionNumber == null || LabanKeyApp.sVersionCode < lastestDict.versionCode || lastestDict.versionNumber <= localVersionNumber)
                    continue;

                // The preference under nameId holds the JSON of the last installed entry; if there
                // is none, only the bundled copy exists and the entry is queued.
                String currentlyVersion = PrefUtils.getStringPreference(context, nameId, null);
                if (TextUtils.isEmpty(currentlyVersion)) {
                    mDictionaries.add(lastestDict);
                } else {
                    JSONObject jsonCurrentlyVersion = new JSONObject(currentlyVersion);
                    Dictionary currentlyDict = Dictionary.createDictionary(jsonCurrentlyVersion);
                    if (lastestDict.versionNumber > currentlyDict.versionNumber) {
                        mDictionaries.add(lastestDict);
                    }else if (!checkExistFile(context, currentlyDict.type)) {
                        mDictionaries.add(lastestDict);
                    }
                }
            }
            // A JSONException from any entry jumps past this step, so nothing is downloaded in
            // that run.
            if (mDictionaries.size() > 0){
                mDictionaryDownloading = mDictionaries.get(0);
                downloadDict(context, mDictionaryDownloading);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * First deletes any leftover file at the download path. Off Wi-Fi the whole queue is dropped,
     * so the next check starts from scratch; a failed download only moves on to the next entry.
     */
    private void downloadDict(Context context, Dictionary dictionary) {
        if (!DownloadUtils.isInternalStorageReady())
            return;
        try {
            File dict = new File(dictionary.getPathDownloaded(context));
            if (dict.exists()){
                dict.delete();
            }
            if (LabanKeyUtils.isWiFiConnected(context)){
                if (downloadFile(context, dictionary)) {
                    extractFile(context, dictionary);
                }else {
                    nextDownloadDict(context);
                }
            } else {
                resetDownload();
            }
        } catch (Exception e) {
            resetDownload();
            e.printStackTrace();
        }
    }

    /**
     * Streams the file at fileLink, mapped through Servers.map, into getPathDownloaded. Returns
     * true only on HTTP 200 with the body read to the end.
     */
    private boolean downloadFile(Context context, Dictionary dictionary) {
        InputStream is = null;
        FileOutputStream os = null;
        boolean isDownloadSuccess;
        File dict = new File(dictionary.getPathDownloaded(context));
        if (dict == null)
            return false;
        try {
            URL url = new URL(Servers.map(dictionary.fileLink));
            mHttpURLConnection = (HttpURLConnection) url.openConnection();
            // An empty Accept-Encoding stops HttpURLConnection from asking for a compressed
            // transfer, so the bytes saved are the file as served.
            mHttpURLConnection.addRequestProperty("Accept-Encoding", "");
            mHttpURLConnection.setDoInput(true);
            mHttpURLConnection.setUseCaches(false);

            mHttpURLConnection.setConnectTimeout(10 * 1000);
            mHttpURLConnection.setReadTimeout(10 * 1000);

            int responseCode = mHttpURLConnection.getResponseCode();
            // Any other status, like a timeout or I/O error, ends in the catch and reports
            // failure.
            if (responseCode != HttpURLConnection.HTTP_OK) {
                throw new Exception("Connect exception. ResponseCode: " + responseCode);
            }
            is = mHttpURLConnection.getInputStream();
            os = new FileOutputStream(dict);

            byte[] buffer = new byte[1024];
            int byteCount;
            while ((byteCount = is.read(buffer)) != -1) {
                if (byteCount != 0)
                    os.write(buffer,0,byteCount);
            }
            isDownloadSuccess = true;
        } catch(Exception e) {
            isDownloadSuccess = false;
        } finally {
            FileUtils.safeCloseStream(is);
            FileUtils.safeCloseStream(os);
        }
        return isDownloadSuccess;
    }

    /**
     * Installs a downloaded file only if it exists and its MD5 matches zipMD5. On a mismatch,
     * preferences stay untouched, so the next check queues the entry again. After the MD5 check
     * passes, each branch calls nextDownloadDict to move on.
     */
    private void extractFile(Context context, Dictionary dictionary) {
        try {
            File dict = new File(dictionary.getPathDownloaded(context));
            if (dict.exists() && Md5Utils.checkMD5(dictionary.zipMD5, dict)){
                if (dictionary.isZipFile) {
                    String pathTempUnZipFolder = getPathTempUnZip(getApplicationContext());
                    String pathSaveDictionary = getDictionaryPath(getApplicationContext());
                    if (TextUtils.isEmpty(pathSaveDictionary) || TextUtils.isEmpty(pathTempUnZipFolder)) {
                        nextDownloadDict(context);
                        return;
                    }
                    try {
                        File tempUnZipFolder = new File(pathTempUnZipFolder);
                        // Old contents are removed so files from an earlier archive are not moved
                        // along with this one.
                        if (tempUnZipFolder.exists()){
                            UnzipUtil.deleteFileOrFolder(tempUnZipFolder);
                        }
                        UnzipUtil.unzip(dictionary.getPathDownloaded(context), pathTempUnZipFolder);
                        // Only the main dictionary is installed from a zip; for any other type the
                        // unpacked files stay in temp and the entry is skipped without saving its
                        // version.
                        if (dictionary.type == Dictionary.TYPE_DICTIONARY) {
                            File dicData = new File(pathTempUnZipFolder, MAIN_DICT_FOLDER);
                            File dicFinal = new File(pathSaveDictionary, MAIN_DICT_FOLDER);
                            UnzipUtil.moveToCorrectFolder(dicData, dicFinal);
                            sendBroadcastMessage(DictionaryDownloadCompletedReceiver.TYPE_DICTIONARY);
                        } else {
                            // This call and the return run before the finally block, so the
                            // archive is deleted only after the rest of the queue has been
                            // processed.
                            nextDownloadDict(context);
                            return;
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                        nextDownloadDict(context);
                        return;
                    } finally {
                        // The archive is removed whether or not unzipping succeeded.
                        dict.delete();
                    }
                } else {
                    // Single-file types move straight from the download path to their getPath
                    // location.
                    File emojiFileDownload = new File(dictionary.getPathDownloaded(context));
                    File emojiFileCopy = new File(getPath(context, dictionary.type));
                    if (!UnzipUtil.moveToCorrectFolder(emojiFileDownload, emojiFileCopy)) {
                        nextDownloadDict(context);
                        return;
                    } else {
                        switch (dictionary.type) {
                            case Dictionary.TYPE_EMOJI:
                                sendBroadcastMessage(DictionaryDownloadCompletedReceiver.TYPE_EMOJI);
                                break;
                            case Dictionary.TYPE_SEARCH_EMOJI:
                                sendBroadcastMessage(DictionaryDownloadCompletedReceiver.TYPE_SEARCH_EMOJI);
                                break;
                            case Dictionary.TYPE_YOUTUBE:
                                sendBroadcastMessage(DictionaryDownloadCompletedReceiver.TYPE_YOUTUBE);
                                break;
                            default:
                                break;
                        }
                    }
                }
                // Recording the installed entry's JSON makes checkUpdateDict skip this version
                // next time.
                PrefUtils.setStringPreference(context, dictionary.nameId, dictionary.data);
                PrefUtils.setLongPreference(context, LAST_TIME_CHECK_UPDATE, System.currentTimeMillis());
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        // Reached after a successful install, and also after an MD5 mismatch or any exception.
        nextDownloadDict(context);
    }

    private void sendBroadcastMessage(String action) {
        Intent i = new Intent();
        i.setAction(action);
        getApplicationContext().sendBroadcast(i);
    }

    /**
     * Drops all pending entries and clears the in-progress marker so a later checkUpdateDict can
     * run again.
     */
    private void resetDownload() {
        if (mDictionaries != null && mDictionaries.size() > 0)
            mDictionaries.clear();
        mDictionaryDownloading = null;
    }

    /**
     * Removes the finished head and starts the next entry; because downloadDict leads back here,
     * the queue drains by recursion, one stack level per entry.
     */
    public void nextDownloadDict(Context context) {
        if (mDictionaries.size() > 0)
            mDictionaries.remove(0);
        if (mDictionaries.size() > 0) {
            mDictionaryDownloading = mDictionaries.get(0);
            downloadDict(context, mDictionaryDownloading);
        } else mDictionaryDownloading = null;
    }
}
