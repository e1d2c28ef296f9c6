/*
 * Wraps GoogleDriveAPI for one stored account and turns its Drive v2 JSON responses into DriveInfo
 * objects. One shared instance is built lazily, with the account read from ACCOUNT_AUTHEN_PREF at
 * that moment. clear drops the cached token and the instance, so the next call to instance picks
 * up whatever account is stored then. Every public operation first calls assetNetworkConnection,
 * so it fails fast when offline. Lookups by name list a folder's children with exact title
 * matching, take the first child with that title, then fetch its content or id.
 */
package com.quadeno.inputmethod.labankeycloud;

import android.accounts.NetworkErrorException;
import android.content.Context;

import com.google.android.gms.auth.GoogleAuthException;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Provide implement of GoogleDriveAPI
 */
public class DriveBackupManager {
    private GoogleDriveAPI mAPI;
    private Context mContext;

    private static DriveBackupManager sInstance;

    /**
     * The application context is kept so the shared instance holds no activity; later ctx
     * arguments are ignored.
     */
    public static DriveBackupManager instance(Context ctx) {
        if (sInstance == null) {
            sInstance = new DriveBackupManager(ctx.getApplicationContext());
        }
        return sInstance;
    }

    public static void clear() {
        // The token is cleared while the API object is still reachable, just before the instance
        // reference is dropped.
        if (sInstance != null && sInstance.mAPI != null) {
            sInstance.mAPI.clearToken();
        }
        sInstance = null;
    }

    public boolean isApiValid() {
        // mAPI is set in the constructor and never reassigned, so this only delegates to its user
        // name check.
        return mAPI.isUserNameValid();
    }

    private DriveBackupManager(Context ctx) {
        mContext = ctx;
        // The account is read only here; a missing preference passes null to GoogleDriveAPI.
        mAPI = new GoogleDriveAPI(ctx, Config.getStringPref(ctx, BackupActivity.ACCOUNT_AUTHEN_PREF, null));
    }

    /**
     * Throws NetworkErrorException before any request when offline. With titleContains, titles
     * containing childName match; otherwise the title must equal it. Trashed entries are always
     * dropped. A missing "items", "labels" or other key throws JSONException. No matches gives an
     * empty list.
     */
    public List<DriveInfo> listChildren(String parentId, String childName, boolean titleContains) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        ArrayList<DriveInfo> items = new ArrayList<>();
        String responseJson = mAPI.listFilesDetailInDirectory(parentId, childName, titleContains);
        // The returned list keeps the order of the response's items array, minus trashed entries.
        JSONArray arr = new JSONObject(responseJson).getJSONArray("items");
        for (int i = 0; i < arr.length(); i++) {
            JSONObject jsonObject = arr.getJSONObject(i);
            DriveInfo it = new DriveInfo();
            it.id = jsonObject.getString("id");
            it.modifiedDate = jsonObject.getString("modifiedDate");
            it.title = jsonObject.getString("title");
            it.trashed = jsonObject.getJSONObject("labels").getBoolean("trashed");
            if (!it.trashed) {
                items.add(it); // ignore trashed
            }
        }
        return items;
    }

    public DriveInfo createDirectory(String parentId, String newFolderName) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        // Parses the same four fields as listChildren, but the trashed value is returned as read
        // instead of filtered.
        String responseString = mAPI.createDirectory(parentId, newFolderName);
        JSONObject jsonObject = new JSONObject(responseString);
        DriveInfo item = new DriveInfo();
        item.id = jsonObject.getString("id");
        item.modifiedDate = jsonObject.getString("modifiedDate");
        item.title = jsonObject.getString("title");
        item.trashed = jsonObject.getJSONObject("labels").getBoolean("trashed");
        return item;
    }

    public boolean isExist(String id) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        String responseString = mAPI.getFileInfo(id);
        // Only the trashed label decides: a file returned with trashed false yields true.
        return !(new JSONObject(responseString).getJSONObject("labels").getBoolean("trashed"));
    }

    public DriveFileInfo getFileInformation(String parentId, String fileName) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        DriveFileInfo info = null;
        // listChildren already requires an exact title here, so the equals check only re-confirms
        // it. When several untrashed files share the name, the first in response order is used;
        // null is returned when none match.
        List<DriveInfo> listChildren = listChildren(parentId, fileName, false);
        for (DriveInfo child : listChildren) {
            if (child.title.equals(fileName)) {
                info = new DriveFileInfo();
                // Content is fetched before the other fields are set, so an exception here means
                // no partial result is returned.
                info.content = getFileContent(child.id);
                info.id = child.id;
                info.title = child.title;
                info.modifiedDate = child.modifiedDate;
                break;
            }
        }
        return info;
    }

    /**
     * Byte counterpart of getFileInformation: the same first-match lookup, with content downloaded
     * as bytes.
     */
    public BinaryDriveFileInfo getBinaryFileInformation(String parentId, String fileName) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        BinaryDriveFileInfo info = null;
        List<DriveInfo> listChildren = listChildren(parentId, fileName, false);
        for (DriveInfo child : listChildren) {
            if (child.title.equals(fileName)) {
                info = new BinaryDriveFileInfo();
                info.content = getBinaryFileContent(child.id);
                info.id = child.id;
                info.title = child.title;
                info.modifiedDate = child.modifiedDate;
                break;
            }
        }
        return info;
    }
    /**
     * Same lookup as getFileInformation without downloading content; returns null when no
     * untrashed child has that exact title.
     */
    public String getFileId(String parentId, String fileName) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        String id = null;
        List<DriveInfo> listChildren = listChildren(parentId, fileName, false);
        for (DriveInfo child : listChildren) {
            if (child.title.equals(fileName)) {
                id = child.id;
                break;
            }
        }
        return id;
    }

    public String getFileContent(String fileId) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        return mAPI.getDownloadStream(fileId);
    }

    public byte[] getBinaryFileContent(String fileId) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);

        return mAPI.getBinaryDownloadStream(fileId);
    }

    public void updateFileContent(String fileId, String content) throws IOException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);
        mAPI.updateFileContent(fileId, content);
    }
    /**
     * The argument order differs from the API call: title, data, fileId here become title, fileId,
     * data.
     */
    public void updateFileContent(String title, byte[] data, String fileId) throws IOException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);
        mAPI.updateFileContent(title, fileId, data);
    }

    public void uploadNewFile(String fileName, String content, String parentId) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);
        mAPI.upload(fileName, content, parentId);
    }

    public void uploadNewFile(String fileName, byte[] content, String parentId) throws IOException, JSONException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);
        mAPI.upload(fileName, content, parentId);
    }

    public void delete(String id) throws IOException, NetworkErrorException, GoogleAuthException {
        assetNetworkConnection(mContext);
        mAPI.delete(id);
    }

    /**
     * Public and static, so it can be called without an instance; the result rests only on
     * LabanKeyUtils.isNetworkConnected.
     */
    public static void assetNetworkConnection(Context ctx) throws NetworkErrorException {
        if (!LabanKeyUtils.isNetworkConnected(ctx)) throw new NetworkErrorException();
    }

    /**
     * These are inner, non-static classes: each object is tied to an enclosing DriveBackupManager,
     * which the methods here supply when they create them.
     */
    public class DriveFileInfo extends DriveInfo {
        public String content;
    }

    public class BinaryDriveFileInfo extends DriveInfo {
        public byte[] content;
    }

    public class DriveInfo {
        public String id;
        public String title;
        /**
         * Kept as the raw string from the JSON response and never parsed.
         */
        public String modifiedDate;
        public boolean trashed;
    }
}
