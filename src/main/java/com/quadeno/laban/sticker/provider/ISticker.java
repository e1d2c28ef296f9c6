package com.quadeno.laban.sticker.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker as the provider service hands it to other apps: its id and the URL of its image.
 * The parcel holds the id, then the URL: that order is the protocol between the apps.
 */
public class ISticker implements Parcelable {
    public final String id;
    public final String imageUrl;

    public ISticker(String id, String imageUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
    }

    protected ISticker(Parcel in) {
        this(in.readString(), in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(imageUrl);
    }

    public static final Creator<ISticker> CREATOR = new Creator<ISticker>() {
        @Override
        public ISticker createFromParcel(Parcel in) {
            return new ISticker(in);
        }

        @Override
        public ISticker[] newArray(int size) {
            return new ISticker[size];
        }
    };
}
