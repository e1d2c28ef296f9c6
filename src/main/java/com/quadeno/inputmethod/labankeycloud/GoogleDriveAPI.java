/*
 * Wraps Drive v2 REST calls that list, inspect, create, download, upload, update and delete files
 * for one Google account. Each request method refreshes mToken through initSynchronous, builds a
 * URL or a multipart body, and sends it through RESTUtility with a SimpleAuthened signer holding
 * the token. Any status outside the accepted set goes to throwException. On a 401, throwException
 * marks the instance disconnected and clears the token before RESTUtility raises the error.
 * mUsername, mToken, isConnected and mAuthenSince are plain, unsynchronized fields shared by every
 * request. Results come back as raw response text or bytes for callers to parse.
 */
package com.quadeno.inputmethod.labankeycloud;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankeycloud.RESTUtility.RequestSignaturer.SimpleAuthenedJsonSignaturer;
import com.quadeno.inputmethod.labankeycloud.RESTUtility.RequestSignaturer.SimpleAuthenedSignaturer;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ByteArrayBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Client for the Drive v2 REST endpoints, authenticated with an OAuth2 token from GoogleAuthUtil
 * for the stored account. Every public request first calls initSynchronous, so a token older than
 * TIMEOUT is fetched again before the request is sent.
 */
public class GoogleDriveAPI {
    /**
     * Passed to every RESTUtility call as its timeout value: 10 * 1000 = 10000 ms.
     */
    private static final int REQUEST_TIMEOUT = 10 * 1000;
    // Token is re-requested after this many milliseconds
    private static final long TIMEOUT = 10 * 60 * 1000L;
    private final Context mContext;
    /**
     * Account name passed to GoogleAuthUtil.getToken. If it starts empty, initSynchronous fills it
     * lazily from preferences.
     */
    private String mUsername;
    /**
     * Current OAuth2 access token. It is null until the first successful getToken and again after
     * clearToken.
     */
    private String mToken;
    /**
     * True while mToken is taken as usable. It becomes false when the token times out, on a 401
     * response, on an auth failure, and in clearToken.
     */
    private boolean isConnected = false;
    /**
     * Starting at -1 makes the first age check in initSynchronous always exceed TIMEOUT.
     */
    private long mAuthenSince = -1;

    public GoogleDriveAPI(Context context, String userName) {
        mContext = context;
        isConnected = false;
        // A null or empty name becomes "", so initSynchronous falls back to the account saved in
        // preferences.
        if (TextUtils.isEmpty(userName)) {
            mUsername = "";
        } else {
            // URLDecoder.decode without a charset uses the platform default encoding and turns
            // plus signs into spaces; for example, "a%2Fb" becomes "a/b".
            mUsername = URLDecoder.decode(userName);
        }
    }

    public String listFilesInDirectory(String idInDrive, String filename, boolean titleContains) throws IOException, GoogleAuthException {
        initSynchronous();
        // Without a filename, every child of folder idInDrive is listed. The quoted filename goes
        // into the q parameter of the children endpoint.
        String url = "https://www.googleapis.com/drive/v2/files/" + idInDrive + "/children";
        if (!TextUtils.isEmpty(filename)) {
            // With titleContains true, titles containing filename match; with false, the title must
            // equal it.
            if (titleContains) {
                url = "https://www.googleapis.com/drive/v2/files/" + idInDrive + "/children?q=title+contains+'" + filename + "'";
            } else {
                url = "https://www.googleapis.com/drive/v2/files/" + idInDrive + "/children?q=title%3D'" + filename + "'";
            }
        }
        HttpResponse response = RESTUtility.get(url, new SimpleAuthenedJsonSignaturer(mToken),
                REQUEST_TIMEOUT);
        // Both 200 and 204 count as success. The body is then read through
        // RESTUtility.decompressGZIP and returned as text.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            throwException(response);
        }
        return RESTUtility.decompressGZIP(response);
    }
    public String listFilesDetailInDirectory(String idInDrive, String filename, boolean titleContains) throws IOException, GoogleAuthException {
        initSynchronous();
        // Limits each item to id, labels/trashed, modifiedDate and title (%2C is an encoded comma,
        // %2F a slash), which keeps the response small.
        String filterFields = "&fields=items(id%2Clabels%2Ftrashed%2CmodifiedDate%2Ctitle)";
        // Uses the files search with "'id' in parents" instead of the children endpoint, so the
        // detail fields come back in one request. Title filters are joined to it with "and".
        String url = "https://www.googleapis.com/drive/v2/files?q='" + idInDrive + "'+in+parents" + filterFields;
        if (!TextUtils.isEmpty(filename)) {
            if (titleContains) {
                url = "https://www.googleapis.com/drive/v2/files?q='" + idInDrive + "'+in+parents+and+title+contains+'" +
                        filename + "'" + filterFields;
            } else {
                url = "https://www.googleapis.com/drive/v2/files?q='" + idInDrive + "'+in+parents+and+title%3D'" +
                        filename + "'" + filterFields;
            }
        }
        HttpResponse response = RESTUtility.get(url, new SimpleAuthenedJsonSignaturer(mToken),
                REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            throwException(response);
        }
        return RESTUtility.decompressGZIP(response);
    }

    public String getFileInfo(String idInDrive)
            throws IOException, GoogleAuthException {
        initSynchronous();
        // Returns the metadata JSON of a single file as text. The same 200 or 204 success rule as
        // the listing calls applies.
        String url = "https://www.googleapis.com/drive/v2/files/" + idInDrive;
        HttpResponse response = RESTUtility.get(url, new SimpleAuthenedJsonSignaturer(mToken),
                REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK
                && response.getStatusLine().getStatusCode() != HttpStatus.SC_NO_CONTENT) {
            throwException(response);
        }
        return RESTUtility.decompressGZIP(response);
    }

    public String createDirectory(String parentDirID, String directoryName) throws IOException, JSONException, GoogleAuthException {
        initSynchronous();
        // Drive treats an item with the folder mimeType as a directory. parents holds one object
        // whose id is parentDirID, so the new folder is created inside that folder.
        JSONObject folderPropertiesObject = new JSONObject();
        folderPropertiesObject.accumulate("title", directoryName);
        folderPropertiesObject.accumulate("mimeType", "application/vnd.google-apps.folder");
        JSONArray parentsArray = new JSONArray();
        {
            JSONObject tempObj = new JSONObject();
            tempObj.accumulate("id", parentDirID);
            parentsArray.put(tempObj);
        }
        folderPropertiesObject.accumulate("parents", parentsArray);

        String jsonContent = folderPropertiesObject.toString();
        HttpResponse response = RESTUtility.post("https://www.googleapis.com/drive/v2/files/", jsonContent,
                new SimpleAuthenedJsonSignaturer(mToken), REQUEST_TIMEOUT);

        String newDirID = null;
        // Only 200 counts as success. The returned string is the whole response body for the new
        // folder, so callers must parse the id out of it despite the variable name.
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            newDirID = RESTUtility.decompressGZIP(response);
        } else {
            throwException(response);
        }
        return newDirID;
    }

    public void delete(String fileOnlineId) throws IOException, GoogleAuthException{
        initSynchronous();
        // Config.endPointFile builds the file URL. A DELETE answered with 200 or 204 is accepted,
        // and anything else goes to throwException.
        HttpResponse response = RESTUtility.delete(Config.endPointFile(fileOnlineId),
                new SimpleAuthenedJsonSignaturer(mToken), REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK
                || response.getStatusLine().getStatusCode() == HttpStatus.SC_NO_CONTENT) {
        } else {
            throwException(response);
        }
        // Consuming the entity releases the underlying HttpClient connection. This is done only
        // when a body exists.
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }

    }

    public String getDownloadStream(String fileOnlineId)
            throws IOException, JSONException, GoogleAuthException {
        initSynchronous();
        // Makes two requests. getDownloadableUrl first reads the file's downloadUrl, then that URL
        // is fetched with SimpleAuthenedSignaturer instead of the JSON variant used for metadata
        // calls.
        String url = getDownloadableUrl(fileOnlineId);
        String content = null;
        HttpResponse response = RESTUtility.get(url, new SimpleAuthenedSignaturer(mToken),
                REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            // A 200 with no entity leaves content null. Otherwise the body is decoded as UTF-8 by
            // FileUtils.readString.
            if (response.getEntity() != null) {
                InputStream in = response.getEntity().getContent();
                content = FileUtils.readString(in);
                response.getEntity().consumeContent();
            }
        } else {
            throwException(response);
        }
        return content;
    }
    
    public byte[] getBinaryDownloadStream(String fileOnlineId)
            throws IOException, JSONException, GoogleAuthException {
        initSynchronous();
        String url = getDownloadableUrl(fileOnlineId);
        byte[] content = null;
        HttpResponse response = RESTUtility.get(url, new SimpleAuthenedSignaturer(mToken),
                REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            if (response.getEntity() != null) {
                // toByteArray reads the whole body into memory, so a download costs its full size
                // in heap.
                content = EntityUtils.toByteArray(response.getEntity());
                response.getEntity().consumeContent();
            }
        } else {
            throwException(response);
        }
        return content;
    }

    public String getDownloadableUrl(String fileOnlineId)
            throws IOException, JSONException, GoogleAuthException {
        initSynchronous();
        // Requests only the downloadUrl and exportLinks fields, and only downloadUrl is read.
        // getString throws JSONException when that key is absent from the response.
        HttpResponse response = RESTUtility.get(Config.endPointFile(fileOnlineId) + "?fields=downloadUrl%2CexportLinks",
                new SimpleAuthenedSignaturer(mToken), REQUEST_TIMEOUT);
        String url = null;
        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
            String responseJson = RESTUtility.decompressGZIP(response);
            JSONObject jsonResult = new JSONObject(responseJson);
            url = jsonResult.getString("downloadUrl");
        } else {
            throwException(response);
        }
        return url;
    }

    /**
     * Upload file to google drive with parentId, filename and content of file<br>
     */
    public void upload(String fileName, String content, String parentId)
            throws JSONException, IOException, GoogleAuthException {
        // Initializes the token first, then builds the metadata with a text/plain mimeType and the
        // single parent folder parentId.
        initSynchronous();
        JSONObject jsonFile = new JSONObject();
        jsonFile.accumulate("title", fileName);
        jsonFile.accumulate("mimeType", "text/plain");
        JSONArray parentsArray = new JSONArray();
        {
            JSONObject tempObj = new JSONObject();
            tempObj.accumulate("id", parentId);
            parentsArray.put(tempObj);
        }
        jsonFile.accumulate("parents", parentsArray);

        String json = jsonFile.toString();

        // Drive multipart uploads expect the JSON metadata part first and the file body second,
        // which is why the parts are added in this order. The text is sent as UTF-8.
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("File-info", new StringBody(json, "application/json",
                Charset.forName("UTF-8")));
        reqEntity.addPart("File-content", new StringBody(content,
                Charset.forName("UTF-8")));

        HttpPost postReq = new HttpPost("https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart");
        postReq.setEntity(reqEntity);

        // The request is signed by hand because this multipart POST goes through
        // RESTUtility.execute instead of the post helper used for JSON bodies.
        new SimpleAuthenedSignaturer(mToken).sign(postReq);

        HttpResponse response = RESTUtility.execute(postReq, REQUEST_TIMEOUT);

        // Only 200 counts as a successful upload; 204 or any other status goes to throwException.
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throwException(response);
        }
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }

    }
    
    /**
     * Upload file to google drive with parentId, filename and content of file<br>
     */
    public void upload(String fileName, byte[] content, String parentId)
            throws JSONException, IOException, GoogleAuthException {
        // Builds the same request as the text upload, but the body part is a ByteArrayBody named
        // after fileName and the metadata declares binary content.
        initSynchronous();
        JSONObject jsonFile = new JSONObject();
        jsonFile.accumulate("title", fileName);
        jsonFile.accumulate("mimeType", "application/octet-stream");
        JSONArray parentsArray = new JSONArray();
        {
            JSONObject tempObj = new JSONObject();
            tempObj.accumulate("id", parentId);
            parentsArray.put(tempObj);
        }
        jsonFile.accumulate("parents", parentsArray);

        String json = jsonFile.toString();

        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("File-info", new StringBody(json, "application/json",
                Charset.forName("UTF-8")));
        // The file format to use when encoding file contents.
        // The default value is application/octet-stream.
        reqEntity.addPart("File-content", new ByteArrayBody(content, fileName));

        HttpPost postReq = new HttpPost("https://www.googleapis.com/upload/drive/v2/files?uploadType=multipart");
        postReq.setEntity(reqEntity);
        
        new SimpleAuthenedSignaturer(mToken).sign(postReq);
        
        HttpResponse response = RESTUtility.execute(postReq, REQUEST_TIMEOUT);
        
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throwException(response);
        }
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }
        
    }

    public void updateFileContent(String filename, String fileID, byte[] content) throws IOException, GoogleAuthException {
        initSynchronous();
        MultipartEntity reqEntity = new MultipartEntity();
        // The empty metadata object sends no property changes, so the PUT replaces only the
        // content of fileID. filename serves only as the name of the multipart body part.
        reqEntity.addPart("File-info", new StringBody(new JSONObject().toString(), "application/json",
                Charset.forName("UTF-8")));
        reqEntity.addPart("File-content", new ByteArrayBody(content, filename));
        String urlStr = "https://www.googleapis.com/upload/drive/v2/files/" + fileID + "?uploadType=multipart";
        HttpPut updateRequest = new HttpPut(urlStr);
        updateRequest.setEntity(reqEntity);
        new SimpleAuthenedSignaturer(mToken).sign(updateRequest);
        HttpResponse response = RESTUtility.execute(updateRequest, REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throwException(response);
        }
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }

    }
    
    public void updateFileContent(String fileID, String content) throws IOException, GoogleAuthException {
        initSynchronous();
        // Text version of the update above: the new content is sent as a UTF-8 StringBody under
        // the same empty metadata.
        MultipartEntity reqEntity = new MultipartEntity();
        reqEntity.addPart("File-info", new StringBody(new JSONObject().toString(), "application/json",
                Charset.forName("UTF-8")));
        reqEntity.addPart("File-content", new StringBody(content, Charset.forName("UTF-8")));
        String urlStr = "https://www.googleapis.com/upload/drive/v2/files/" + fileID + "?uploadType=multipart";
        HttpPut updateRequest = new HttpPut(urlStr);
        updateRequest.setEntity(reqEntity);
        new SimpleAuthenedSignaturer(mToken).sign(updateRequest);
        HttpResponse response = RESTUtility.execute(updateRequest, REQUEST_TIMEOUT);
        if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
            throwException(response);
        }
        if (response.getEntity() != null) {
            response.getEntity().consumeContent();
        }

    }

    public void initSynchronous() throws IOException, GoogleAuthException {
        // For example, a token fetched at time t is reused until t + 600000 ms. The first call
        // after that forces getToken again.
        if(System.currentTimeMillis() - mAuthenSince > TIMEOUT){
            isConnected = false;
        }
        if (TextUtils.isEmpty(mUsername)) {
            // If the preference is missing, mUsername stays empty; no token is then fetched and
            // the method returns without error.
            mUsername = Config.getStringPref(mContext, BackupActivity.ACCOUNT_AUTHEN_PREF, null);
        }
        if (!isConnected && !TextUtils.isEmpty(mUsername)) {
            // The OAuth2 scope string comes from a preference and defaults to the drive.file
            // scope.
            String session //
                    = PrefUtils.getStringPreference(mContext, "preferrence_permission",
                    "oauth2:https://www.googleapis.com/auth/drive.file");
            try {
                // getToken is a blocking call, so initSynchronous and every request method calling
                // it must run off the main thread.
                mToken = GoogleAuthUtil.getToken(mContext, mUsername, session, null);
                isConnected = true;
                mAuthenSince = System.currentTimeMillis();
            } catch (Exception e1) {
                e1.printStackTrace();
                isConnected = false;
                // A UserRecoverableAuthException needs the user to sign in again. The account is
                // signed out and an important unread Notice, with English and Vietnamese text and
                // the sign-in action id, is stored for later display.
                if (e1 instanceof UserRecoverableAuthException) {
                    DriveAuthActivity.signOut(mContext);
                    Notice notice = new Notice(mContext, System.currentTimeMillis()/1000, Notice.NOTE_IMPORTANT, Notice.NOTE_UNREAD,
                            "Warning", "Thông báo", "Your session has expired. Please login again.",
                            "Phiên đăng nhập với Google đã hết hiệu lực. Vui lòng đăng nhập lại.",
                            System.currentTimeMillis());
                    notice.setClicked(false);
                    notice.setIsShow(0);
                    // Long.MAX_VALUE is passed as the expiry, so the stored notice has no
                    // practical expiry time.
                    notice.setExpireTime(Long.MAX_VALUE);
                    notice.setActionId(LatinIME.CODE_REQUEST_SIGN_IN);
                    NoticeDb.getInstance(mContext).insertNotice(notice);
                    // token expired can not refresh
                    throw new IOException("Authentication failed: " + e1.getMessage());
                } else if (e1 instanceof GoogleAuthException) {
                    // The rethrown GoogleAuthException carries no message or cause; the original
                    // appears only in the stack trace printed above.
                    throw new GoogleAuthException();
                } else {
                    throw new IOException("Authentication failed: "
                            + e1.getMessage());
                }
            }
        }

    }

    private void throwException(HttpResponse response) throws IOException {
        switch (response.getStatusLine().getStatusCode()) {
            // On a 401, the token is marked stale both locally and in GoogleAuthUtil's cache, so
            // the next initSynchronous fetches a new token instead of the rejected one. A failure
            // to clear is ignored because the request is failing anyway.
            case HttpStatus.SC_UNAUTHORIZED:
                isConnected = false;
                try {
                    GoogleAuthUtil.clearToken(mContext, mToken);
                } catch (GoogleAuthException e) {
                }
                break;
            default:
                break;
        }
        RESTUtility.throwException(response);
    }

    /**
     * True once a name was passed to the constructor or loaded from preferences by
     * initSynchronous.
     */
    public boolean isUserNameValid() {
        return !TextUtils.isEmpty(mUsername);
    }

    public void clearToken() {
        // The local token is dropped at once, while GoogleAuthUtil.clearToken runs on a new thread
        // because it blocks; any error there is only logged. With isConnected false, the next
        // initSynchronous fetches a fresh token.
        if (!TextUtils.isEmpty(mToken)) {
            final String token = mToken;
            mToken = null;
            isConnected = false;
            new Thread(){
                @Override
                public void run() {
                    try {
                        GoogleAuthUtil.clearToken(mContext, token);
                    } catch (Throwable e) {
                        e.printStackTrace();
                    }
                }
            }.start();
        }
        
    }
}
