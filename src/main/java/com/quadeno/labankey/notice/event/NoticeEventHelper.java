/*
 * Keeps the list of ongoing notice events for callers and decides when to reload it. On the first
 * getInstance it looks up the What's New notice (id 0) in NoticeDb. While that notice exists and
 * is unclicked, loadEventsAsync just hands back a list holding it. Otherwise a background
 * AsyncTask reloads the list at most once per 15 minutes, tracked by a static last-load timestamp.
 * The callback then receives the refreshed list on the main thread.
 */
package com.quadeno.labankey.notice.event;

import android.content.Context;
import android.os.AsyncTask;

import com.quadeno.labankey.notice.db.Notice;
import com.quadeno.labankey.notice.db.NoticeDb;

import java.util.ArrayList;

public class NoticeEventHelper {
    public interface OnNoticeEventLoaded {
        void onNoticeLoaded(ArrayList<Notice> events);
    }

    private static NoticeEventHelper sInstance;

    private static long sLastLoadTime = 0;
    private ArrayList<Notice> mOngoingEvents;
    private boolean isShownWhatNews = false;


    /**
     * 900,000 ms; a load is skipped when less than this has passed since the last recorded load.
     */
    private static final long CHECK_NOTICE_INTERVAL = 1000 * 60 * 15; //15 phút

    private NoticeEventHelper(Context context) {
        checkWhatNewsNotice(context);
    }

    public static NoticeEventHelper getInstance(Context context) {
        synchronized (NoticeEventHelper.class) {
            if (sInstance == null) {
                sInstance = new NoticeEventHelper(context);
            }

            return sInstance;
        }
    }

    public static void markLastLoadedTime() {
        final long now = System.currentTimeMillis();
        setLastLoadTime(now);
    }

    private synchronized static long getTimeSinceLastLoad() {
        return sLastLoadTime;
    }

    public synchronized static void setLastLoadTime(long time) {
        sLastLoadTime = time;
    }

    /**
     * Before What's New is shown, the callback gets the current list at once on the calling
     * thread. Within the interval nothing runs and the callback is not called. Example: after
     * resetLastLoadTime the stored time is 0, so now - 0 exceeds 900,000 and a load starts.
     */
    public void loadEventsAsync(final Context context, final OnNoticeEventLoaded callback) {
        final long now = System.currentTimeMillis();
        if (!isShownWhatNews) { // Chưa show ứng dụng mới bao giờ
            callback.onNoticeLoaded(mOngoingEvents);
            return;
        }
        if (now - getTimeSinceLastLoad() > CHECK_NOTICE_INTERVAL) {
            AsyncTask<Void, Void, Void> loadNoticeTask = new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                    checkNoticeEvent(context, now);
                    markLastLoadedTime();
                    return null;
                }

                @Override
                protected void onPostExecute(Void aVoid) {
                    super.onPostExecute(aVoid);
                    if (callback != null) {
                        callback.onNoticeLoaded(mOngoingEvents);
                    }
                }
            };

            loadNoticeTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
        }
    }

    public boolean hasOngoingEvent() {
        return ((mOngoingEvents != null) && (!mOngoingEvents.isEmpty()));
    }

    /**
     * Runs only from the constructor, so the What's New state is fixed at first access until
     * checkReadWhatNews changes it.
     */
    private void checkWhatNewsNotice(Context context) {
        Notice whatNewsNotice = NoticeDb.getInstance(context).queryNoticeEventById(0);
        if ((whatNewsNotice != null) && (!whatNewsNotice.isClicked())) {
            //add "What's New" notice
            mOngoingEvents = new ArrayList<>();
            mOngoingEvents.add(whatNewsNotice);
            isShownWhatNews = false;

        } else {
            // What's New đã hiện, hoặc "What's New" đã áp dụng, nghĩa là đã ShowApp
            isShownWhatNews = true;
        }
    }

    private void checkNoticeEvent(Context context, long timeInMillis) {
        // Replaces the whole list, including a What's New entry added by checkWhatNewsNotice.
        mOngoingEvents = NoticeDb.getInstance(context).queryActiveEvents(timeInMillis);
    }

    public void checkReadWhatNews(boolean check) {
        isShownWhatNews = check;
    }

    public static void resetLastLoadTime() {
        setLastLoadTime(0);
    }

}
