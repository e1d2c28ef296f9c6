/*
 * Icon variant of a notice event image: its file name and absolute path both come from NoticeUtils
 * and depend only on the event id, not on the MD5 or the download URL.
 */
package com.quadeno.labankey.notice.event;

import android.content.Context;

import com.quadeno.labankey.notice.NoticeUtils;

public class NoticeEventIcon extends NoticeEventImage{

    public NoticeEventIcon() {
    }

    public NoticeEventIcon(long eventId, String imageMd5, String downloadUrl) {
        super(eventId, imageMd5, downloadUrl);
    }

    @Override
    protected String getImageFileName() {
        return NoticeUtils.getNoticeEventIconFileName(getEventId());
    }

    @Override
    protected String getAbsoluteImageFilePath(Context context) {
        return NoticeUtils.getAbsoluteIconPath(context, getEventId());
    }
}
