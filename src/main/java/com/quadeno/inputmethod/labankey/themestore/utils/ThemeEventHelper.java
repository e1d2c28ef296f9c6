/*
 * Fetches the list of theme-store events, pulling from the network at most once every six hours
 * and keeping the last good response in a local file as a fallback. The parsed list is cached in a
 * singleton and reused for fifteen minutes before a background reload. Pull time and load time are
 * separate preference timestamps, so a reload within the pull window re-reads the saved file
 * instead of the network. Static helpers store per-event click and view flags in default shared
 * preferences keyed by event id, and one wraps an ImageView's drawable in a badge.
 */
package com.quadeno.inputmethod.labankey.themestore.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.widget.ImageView;

import com.quadeno.inputmethod.drawable.BadgedDrawable;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.themestore.StoreApi;
import com.quadeno.inputmethod.labankey.themestore.model.EventToolbox;
import com.quadeno.inputmethod.labankeycloud.FileUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ThemeEventHelper {
    private static final String EVENT_URL = "http://dl.themes.example/themes/events_store.info";
    public static final String EVENT_URL_TEST = "http://dl.themes.example/themes/events_test.info";
    public static final String THEMES_EVENT_FILE_NAME = "labankey_themes_events_store.info";
    public static final String THEMES_EVENT_FILE_NAME_TEST = "labankey_themes_events_test.info";
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms, i.e. six hours; network pulls inside this window are
     * skipped.
     */
    private static final long MIN_TIME_TO_PULL_DATA = 6 * 3600 * 1000; // in millisecond
    /**
     * 15 * 60 * 1000 = 900,000 ms; within this window loadEventsAsync hands back the in-memory
     * list without starting a task.
     */
    private static final long MIN_TIME_TO_RELOADED = 15 * 60 * 1000; // in millisecond

    /**
     * Null until the first background load finishes; the first element is treated as the current
     * event, and viewedEventOnThemeList may remove entries from it.
     */
    private List<EventToolbox> mOngoingEvents;

    private static ThemeEventHelper sInstance;

    public static ThemeEventHelper getInstance() {
        // Creation happens under the class lock so concurrent first calls share one instance.
        synchronized (ThemeEventHelper.class) {
            if (sInstance == null) {
                sInstance = new ThemeEventHelper();
            }
        }
        return sInstance;
    }

    private static String getUrl() {
        return ThemeEventHelper.EVENT_URL;
    }

    public static String getFileName() {
        return ThemeEventHelper.THEMES_EVENT_FILE_NAME;
    }

    private ThemeEventHelper() {
    }

    /**
     * Returns null when context is null or the last pull was at most six hours ago; the pull time
     * is marked only on a non-empty response, so a failed fetch is retried on the next call
     * instead of waiting six hours.
     */
    private String downloadEventInfo(Context context) {
        if (context == null || getTimeSinceLastPull(context) <= MIN_TIME_TO_PULL_DATA) {
            return null;
        }
        HashMap<String, String> hashMap = StoreApi.ThemeStore.generalHash(context);
        String rs = HttpConnectionUtils.getInstance(context).get(StoreApi.ThemeStore.GET_TOOLBOX_BANNER, hashMap);
        if (!TextUtils.isEmpty(rs)) {
            markPulledTime(context);
        }
        return rs;
    }

    /**
     * A fresh response overwrites the saved file, while a null or empty one falls back to the
     * file's last content; any exception, including one from parsing, yields an empty list, so the
     * result is never null.
     */
    public ArrayList<EventToolbox> getRemoteEventList(Context context) {
        ArrayList<EventToolbox> eventToolBoxList;

        try {
            String content = downloadEventInfo(context);
            if (TextUtils.isEmpty(content)) {
                content = FileUtils.getFileContent(context, ThemeEventHelper.getFileName());
            } else {
                FileUtils.saveFile(context, content, ThemeEventHelper.getFileName());
            }
            eventToolBoxList = StoreApi.ThemeStore.parseEventList(context, content);
        } catch (Exception e) {
            e.printStackTrace();
            eventToolBoxList = new ArrayList<EventToolbox>();
        }

        return eventToolBoxList;
    }

    /**
     * get current ongoing event
     *
     * @return current ongoing event
     */
    public EventToolbox getOngoingEvent() {
        // Returns the head of the cached list, or null when nothing has loaded yet or the list is
        // empty.
        return mOngoingEvents != null && !mOngoingEvents.isEmpty()
                ? mOngoingEvents.get(0) : null;
    }

    /**
     * @return true if has any event on going
     */
    public boolean hasOngoingEvent() {
        return mOngoingEvents != null && !mOngoingEvents.isEmpty();
    }
    
    /**
     * load event data async
     */
    public void loadEventsAsync(final Context context, final OnEventLoaded callback) {
        // An empty list also counts as loaded here, so a failed load is not retried until fifteen
        // minutes pass; on this path the callback runs synchronously on the caller's thread.
        if (mOngoingEvents != null && getTimeSinceLastLoad(context) < MIN_TIME_TO_RELOADED) {
            // return last loaded
            if (callback != null) {
                callback.onLoaded(mOngoingEvents);
            }
            return;
        }

        // Running on the thread-pool executor lets this task overlap other AsyncTasks instead of
        // waiting in the serial queue.
        new AsyncTask<Void, Void, List<EventToolbox>>() {
            @Override
            protected List<EventToolbox> doInBackground(Void... params) {
                // The shared field is assigned on the worker thread, before the callback receives
                // the same list on the main thread.
                mOngoingEvents = getRemoteEventList(context);
                return mOngoingEvents;
            }

            @Override
            protected void onPostExecute(List<EventToolbox> events) {
                // Load time is marked after every completion, even when the list came back empty.
                markLoadedTime(context);

                if (callback != null) {
                    callback.onLoaded(events);
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }
    
    /**
     * Flag keys combine a fixed prefix with the event id, so each event and each button has its
     * own flag, defaulting to false.
     */
    public static boolean isEventClickedOnToolbarButton(Context context, EventToolbox event) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("EVENT_CLICKED_ON_TOOLBAR_" + event.getId(), false);
    }

    public static boolean isEventClickedOnThemeButton(Context context, EventToolbox event) {
        return PreferenceManager.getDefaultSharedPreferences(context)
                .getBoolean("EVENT_CLICKED_ON_THEME_BTN_" + event.getId(), false);
    }

    public static void clickedEventOnToolbarButton(Context context, EventToolbox event) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("EVENT_CLICKED_ON_TOOLBAR_" + event.getId(), true).apply();
    }

    public static void clickedEventOnThemeButton(Context context, EventToolbox event) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("EVENT_CLICKED_ON_THEME_BTN_" + event.getId(), true).apply();
    }

    /**
     * Records the view flag; events with hideAfterOpened are also dropped from the shared list, so
     * getOngoingEvent moves on to the next event, and removal depends on how EventToolbox defines
     * equality.
     */
    public static void viewedEventOnThemeList(Context context, EventToolbox event) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putBoolean("EVENT_CLICKED_ON_THEME_LIST_" + event.getId(), true).apply();

        if (event.hideAfterOpened) {
            ThemeEventHelper instance = getInstance();
            List<EventToolbox> ongoingEvents = instance.mOngoingEvents;
            if (ongoingEvents != null) {
                ongoingEvents.remove(event);
            }
        }
    }

    /**
     * A missing key reads as 0, so the elapsed time equals the current epoch time and the first
     * pull always passes the six-hour check.
     */
    private static long getTimeSinceLastPull(Context context) {
        long timeLastPull = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("EVENT_LAST_PULL_TIME", 0);
        return System.currentTimeMillis() - timeLastPull;
    }

    private static void markPulledTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong("EVENT_LAST_PULL_TIME", System.currentTimeMillis()).apply();
    }

    /**
     * As with the pull time, a missing key reads as 0, so the first load never takes the cached
     * path.
     */
    private static long getTimeSinceLastLoad(Context context) {
        long timeLastPull = PreferenceManager.getDefaultSharedPreferences(context)
                .getLong("EVENT_LAST_LOAD_TIME", 0);
        return System.currentTimeMillis() - timeLastPull;
    }

    private static void markLoadedTime(Context context) {
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit().putLong("EVENT_LAST_LOAD_TIME", System.currentTimeMillis()).apply();
    }

    public static interface OnEventLoaded {
        void onLoaded(List<EventToolbox> events);
    }
    
    /**
     * Only a drawable that is not already a BadgedDrawable gets wrapped, so repeated calls don't
     * nest badges; the icon side is 9 dp, e.g. 18 px at density 2.0.
     */
    public static void badgeImageView(Context context, ImageView btn, int padding) {
        final Drawable drawable = (Drawable) btn.getDrawable();
        if (!(drawable instanceof BadgedDrawable)) {
            BadgedDrawable badgeDrawable = new BadgedDrawable(context, drawable);
            badgeDrawable.setBadgePadding(padding);

            Drawable icon = context.getResources().getDrawable(R.drawable.ic_new_theme_event_notif);
            int length = (int) (9f * context.getResources().getDisplayMetrics().density);
            icon.setBounds(0, 0, length, length);
            badgeDrawable.setBadgeIcon(icon);
            badgeDrawable.wrapContentSize();
            btn.setImageDrawable(badgeDrawable);
            btn.setSelected(true);
        }
    }
}
