package com.quadeno.inputmethod.labankey.customization;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user-made theme that came from, or went to, the community store. Besides the theme itself it
 * carries its store id and name, who shared it, its share link and its store version. In the info
 * JSON these are stored at the top level; a "sharedId" key there marks the JSON as a shared theme
 * (see ThemeImporter).
 */
public class SharedCustomizationInfo extends CustomizationInfo {
    private static final String SHARED_ID = "sharedId";
    private static final String SHARED_NAME = "sharedName";
    private static final String SHARING_USER_NAME = "sharingUserName";
    private static final String SOCIAL_SHARED_LINK = "socialSharedLink";
    /**
     * Not "version": CustomizationInfo writes its format version under that key.
     */
    private static final String SHARED_VERSION = "sharedVersion";

    public String sharedId;
    public String sharedName;
    public String sharingUserName;
    public String socialSharedLink;
    public int version;

    public SharedCustomizationInfo() {
    }

    public SharedCustomizationInfo(CustomizationInfo cusInfo) {
        super(cusInfo);
    }

    /**
     * Also copies the sharing fields when the source is a shared theme too.
     */
    @Override
    protected CustomizationInfo copyFrom(CustomizationInfo cusInfo) {
        super.copyFrom(cusInfo);
        if (cusInfo instanceof SharedCustomizationInfo) {
            final SharedCustomizationInfo shared = (SharedCustomizationInfo) cusInfo;
            sharedId = shared.sharedId;
            sharedName = shared.sharedName;
            sharingUserName = shared.sharingUserName;
            socialSharedLink = shared.socialSharedLink;
            version = shared.version;
        }
        return this;
    }

    /**
     * Null fields leave their keys out.
     */
    @Override
    public JSONObject toJson() {
        final JSONObject json = super.toJson();
        try {
            json.put(SHARED_ID, sharedId);
            json.put(SHARED_NAME, sharedName);
            json.put(SHARING_USER_NAME, sharingUserName);
            json.put(SOCIAL_SHARED_LINK, socialSharedLink);
            json.put(SHARED_VERSION, version);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * Missing sharing keys leave their fields untouched.
     */
    @Override
    public void parse(JSONObject json, PLATFORM platform) throws JSONException {
        super.parse(json, platform);
        sharedId = json.optString(SHARED_ID, sharedId);
        sharedName = json.optString(SHARED_NAME, sharedName);
        sharingUserName = json.optString(SHARING_USER_NAME, sharingUserName);
        socialSharedLink = json.optString(SOCIAL_SHARED_LINK, socialSharedLink);
        version = json.optInt(SHARED_VERSION, version);
    }
}
