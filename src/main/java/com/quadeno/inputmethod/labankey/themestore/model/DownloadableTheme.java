/*
 * Abstract parcelable base for store themes. It holds listing fields, a name, a download URL,
 * download progress and an install status that is computed lazily. Subclasses provide
 * updateInstallStatus, which is expected to set installStatus, and getDownloadId. The premium and
 * purchased checks return false unless a subclass overrides them.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.content.Context;
import android.os.Parcelable;

import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;

public abstract class DownloadableTheme implements Parcelable {
    /**
     * ThemeMainFragment compares these with each store group's "type" value to choose the parser;
     * its banner groups use 1.
     */
    public static final int TYPE_NORMAL_THEME = 2;
    public static final int TYPE_SHARED_THEME = 3;

    public String id;
    public String imageLink;
    public int versionCode;
    public String shareLink;
    public int numOfLike = 0;
    public long numOfDownloaded = 0;
    protected String name;
    /**
     * Null until first computed; getInstallStatus depends on subclasses assigning it.
     */
    protected InstallStatus installStatus;
    protected String downloadUrl;
    /**
     * Stored exactly as given; updateProgress does no range check.
     */
    protected int progress;
    private CustomizationInfo.PLATFORM mPlatform = CustomizationInfo.PLATFORM.ANDROID;

    public enum InstallStatus {
        NOT_INSTALLED, UPDATE, INSTALLED
    }

    abstract public void updateInstallStatus(Context context);

    public void updateProgress(int progress) {
        this.progress = progress;
    }

    public int getProgress() {
        return this.progress;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public abstract String getDownloadId();

    public boolean isPremiumTheme() {
        return false;
    }

    public boolean isPurchased(Context context) {
        return false;
    }

    /**
     * Returns the install status, computing it on first access.
     *
     * @param context
     * @return InstallStatus
     */
    public InstallStatus getInstallStatus(Context context) {
        // If updateInstallStatus leaves the field null, every call recomputes it and returns null.
        if (installStatus == null) {
            updateInstallStatus(context);
        }
        return installStatus;
    }

    public void setPlatform(CustomizationInfo.PLATFORM platform) {
        mPlatform = platform;
    }

    public CustomizationInfo.PLATFORM getPlatform() {
        return mPlatform;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public String getShareLink() {
        return shareLink;
    }

    public void setShareLink(String shareLink) {
        this.shareLink = shareLink;
    }
}
