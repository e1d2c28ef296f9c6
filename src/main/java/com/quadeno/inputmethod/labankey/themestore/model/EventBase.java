/*
 * Describes a clickable store event: message, image, link, target object and a type. startAction
 * uses the type to open a URL, a theme preview, a category theme list or a store section. Fields
 * are filled through setters after the empty constructor, or read back from a Parcel in the order
 * writeToParcel writes them.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemeFullActivity;
import com.quadeno.inputmethod.labankey.themestore.activity.ThemePreviewActivity;

public class EventBase implements Parcelable {

    /**
     * Any other type value makes startAction do nothing.
     */
    public static final int TYPE_URL = 0;
    public static final int TYPE_THEME = 2;
    public static final int TYPE_CATEGORY = 4;
    public static final int TYPE_SECTION = 5;

    private String mMessage;
    private String mId;
    private String mImageLink;
    private String mUrl;
    private String mObjectId;
    private String mObjectName;
    /**
     * With the empty constructor this stays 0, which is TYPE_URL.
     */
    private int mType;

    public EventBase() {

    }

    public String getMessage() {
        return mMessage;
    }

    public void setMessage(String mMessage) {
        this.mMessage = mMessage;
    }

    public String getId() {
        return mId;
    }

    public void setId(String id) {
        this.mId = id;
    }

    public String getImageLink() {
        return mImageLink;
    }

    public void setImageLink(String mImageLink) {
        this.mImageLink = mImageLink;
    }

    public String getUrl() {
        return mUrl;
    }

    public void setUrl(String mUrl) {
        this.mUrl = mUrl;
    }

    public String getObjectId() {
        return mObjectId;
    }

    public void setObjectId(String mSectiondId) {
        this.mObjectId = mSectiondId;
    }

    public int getType() {
        return mType;
    }

    public void setType(int mType) {
        this.mType = mType;
    }

    public String getObjectName() {
        return mObjectName;
    }

    public void setObjectName(String objectName) {
        this.mObjectName = objectName;
    }

    /**
     * Example: type 4 with objectId "12" and name "Cute" calls ThemeFullActivity.start(activity,
     * "12", "Cute", GET_CATEGORY_THEME).
     */
    public static void startAction(Activity activity, EventBase event) {
        switch (event.getType()) {
            case EventBase.TYPE_URL: {
                // Any exception from parsing the URL or starting the viewer is printed and
                // ignored, so a bad link does not end the caller.
                try {
                    final Intent intent = new Intent(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(event.getUrl()));
                    activity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }
            case EventBase.TYPE_THEME: {
                ThemePreviewActivity.start(activity, event.getObjectId());
                break;
            }
            case EventBase.TYPE_CATEGORY: {
                ThemeFullActivity.start(activity, event.getObjectId(), event.getObjectName(), StoreApi.ThemeStore.GET_CATEGORY_THEME);
                break;
            }
            case EventBase.TYPE_SECTION:{
                // Section "4" opens the community list from the social section endpoint, and any
                // other section uses the store section endpoint. objectId must be non-null here,
                // since equals is called on it.
                if (event.getObjectId().equals("4")) {
                    ThemeFullActivity.startCommunityThemes(activity,
                            event.getObjectId(),
                            event.getObjectName(),
                            StoreApi.ThemeStore.GET_SOCIAL_SECTION);
                } else {
                    ThemeFullActivity.start(activity,
                            event.getObjectId(),
                            event.getObjectName(),
                            StoreApi.ThemeStore.GET_STORE_SECTION);
                }


                break;
            }
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.mId);
        dest.writeString(this.mImageLink);
        dest.writeString(this.mMessage);
        dest.writeString(this.mUrl);
        dest.writeString(this.mObjectId);
        dest.writeString(this.mObjectName);
        dest.writeInt(this.mType);
    }

    /**
     * Reads id, image, message, url, objectId, objectName, then type, the same order writeToParcel
     * uses.
     */
    protected EventBase(Parcel in) {
        this.mId = in.readString();
        this.mImageLink = in.readString();
        this.mMessage = in.readString();
        this.mUrl = in.readString();
        this.mObjectId = in.readString();
        this.mObjectName = in.readString();
        this.mType = in.readInt();
    }

    public static final Creator<EventBase> CREATOR = new Creator<EventBase>() {
        @Override
        public EventBase createFromParcel(Parcel source) {
            return new EventBase(source);
        }

        @Override
        public EventBase[] newArray(int size) {
            return new EventBase[size];
        }
    };
}
