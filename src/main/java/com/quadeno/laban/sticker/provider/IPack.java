package com.quadeno.laban.sticker.provider;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A sticker pack as the provider service hands it to other apps: its id and the URL of its cover image.
 * The parcel holds the id, then the URL: that order is the protocol between the apps.
 */
public class IPack implements Parcelable {
    public final String id;
    public final String imageUrl;

    public IPack(String id, String imageUrl) {
        this.id = id;
        this.imageUrl = imageUrl;
    }

    protected IPack(Parcel in) {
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

    public static final Creator<IPack> CREATOR = new Creator<IPack>() {
        @Override
        public IPack createFromParcel(Parcel in) {
            return new IPack(in);
        }

        @Override
        public IPack[] newArray(int size) {
            return new IPack[size];
        }
    };
}
