/*
 * Static helpers for the notice feature: seeding the what's-new notice, detecting gzip-encoded
 * HTTP responses, building icon file names and paths, and storing preference flags. The last-run
 * getter and setter use the key declared in NoticeService, so the getter reads the time the
 * service wrote after its last completed fetch.
 */
package com.quadeno.labankey.notice;

import android.content.Context;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.notice.event.NoticeEventConfig;

import java.util.Calendar;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;

public class NoticeUtils {

    public static void initNotice(Context context) {
        if (context == null) {
            return;
        }
        // A null context does nothing; otherwise the insert is left to NoticeDb.
        NoticeDb.getInstance(context).insertWhatNewsNotice(context);
    }

    /**
     * Checks each Content-Encoding element case-insensitively, so "GZIP" or "deflate, gzip"
     * counts. A null entity or a missing header gives false.
     */
    public static boolean isGzipResponse(HttpEntity responseEntity) {
        if (responseEntity != null) {
            Header ceheader = responseEntity.getContentEncoding();
            if (ceheader != null) {
                HeaderElement[] codecs = ceheader.getElements();
                for (int i = 0; i < codecs.length; i++) {
                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Calendar.getInstance uses the default time zone, so the result is local midnight; e.g.
     * 15:30:12.500 on a day maps to 00:00:00.000 of that same day.
     */
    public static long getStartDateTimeOfDayInMillis(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    public static String getAbsoluteIconPath(Context context, long eventId) {
        // The folder path and file name are joined as plain strings; e.g. for event 42 the result
        // is the folder path followed by ic42.bin.
        return NoticeEventConfig.getInstance(context).getImageFolderPath() + getNoticeEventIconFileName(eventId);
    }

    public static String getNoticeEventIconFileName(long eventId) {
        return "ic" + eventId + ".bin";
    }

    /**
     * Returns true while the insert flag is unset or true. Once the flag is false, it returns true
     * only if the stored version code differs from 172, the value markDoNotInsertWhatNewsNotice
     * writes. A null context gives false.
     */
    public static boolean shouldInsertWhatNewsNotice(Context context) {
        boolean shouldInsert = false;
        if (context != null) {
            shouldInsert = PrefUtils.getBooleanPreference(context.getApplicationContext(), "pref_insert_whats_new_notice", true);
            if (!shouldInsert) {
                int versionCode = PrefUtils.getIntPreference(context.getApplicationContext(), "pref_whats_new_notice_version_code", 0);
                shouldInsert = !(versionCode == 172);
            }
        }

        return shouldInsert;
    }

    /**
     * Writes both values shouldInsertWhatNewsNotice reads, so it returns false afterwards until
     * those preferences change.
     */
    public static void markDoNotInsertWhatNewsNotice(Context context) {
        if (context != null) {
            PrefUtils.setBooleanPreference(context.getApplicationContext(), "pref_insert_whats_new_notice", false);
            PrefUtils.setIntPreference(context.getApplicationContext(), "pref_whats_new_notice_version_code", 172);
        }
    }

    public static void markNoticeServiceLastRunTime(Context context) {
        // Stores the wall-clock time of this call; getNoticeServiceLastRunTime returns 0 when
        // nothing has been stored yet.
        PrefUtils.setLongPreference(context, NoticeService.NOTICE_SERVICE_LAST_RUN_TIME, System.currentTimeMillis());
    }

    public static long getNoticeServiceLastRunTime(Context baseContext) {
        return PrefUtils.getLongPreference(baseContext, NoticeService.NOTICE_SERVICE_LAST_RUN_TIME, 0L);
    }
}
