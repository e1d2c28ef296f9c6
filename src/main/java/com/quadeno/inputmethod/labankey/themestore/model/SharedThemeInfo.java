/*
 * Describes a theme another user shared, identified by its id. Install state comes from the local
 * customization database. It is NOT_INSTALLED without a local record, and UPDATE when someone else
 * shared it and the local copy is older. In every other case it is INSTALLED. Parcel writing and
 * CREATOR reading use one field order of their own, separate from LabanThemeInfo's.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.persistent.CustomizationDb;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;

public class SharedThemeInfo extends DownloadableTheme {

    public int size;
    public long updatedTime;
    public String userName;
    public String userEmail;

    /**
     * Shared themes are downloaded by id, not by package name.
     */
    @Override
    public String getDownloadId() {
        return id;
    }

    /**
     * For example, a local version of 2 with versionCode 3 gives UPDATE when the sharer's email
     * differs from the signed-in user's, and INSTALLED when they match. TextUtils.equals treats
     * two nulls as equal, so a theme with no email and no signed-in email counts as the user's
     * own.
     */
    @Override
    public void updateInstallStatus(Context context) {
        SharedCustomizationInfo sharedCustomizationInfo =
                CustomizationDb.getIntance(context).customThemes.checkCustomThemeInstalled(id);
        if (sharedCustomizationInfo == null) {
            installStatus = InstallStatus.NOT_INSTALLED;
        } else if (!TextUtils.equals(userEmail, UserInfo.getInstance(context).getEmail())
                && sharedCustomizationInfo.version < versionCode) {
            // Do not show update button if the theme is shared by current user
            installStatus = InstallStatus.UPDATE;
        } else {
            installStatus = InstallStatus.INSTALLED;
        }
    }

    /**
     * The field order here must match createFromParcel below exactly.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(imageLink);
        dest.writeString(userName);
        dest.writeString(userEmail);
        dest.writeInt(numOfLike);
        dest.writeLong(updatedTime);
        dest.writeInt(size);
        dest.writeInt(versionCode);
        dest.writeString(downloadUrl);
        dest.writeLong(numOfDownloaded);
    }

    public static final Parcelable.Creator<SharedThemeInfo> CREATOR = new Parcelable.Creator<SharedThemeInfo>() {
        @Override
        public SharedThemeInfo createFromParcel(Parcel in) {
            SharedThemeInfo theme = new SharedThemeInfo();
            theme.id = in.readString();
            theme.name = in.readString();
            theme.imageLink = in.readString();
            theme.userName = in.readString();
            theme.userEmail = in.readString();
            theme.numOfLike = in.readInt();
            theme.updatedTime = in.readLong();
            theme.size = in.readInt();
            theme.versionCode = in.readInt();
            theme.downloadUrl = in.readString();
            theme.numOfDownloaded = in.readLong();
            return theme;
        }

        @Override
        public SharedThemeInfo[] newArray(int size) {
            return new SharedThemeInfo[size];
        }
    };
}
