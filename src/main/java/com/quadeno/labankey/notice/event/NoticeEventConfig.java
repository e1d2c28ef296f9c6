/*
 * Holds the notice feature's fixed settings and, as a lazily created singleton, the folder in the
 * app's internal files directory where notice images are kept. Creating the instance also creates
 * that folder if it is missing, so getImageFolderPath can be used right after getInstance.
 */
package com.quadeno.labankey.notice.event;

import android.content.Context;

import java.io.File;

public class NoticeEventConfig {
    /**
     * One day in milliseconds: 1000 * 60 * 60 * 24 = 86,400,000, which still fits in int
     * arithmetic before it is widened to long.
     */
    public static final long NOTICE_EVENT_CHECKING_INTERVAL = 1000 * 60 * 60 * 24; //1 ngày
    public static final String NOTICE_ACCEPT_ICON_EXTENSION = "bin";

    public static final String NOTICE_EVENT_BANNER_PREFIX = "bnn";
    public static final String NOTICE_EVENT_ICON_PREFIX = "ic";

    public static final String LABANKEY_PUBLIC_FOLDER_NAME = "labankey";
    public static final String NOTICE_IMAGE_FOLDER_NAME = "notice";
    public String mNoticeEventFolderPath;

    private static final String NOTICE_SERVER_URL = "https://notice.example/api/note-events";
    private static final String NOTICE_STAGING_SERVER_URL = "http://staging.notice.example/api/notices/get";

    private static volatile NoticeEventConfig sInstance;

    private NoticeEventConfig(Context context) {
        final String absolutePath = context.getFilesDir().getAbsolutePath() + File.separator;
        final String labankeyPublicDir = LABANKEY_PUBLIC_FOLDER_NAME + File.separator;
        final String noticeImagePublicDir = NOTICE_IMAGE_FOLDER_NAME + File.separator;
        // Resolves to filesDir/labankey/notice/ with a trailing separator, so callers can append a
        // file name directly.
        mNoticeEventFolderPath = absolutePath + labankeyPublicDir + noticeImagePublicDir;

        File noticeImageFolder = new File(mNoticeEventFolderPath);
        if (!noticeImageFolder.exists()) {
            noticeImageFolder.mkdirs();
        }
    }

    /**
     * Double-checked locking on the volatile field; the context is read only by the first call
     * that builds the instance.
     */
    public static NoticeEventConfig getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NoticeEventConfig.class) {
                if (sInstance == null) {
                    sInstance = new NoticeEventConfig(context);
                }
            }
        }

        return sInstance;
    }

    public String getImageFolderPath() {
        return mNoticeEventFolderPath;
    }

    public static String getUrl() {
        return NOTICE_SERVER_URL;
    }
}
