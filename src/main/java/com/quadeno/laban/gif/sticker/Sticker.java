package com.quadeno.laban.gif.sticker;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One sticker: its id ("faceId-templateId"), the template it was made from and its image URL.
 * It is passed between screens as a Parcelable.
 */
public class Sticker implements Parcelable {
	public String id, templateId;
	public Image.UrlImage image;

	public Sticker() {
	}

	protected Sticker(Parcel in) {
		id = in.readString();
		templateId = in.readString();
		String url = in.readString();
		image = url == null ? null : new Image.UrlImage(url);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(id);
		dest.writeString(templateId);
		dest.writeString(image == null ? null : image.url);
	}

	public static final Creator<Sticker> CREATOR = new Creator<Sticker>() {
		@Override
		public Sticker createFromParcel(Parcel in) {
			return new Sticker(in);
		}

		@Override
		public Sticker[] newArray(int size) {
			return new Sticker[size];
		}
	};
}
