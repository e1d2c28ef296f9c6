/*
 * Background service that fetches notices on the schedule action. When a network is connected, it
 * downloads a gzip-encoded JSON notice list, updates NoticeDb, fetches missing or corrupt icons,
 * and sets an alarm for one day after the run began. Both alarm methods build the same
 * PendingIntent, so arming one replaces any pending alarm. NoticeUtils supplies the gzip test,
 * icon paths and the last-run timestamp.
 */
package com.quadeno.labankey.notice;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.quadeno.inputmethod.labankey.Servers;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.Md5Utils;
import com.quadeno.inputmethod.labankey.Utils;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;
import com.quadeno.labankey.notice.event.NoticeEventConfig;
import com.quadeno.labankey.notice.event.NoticeEventHelper;
import com.quadeno.labankey.notice.event.NoticeEventImage;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.RESTUtility;
import com.quadeno.labankey.service.ScheduleService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;
import java.util.zip.GZIPInputStream;

import okio.BufferedSink;
import okio.Okio;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NoticeService extends ScheduleService {
    private static final String NOTICE_SERVER_URL = "https://notice-api.example/lbk/note-events";
    private static final String NOTICE_STAGING_SERVER_URL = "http://staging.notice-api.example/lbk/notices/get";
    /**
     * Request code shared by both alarm methods. With the same action and request code,
     * PendingIntent.getService returns the same pending intent, so cancel() clears the earlier
     * alarm before set() arms the new one.
     */
    public static final int NOTICE_SERVICE_REQUEST_CODE = 101;
    public static final String NOTICE_SCHEDULE_WORK = "NoticeService.SCHEDULE_WORK";
    public static final String NOTICE_EXPIRE_CHECK_SCHEDULE_WORK = "NoticeService.EXPIRE_CHECK";
    /**
     * Preference key under which NoticeUtils stores the time of the last completed fetch.
     */
    public static final String NOTICE_SERVICE_LAST_RUN_TIME = "NoticeEventService.LAST_RUN_TIME";

    private static String getServerUrl() {
        return NOTICE_SERVER_URL;
    }

    public NoticeService() {
        this(NoticeService.class.getSimpleName());
    }

    public NoticeService(String name) {
        super(NoticeService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY is returned whatever the superclass returns, so the system recreates the
        // service after killing it.
        super.onStartCommand(intent, flags, startId);
        return START_STICKY;
    }

    public static Intent createIntent(Context context, String intentAction) {
        return new Intent(context, NoticeService.class)
                .setAction(intentAction);
    }

    /**
     * Starts a fetch at once by sending the schedule action, without touching any pending alarm.
     */
    public void doScheduleWork(Context context) {
        Intent intentAlarm = createIntent(context, NOTICE_SCHEDULE_WORK);
        context.startService(intentAlarm);
    }

    @Override
    public void scheduleNextRun(Context context, long nextScheduleTime) {
        Intent intent = createIntent(context, NOTICE_SCHEDULE_WORK);
        PendingIntent pendingIntent = PendingIntent.getService(context, NOTICE_SERVICE_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC, nextScheduleTime, pendingIntent);
    }

    /**
     * Same as scheduleNextRun but relative to now; e.g. 3600000 sets the alarm one hour ahead.
     */
    public static void scheduleNexRunAfterMillisecond(Context context, long millisecond) {
        Intent intent = createIntent(context, NOTICE_SCHEDULE_WORK);
        PendingIntent pendingIntent = PendingIntent.getService(context, NOTICE_SERVICE_REQUEST_CODE,
                intent, PendingIntent.FLAG_UPDATE_CURRENT);
        AlarmManager am = (AlarmManager) context
                .getSystemService(Context.ALARM_SERVICE);
        am.cancel(pendingIntent);
        am.set(AlarmManager.RTC, System.currentTimeMillis() + millisecond, pendingIntent);
    }


    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent, which a restarted sticky service can receive, or no connection ends the
        // run without setting a new alarm.
        if (intent == null || !NetworkUtils.isNetworkConnected(this)) {
            return;
        }

        switch (intent.getAction()) {
            case NOTICE_SCHEDULE_WORK: {
                // Taken before the request, so the next run is counted from when this run began,
                // not from when it finished.
                final long startTime = System.currentTimeMillis();
                // Any exception from the request, parsing or storage is swallowed. It then also
                // skips the timestamps and the rescheduling below.
                try {

                    HttpResponse httpResponse = RESTUtility.get(getServerUrl(), null, 30000);
                    HttpEntity entity = httpResponse.getEntity();

                    // Only a response whose Content-Encoding includes gzip is processed. Any other
                    // response is ignored entirely, with no timestamp update and no new alarm.
                    if (NoticeUtils.isGzipResponse(entity)) {
                        if (entity != null) {
                            //get data
                            InputStream is = entity.getContent();
                            BufferedReader rd = null;
                            StringBuilder result = new StringBuilder();
                            // Lines are joined again with a newline after each, which leaves the
                            // JSON content intact. Closing the reader closes the wrapped streams
                            // down to the entity stream. If building the reader fails, e.g.
                            // because the body has no valid gzip header, the raw stream is closed
                            // directly.
                            try {
                                rd = new BufferedReader(new InputStreamReader(new GZIPInputStream(is)));
                                String line = "";
                                while ((line = rd.readLine()) != null) {
                                    result.append(line).append("\n");
                                }
                            } finally {
                                if (rd != null) {
                                    rd.close();
                                } else {
                                    is.close();
                                }
                            }
                            // The steps below run in a fixed order. Expired notices are removed
                            // first, then notices currently shown are marked hidden. Next the
                            // response is saved, with each received notice stored as shown. Icons
                            // are checked last, so notices saved in this run are included.
                            Log.d(NoticeService.class.getSimpleName(), result.toString());
                            //check for expire notices
                            deleteOutDateNotice(this);
                            //check for showed notices
                            markNoticeHide(this);
                            //save to local storage
                            handleNoticeEventJsonData(getApplicationContext(), result.toString());
                            //download image
                            downloadNoticeEventImage(this);
                            //reset time stamp
                            NoticeEventHelper.resetLastLoadTime();
                            NoticeUtils.markNoticeServiceLastRunTime(this);
                            LatinIME.setNotificationLastRunTime(startTime);
                            //schedule next run one day later
                            long nextRun = startTime + (AlarmManager.INTERVAL_DAY);
                            // INTERVAL_DAY is 86400000 ms, so a run that began at time T sets its
                            // next alarm for T + 86400000, however long this run took.
                            scheduleNextRun(this, nextRun);
                        }
                    }
                } catch (Exception e) {
                }
                break;
            }
            case NOTICE_EXPIRE_CHECK_SCHEDULE_WORK: {
                break;
            }
        }
    }

    /**
     * Expects an object with an integer "error" and, when it is 0, a "notices" array. A body that
     * isn't JSON, or has no "error", throws JSONException and saves nothing. Each entry is parsed
     * in its own try, so a malformed notice is logged and skipped while the rest are still saved.
     */
    private void handleNoticeEventJsonData(Context context, String message) {
        try {
            JSONObject jBody = new JSONObject(message);
            //Check error code
            int error = jBody.getInt("error");
            if (error == 0) {
                JSONArray notices = jBody.getJSONArray("notices");
                if (notices != null) {
                    final int size = notices.length();
                    for (int i = 0; i < size; ++i) {
                        try {
                            JSONObject jsonObject = notices.getJSONObject(i);
                            long id = jsonObject.getLong("id");
                            // The id decides the branch below: a stored row with this id is
                            // updated, otherwise a new row is inserted.
                            Notice noticeEvent = NoticeDb.getInstance(this).queryNoticeEventById(id);

                            JSONObject jsonContent = jsonObject.getJSONObject("content");
                            String contentEn = jsonContent.getString("content_en");
                            String contentVi = jsonContent.getString("content_vi");
                            String iconURL = jsonObject.getString("icon");

                            JSONObject jsonTitle = jsonObject.getJSONObject("title");
                            String titleEn = jsonTitle.getString("title_en");
                            String titleVi = jsonTitle.getString("title_vi");
                            // Every downloaded notice gets the news type and the unread status;
                            // neither is read from the JSON.
                            int type = Notice.NOTE_NEWS;
                            int status = Notice.NOTE_UNREAD;
                            // expire_time and updated_time are required, and a missing one throws
                            // so the entry is skipped. created_time is optional and falls back to
                            // the current time.
                            long expireTime = jsonObject.getLong("expire_time");
                            long updateTime = jsonObject.getLong("updated_time");
                            long createdTime;
                            if (jsonObject.has("created_time")) {
                                createdTime = jsonObject.getLong("created_time");
                            } else {
                                createdTime = System.currentTimeMillis();
                            }

                            Notice notice = new Notice(context, id, type, status, titleEn, titleVi,
                                    contentEn, contentVi, createdTime);
                            notice.setIconUrl(iconURL);
                            notice.setExpireTime(expireTime);
                            notice.setUpdatedTime(updateTime);
                            // Saved notices start out shown, not hidden.
                            notice.setIsShow(Notice.NOTE_SHOW);

                            if (noticeEvent != null) { // update
                                // The clicked flag is read from the stored row and copied onto the
                                // new object, so an earlier click is kept when the content is
                                // refreshed.
                                notice.setClicked(NoticeDb.getInstance(context).isClicked(notice.getId()));
                                NoticeDb.getInstance(context).updateNoticeContent(notice);
                            } else {//if id not exist insert new notification
                                NoticeDb.getInstance(context).insertNotice(notice);
                            }
                        } catch (Exception e) {
                            CrashLogger.logException(e);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Collects the icon of every stored notice whose file is missing or fails the MD5 check,
     * skipping icons with no download URL. It then downloads them all with one shared client.
     */
    private void downloadNoticeEventImage(Context context) {
        ArrayList<Notice> listEvents = NoticeDb.getInstance(context).queryAllNoticeEvents();
        ArrayList<NoticeEventImage> events = new ArrayList<>();
        OkHttpClient httpClient = createOkHttpClient();
        // createOkHttpClient returns null when configuring fails, and then no icon is downloaded
        // in this run.
        if (httpClient != null) {
            for (Notice noticeEvent : listEvents) {
                NoticeEventImage icon = noticeEvent.getEventIcon();
                String iconPath = NoticeUtils.getAbsoluteIconPath(context, icon.getEventId());
                if (!FileUtils.isFileExist(iconPath) ||
                        !Md5Utils.checkMd5(icon.getImageMd5(), iconPath)) { //exist but corrupt or don't exist
                    if (!TextUtils.isEmpty(icon.getDownloadUrl())) {
                        events.add(icon);
                    }
                }
            }
            if (!events.isEmpty()) {
                downloadEventIcon(events, httpClient);
            }
        }
    }

    /**
     * Fetches each icon synchronously on the worker thread after mapping its URL through
     * Servers.map. An IOException is caught per icon, so the remaining icons are still tried. A
     * response that is not successful writes no file.
     */
    private void downloadEventIcon(ArrayList<NoticeEventImage> events, OkHttpClient httpClient) {
        for (NoticeEventImage event : events) {
            try {
                Request iconRequest = null;
                Response iconResponse = null;
                if (!TextUtils.isEmpty(event.getDownloadUrl())) {
                    iconRequest = new Request.Builder().url(Servers.map(event.getDownloadUrl())).build();
                    iconResponse = httpClient.newCall(iconRequest).execute();
                    try {
                        if (iconResponse.isSuccessful()) { //save image to local storage
                            // The file name comes from NoticeUtils.getNoticeEventIconFileName;
                            // e.g. event 42 is saved as ic42.bin in NoticeEventConfig's image
                            // folder. Any existing file is deleted before writing.
                            File file = new File(NoticeEventConfig.getInstance(this).getImageFolderPath(), NoticeUtils.getNoticeEventIconFileName(event.getEventId()));
                            if (file.exists()) {
                                file.delete();
                            }
                            BufferedSink sink = Okio.buffer(Okio.sink(file));
                            try {
                                sink.writeAll(iconResponse.body().source());
                                sink.flush();
                            } finally {
                                sink.close();
                            }
                        }
                    } finally {
                        // Closed in finally so the response body is released even when the status
                        // fails or writing throws.
                        iconResponse.body().close();
                    }
                }
            } catch (IOException e) {
            }
        }
    }

    /**
     * Connect, read and write timeouts are 10 seconds each, and connection failures are retried.
     * Any exception while configuring yields null, which the caller checks.
     */
    private OkHttpClient createOkHttpClient() {
        OkHttpClient okHttpClient = null;
        try {
            okHttpClient = new OkHttpClient();
            okHttpClient.setConnectTimeout(10000L, TimeUnit.MILLISECONDS);
            okHttpClient.setReadTimeout(10000L, TimeUnit.MILLISECONDS);
            okHttpClient.setWriteTimeout(10000L, TimeUnit.MILLISECONDS);
            okHttpClient.setRetryOnConnectionFailure(true);
        } catch (Exception e) {
            CrashLogger.logException(e);
            okHttpClient = null;
        }

        return okHttpClient;
    }

    /**
     * Uses the current time as the cutoff for queryOutDateNoticeEvent. Each notice returned then
     * clears its own stored data through removeFromStorageData.
     */
    private void deleteOutDateNotice(Context context) {
        long currentTime = System.currentTimeMillis();
        ArrayList<Notice> listNotices = NoticeDb.getInstance(context).queryOutDateNoticeEvent(currentTime);
        for (Notice noticeEvent : listNotices) {
            //delete icon resource
            noticeEvent.removeFromStorageData(context);
        }
    }

    private void deleteOldDbNotice(Context context) {
        ArrayList<Notice> listNotices = NoticeDb.getInstance(context).queryAllNoticeEvents();
        for (Notice noticeEvent : listNotices) {
            noticeEvent.removeFromStorageData(context);
        }
    }

    /**
     * Calls setHideNotice on each notice from queryShownNotice. It runs before the new response is
     * saved, and saving then stores each received notice as shown again.
     */
    private void markNoticeHide(Context context) {
        ArrayList<Notice> listNotices = NoticeDb.getInstance(context).queryShownNotice();
        for (Notice noticeEvent : listNotices) {
            noticeEvent.setHideNotice(context);
        }
    }

    /**
     * Makes sure a "notice" folder exists under Utils.getLBkeyPath. It returns true only when the
     * folder already existed. It returns false when the folder had to be created or the base path
     * is empty.
     */
    public static boolean checkExistFile(Context context) {
        if (!TextUtils.isEmpty(Utils.getLBkeyPath(context))) {
            File file = new File(Utils.getLBkeyPath(context), "notice");
            if (!file.exists()) {
                file.mkdirs();
            } else {
                if (file != null)
                    return true;
            }
        }
        return false;
    }
}
