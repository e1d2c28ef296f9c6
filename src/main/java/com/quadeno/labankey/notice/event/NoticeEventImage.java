/*
 * Base for a notice event's downloadable image, carrying the event id, an MD5 string and a
 * download URL. Subclasses supply the file name and the absolute on-disk path for the image.
 */
package com.quadeno.labankey.notice.event;

import android.content.Context;

public abstract class NoticeEventImage {
    protected long mEventId;
    /**
     * These start empty rather than null when the no-argument constructor is used; the setters can
     * still store null.
     */
    protected String mImageMd5 = "";
    protected String mDownloadUrl = "";

    public NoticeEventImage() {
    }

    public NoticeEventImage(long eventId, String imageMd5, String downloadUrl){
        mEventId = eventId;
        mImageMd5 = imageMd5;
        mDownloadUrl = downloadUrl;
    }

    public long getEventId() {
        return mEventId;
    }

    public String getImageMd5() {
        return mImageMd5;
    }

    public String getDownloadUrl() {
        return mDownloadUrl;
    }

    public void setEventId(long eventId) {
        mEventId = eventId;
    }

    public void setImageMd5(String imageMd5) {
        this.mImageMd5 = imageMd5;
    }

    public void setDownloadUrl(String downloadUrl) {
        this.mDownloadUrl = downloadUrl;
    }

    protected abstract String getImageFileName();

    protected abstract String getAbsoluteImageFilePath(Context context);
}
