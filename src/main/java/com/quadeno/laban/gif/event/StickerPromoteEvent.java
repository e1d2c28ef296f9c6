/*
 * Keeps sticker promotion events and the stored sticker pack order in step with the server.
 * tryFetchData downloads the event JSON unless the last successful fetch is under five minutes
 * old, saves it in preferences, lets StickerAPI parse it into EventDB and may reload sticker packs
 * in the background, after which the pack order is rebuilt and saved. getCurrent reads active
 * events back from EventDB at most once per three-minute window, replaying the saved JSON when the
 * database returns null. Each instance carries one event's display window, priority and per-event
 * viewed flags kept in preferences.
 */
package com.quadeno.laban.gif.event;

import android.content.Context;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankeycloud.StatedAsyncTask;
import com.quadeno.laban.gif.MainActivity;
import com.quadeno.laban.gif.SortStickersActivity;
import com.quadeno.laban.gif.api.APIException;
import com.quadeno.laban.gif.api.StickerAPI;
import com.quadeno.laban.gif.api.StickerConfig;
import com.quadeno.laban.gif.persistent.Stickers;
import com.quadeno.laban.gif.sticker.Pack;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class StickerPromoteEvent {
    private static final long sTimeToReadData = 3 * 60 * 1000; //3 minutes
    private static final long sTimeToFetchData = 5 * 60 * 1000; //5 minutes
    /**
     * Holds the time of the last successful fetch, so the five-minute gate survives a process
     * restart.
     */
    private static final String KEY_LAST_TIME_CHECK = "LAST_TIME_GET_PROMOTION_EVENT";

    public static final int EVENT_SHOW = 0;
    public static final int EVENT_HIDE = 1;

    public static final int EVENT_UNREAD = 1;
    public static final int EVENT_READ = 0;


    /**
     * Shared cache: tryFetchData fills it with all events and getCurrent with active ones only, so
     * its content depends on which of the two ran last.
     */
    private static ArrayList<StickerPromoteEvent> sOngoingEvents = null;
    /**
     * -1 means no fetch has succeeded in this process yet, so tryFetchData falls back to the
     * preference value.
     */
    private static long sLastTimeFetchData = -1;
    /**
     * Starts at -1, so the first getCurrent call always passes the three-minute check.
     */
    private static long sLastTimeReadData = -1;
    private static final String ONGOING_PROMOTE_EVENT = "ONGOING_PROMOTE_EVENT";

    public static void tryFetchData(final Context context){
        // Example: with no stored time lastTime is -1, so now - lastTime is far above five minutes
        // and a fetch starts.
        long lastTime = sLastTimeFetchData == -1 ? PrefUtils.getLongPreference(context, KEY_LAST_TIME_CHECK, -1) : sLastTimeFetchData;
        long now = System.currentTimeMillis();
        if (now - lastTime > sTimeToFetchData){
            new StatedAsyncTask<Void, Void, JSONObject>(){

                @Override
                protected JSONObject doInBackground(Void... params) {
                    try {
                        return StickerAPI.getEvent(context);
                    } catch (Exception e) {
                        fail(e);
                    }
                    return null;
                }

                // A failure records no fetch time, so the next call to tryFetchData tries again
                // straight away.
                @Override
                public void onFailed(Throwable e) {

                }

                @Override
                public void onSuccess(JSONObject jsonObject) {
                    // A null response still overwrites the saved JSON with an empty string, which
                    // getCurrent later skips.
                    String content = jsonObject != null ? jsonObject.toString() : "";
                    PrefUtils.setStringPreference(context, ONGOING_PROMOTE_EVENT, content);
                    sLastTimeFetchData = System.currentTimeMillis();
                    PrefUtils.setLongPreference(context, KEY_LAST_TIME_CHECK, sLastTimeFetchData);
                    if (jsonObject != null){
                        try {
                            // A true parse result forces a fresh pack download; a false one still
                            // reloads packs without force. Either path runs only once stickers are
                            // set up.
                            if (StickerAPI.parseApiResult(jsonObject, context)) {
                                if (MainActivity.isStickerSetup(context)){
                                    loadStickers(context, true);
                                }
                            } else if (MainActivity.isStickerSetup(context)){
                                loadStickers(context, false);
                            }
                            // Refreshes the shared cache with every event, not only the active
                            // ones.
                            sOngoingEvents = EventDB.getInstance(context).queryAllEvents();
                        } catch (JSONException ignored) {
                        }
                    }
                }
            }.execute();
        }
    }

    /**
     * Downloads packs off the main thread and, when a list comes back, clears the Stickers cache
     * and inserts each pack; on an API, IO or JSON error the cache is left as it was and null is
     * returned. onPostExecute then reads whatever Stickers holds, so ordering runs even after a
     * failed download.
     */
    private static void loadStickers(final Context context, final boolean isForce) {
        new AsyncTask<Void, Void, List<Pack>>() {
            @Override
            protected List<Pack> doInBackground(Void... params) {
                List<Pack> packs = null;
                try {
                    packs = StickerAPI.getStickerPack(context, isForce);
                    if (packs != null) {
                        Stickers.getInstance(context).cleanCache();
                        for (Pack pack : packs) {
                            Stickers.getInstance(context).insert(pack);
                        }
                    }
                } catch (APIException | IOException | JSONException e) {
                    e.printStackTrace();
                    packs = null;
                }
                return packs;
            }

            @Override
            protected void onPostExecute(List<Pack> packs) {
                mStickers = Stickers.getInstance(context).getStickerPacks();
                // With one pack or none nothing is ordered and mSortedStickers keeps its previous
                // value.
                if (mStickers.size() > 1) {
                    sortList = StickerConfig.getStringPref(context, SortStickersActivity.SORT_LIST_STICKERS, "");
                    // With no saved order a default is built from every pack id except recent, in
                    // stored order. Example: packs recent, p1, p2 give "p1;p2".
                    if (TextUtils.isEmpty(sortList)) {
                        for (Pack p: mStickers) {
                            if (!p.id.equals("recent")) {
                                if (sortList.equals("")) {
                                    sortList = p.id;
                                } else {
                                    sortList += ";" + p.id;
                                }
                            }
                        }
                        StickerConfig.setStringPref(context, SortStickersActivity.SORT_LIST_STICKERS, sortList);
                    }
                    sortStickers(context);
                }
            }


        }.execute();
    }

    /**
     * Static state handed from loadStickers to sortStickers; sortList must hold the saved order
     * before sortStickers runs.
     */
    private static List<Pack>  mStickers = null;
    public static List<Pack>  mSortedStickers = null;
    private static String sortList = null;

    /**
     * Example: saved order "a;b" and packs recent, b, a, c. The first loop gives a, b; c is
     * missing from the order so it goes to the front, giving c, a, b; recent is put back at the
     * head. mSortedStickers becomes c, a, b and the saved order "c;a;b".
     */
    private static void sortStickers(Context context) {
        List<Pack> temp = new ArrayList<Pack>();
        List<String> tempList = new ArrayList<String>();
        // Ids in the saved order with no matching pack are skipped here, so they drop out of the
        // order saved at the end.
        List<String> sort = new ArrayList<>(Arrays.asList(sortList.split(";")));
        for (String s: sort){
            for (Pack p: mStickers) {
                if (s.equals(p.id)) {
                    tempList.add(s);
                    temp.add(p);
                    break;
                }
            }
        }
        // Packs absent from the saved order are pushed to the front, recent excluded.
        for (Pack pack: mStickers) {
            if(!temp.contains(pack) && !pack.id.equals("recent") ){
                temp.add(0, pack);
                tempList.add(0, pack.id);
            }
        }

        // The first pack of the stored list goes back to the head and is left out of
        // mSortedStickers by the subList below.
        temp.add(0, mStickers.get(0));
        mStickers = temp;

        mSortedStickers = temp.subList(1, temp.size());

        // The rebuilt order replaces the saved one.
        sortList = "";
        for (String string : tempList) {
            if (sortList.equals("")) {
                sortList = string;
            } else {
                sortList += ";" + string;
            }
        }
        StickerConfig.setStringPref(context, SortStickersActivity.SORT_LIST_STICKERS, sortList);
    }

    public boolean isClicked() {
        return mIsClicked;
    }

    public void setClicked(boolean clicked) {
        mIsClicked = clicked;
    }

    private boolean mIsClicked;
    public int id;
    public boolean shownOnKeyboard;
    public String keyboardIconImageUrl;
    public int packId;
    public long start;
    public long end;
    public int priority;
    private int isShow;
    private int mStatus;

    /**
     * Returns the first active event in the order EventDB gives, or null when there is none or
     * when the last recorded read is under three minutes old. sLastTimeReadData is only updated on
     * the replay path below.
     */
    public static StickerPromoteEvent getCurrent(Context context){
        if (System.currentTimeMillis() - sLastTimeReadData > sTimeToReadData) {
            sOngoingEvents = EventDB.getInstance(context).queryActiveEvents();
            if (sOngoingEvents == null) {
                // When the database has no result, the last saved server response is replayed into
                // it and queried again. The result is cached and its first entry is returned.
                String promoteJson = PrefUtils.getStringPreference(context, ONGOING_PROMOTE_EVENT, "");
                if (!TextUtils.isEmpty(promoteJson)) {
                    try {
                        StickerAPI.parseApiResult(new JSONObject(promoteJson), context);
                        sOngoingEvents = EventDB.getInstance(context).queryActiveEvents();
                        sLastTimeReadData = System.currentTimeMillis();
                        if (sOngoingEvents != null && sOngoingEvents.size() > 0) {
                            return sOngoingEvents.get(0);
                        }
                    } catch (JSONException ignored) {
                        ignored.printStackTrace();
                    }
                }
            } else if (sOngoingEvents.size() > 0) {
                return sOngoingEvents.get(0);
            }
        }
        return null;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public boolean isShownOnKeyboard() {
        return shownOnKeyboard;
    }

    public void setShownOnKeyboard(boolean shownOnKeyboard) {
        this.shownOnKeyboard = shownOnKeyboard;
    }

    public String getKeyboardIconImageUrl() {
        return keyboardIconImageUrl;
    }

    public void setKeyboardIconImageUrl(String keyboardIconImageUrl) {
        this.keyboardIconImageUrl = keyboardIconImageUrl;
    }

    public int getPackId() {
        return packId;
    }

    public void setPackId(int packId) {
        this.packId = packId;
    }

    public long getStart() {
        return start;
    }

    public void setStart(long start) {
        this.start = start;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(long end) {
        this.end = end;
    }

    public int getPriority() {
        return priority;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getIsShow() {
        return isShow;
    }

    public void setIsShow(int mIsShow) {
        isShow = mIsShow;
    }

    /**
     * Both bounds are exclusive, so an event is hidden at exactly start or end; both are compared
     * with currentTimeMillis, so they are epoch milliseconds.
     */
    public boolean shouldShow(){
        long now = System.currentTimeMillis();
        return  now > start && now < end;
    }

    public int getmStatus() {
        return mStatus;
    }

    public void setmStatus(int mStatus) {
        this.mStatus = mStatus;
    }

    /**
     * Viewed flags are keyed by event id, with separate keys for the main keyboard and the sticker
     * tab; nothing in this class clears them.
     */
    public void viewedOnMainKeyboard(Context context){
        PrefUtils.setBooleanPreference(context, "STICKER_VI_ON_MA_" + id, true);
    }

    public boolean isViewedOnMainKeyboard(Context context){
        return PrefUtils.getBooleanPreference(context, "STICKER_VI_ON_MA_" + id, false);
    }

    public void viewedOnStickerTab(Context context){
        PrefUtils.setBooleanPreference(context, "STICKER_VI_ON_ST_TAB_" + id, true);
    }

    public boolean isViewedOnStickerTab(Context context){
        return PrefUtils.getBooleanPreference(context, "STICKER_VI_ON_ST_TAB_" + id, false);
    }
}
