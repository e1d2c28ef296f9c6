/*
 * Describes a store theme shipped as an app package and identified by its package name. Install
 * state comes from comparing versionCode with the downloaded archive under
 * ThemeDownloadManager.THEME_PATH when one is recorded, and otherwise with the installed package.
 * Premium status follows from a non-empty sku, and ownership is asked of BillingHelper.
 * writeToParcel and CREATOR move the same fields in the same fixed order.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.themestore.utils.ThemeDownloadManager;
import com.quadeno.labankey.billing.BillingHelper;

import java.io.File;

public class LabanThemeInfo extends DownloadableTheme implements Parcelable {
    public String packageName;

    /**
     * Billing product id; empty or null marks the theme as free in isPremiumTheme.
     */
    public String sku;
    public double price;
    /**
     * Starts as an empty array rather than null.
     */
    public String[] snapshotLinks = new String[0];
    public long createAt;
    public int number;

    /**
     * The package name doubles as the download id, and getFileDownloaded names the local file
     * after it too.
     */
    @Override
    public String getDownloadId() {
        return packageName;
    }

    public File getFileDownloaded() {
        return new File(ThemeDownloadManager.THEME_PATH, packageName);
    }

    public boolean isExistsTheme() {
        return getFileDownloaded().exists();
    }

    /**
     * Checks only that a package with this name is installed; any installed version counts.
     */
    public boolean isExistsInstallTheme(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            pm.getPackageInfo(packageName, PackageManager.GET_META_DATA);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * The downloaded archive is consulted only when the file exists and the download manager also
     * records it; otherwise, or if the archive cannot be parsed, the installed package is used.
     * For example, versionCode 5 against version 4 gives UPDATE, and against version 5 gives
     * INSTALLED. If nothing is installed, getPackageInfo throws NameNotFoundException, which the
     * catch turns into NOT_INSTALLED.
     */
    @Override
    public void updateInstallStatus(Context context) {
        PackageManager pm = context.getPackageManager();
        try {
            PackageInfo packageInfo = null;
            if (isExistsTheme() && ThemeDownloadManager.getInstance(context)
                    .isExistsThemePackageDownloaded(packageName)) {
                packageInfo = pm.getPackageArchiveInfo(getFileDownloaded().getPath(), 0);
            }
            if (packageInfo == null) {
                packageInfo = pm.getPackageInfo(packageName, 0);
            }
            if (packageInfo != null) {
                installStatus = versionCode > packageInfo.versionCode ? InstallStatus.UPDATE : InstallStatus.INSTALLED;
                return;
            }
        } catch (Exception ignored) {
            /* do nothing here */
        }
        installStatus = InstallStatus.NOT_INSTALLED;
    }

    @Override
    public boolean isPurchased(Context context) {
        if (BillingHelper.isPurchased(context, sku)) {
            return true;
        }
        return false;
    }

    @Override
    public boolean isPremiumTheme() {
        return !TextUtils.isEmpty(sku);
    }

    /**
     * The write order must match CREATOR.createFromParcel field for field; a new field has to go
     * in at the same position in both.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(packageName);
        dest.writeString(downloadUrl);
        dest.writeString(sku);
        dest.writeDouble(price);
        dest.writeInt(versionCode);
        dest.writeString(imageLink);
        dest.writeStringArray(snapshotLinks);
        dest.writeLong(createAt);
        dest.writeInt(progress);
        dest.writeInt(number);
        dest.writeLong(numOfDownloaded);
        dest.writeInt(numOfLike);
        dest.writeString(shareLink);
    }

    public static final Parcelable.Creator<LabanThemeInfo> CREATOR = new Parcelable.Creator<LabanThemeInfo>() {
        @Override
        public LabanThemeInfo createFromParcel(Parcel in) {
            LabanThemeInfo labanTheme = new LabanThemeInfo();
            labanTheme.id = in.readString();
            labanTheme.name = in.readString();
            labanTheme.packageName = in.readString();
            labanTheme.downloadUrl = in.readString();
            labanTheme.sku = in.readString();
            labanTheme.price = in.readDouble();
            labanTheme.versionCode = in.readInt();
            labanTheme.imageLink = in.readString();
            // createStringArray pairs with writeStringArray above, which records the length before
            // the elements.
            labanTheme.snapshotLinks = in.createStringArray();
            labanTheme.createAt = in.readLong();
            labanTheme.progress = in.readInt();
            labanTheme.number = in.readInt();
            labanTheme.numOfDownloaded = in.readLong();
            labanTheme.numOfLike = in.readInt();
            labanTheme.shareLink = in.readString();
            return labanTheme;
        }

        @Override
        public LabanThemeInfo[] newArray(int size) {
            return new LabanThemeInfo[size];
        }
    };
}
