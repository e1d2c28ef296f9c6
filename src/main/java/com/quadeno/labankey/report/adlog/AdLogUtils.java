package com.quadeno.labankey.report.adlog;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdsDb;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;

import java.util.Calendar;

/**
 * Writes the ad report logs kept in AdsDb: the daily display, click and close counts, the
 * keyword and package each impression or click came from, the daily frequency used for expiry,
 * and the view-ability and click network counts. Every day-based row is keyed on the day start
 * from getStartDateTimeOfDayInMillis.
 */
public class AdLogUtils {

    /**
     * The keyword that matched the ad now shown; cleared with clearCachedInfo.
     */
    private static String sCurrentActiveKeyword;

    /**
     * The package of the app being typed in, set at each start of input.
     */
    private static String sCurrentAppPackageName;

    /**
     * Local midnight of the day holding timeInMillis, e.g. 14:35 on a day gives 00:00:00.000 of
     * that day.
     */
    public static long getStartDateTimeOfDayInMillis(long timeInMillis) {
        final Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTimeInMillis();
    }

    /**
     * Adds an empty log row for each active ad on the day of date. Ads that already have a row
     * for that day keep it.
     */
    public static void createAdLogForDate(Context context, long date) {
        final AdsDb adsDb = AdsDb.getInstance(context);
        adsDb.bulkInsertAdLog(adsDb.queryAllActiveAds(), getStartDateTimeOfDayInMillis(date));
    }

    public static void createAdLogForDateAsync(final Context context, final long date) {
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                createAdLogForDate(context, date);
            }
        });
        thread.setPriority(Thread.MIN_PRIORITY);
        thread.start();
    }

    public static void increaseAdDisplayCounter(Context context, long adId, long time) {
        AdsDb.getInstance(context).increaseDisplayCountOfAd(adId, getStartDateTimeOfDayInMillis(time), 1);
    }

    public static void increaseAdClickCounter(Context context, long adId, long time) {
        AdsDb.getInstance(context).increaseClickCountOfAd(adId, getStartDateTimeOfDayInMillis(time), 1);
    }

    public static void increaseAdCloseCounter(Context context, long adId, long time) {
        AdsDb.getInstance(context).increaseCloseCountOfAd(adId, getStartDateTimeOfDayInMillis(time), 1);
    }

    public static void setCurrentActiveKeyword(String keyword) {
        sCurrentActiveKeyword = keyword;
    }

    public static void setCurrentAppPackageName(String packageName) {
        sCurrentAppPackageName = packageName;
    }

    /**
     * Forgets the matched keyword once its ad is gone. The app package stays until the next
     * start of input sets it again.
     */
    public static void clearCachedInfo() {
        sCurrentActiveKeyword = null;
    }

    /**
     * Counts one impression of the ad for the keyword that matched it (keyword ads only) and for
     * the app it shows in.
     */
    public static void logReasonTriggerAd(Context context, Advertisement ad) {
        final long now = System.currentTimeMillis();
        final AdsDb adsDb = AdsDb.getInstance(context);
        if (ad.getType() == Advertisement.AdsType.KEYWORD && !TextUtils.isEmpty(sCurrentActiveKeyword)) {
            adsDb.insertOrUpdateImpressionKeywordAdLog(new AdKeyPackageLog(ad.getId(), sCurrentActiveKeyword, now), 1);
        }
        if (!TextUtils.isEmpty(sCurrentAppPackageName)) {
            adsDb.insertOrUpdateImpressionPackageAdLog(new AdKeyPackageLog(ad.getId(), sCurrentAppPackageName, now), 1);
        }
    }

    /**
     * Counts one click on the rows that logReasonTriggerAd made for the same keyword and app
     * today; a click with no such row changes nothing.
     */
    public static void logReasonTriggerAdClick(Context context, Advertisement ad) {
        final long now = System.currentTimeMillis();
        final AdsDb adsDb = AdsDb.getInstance(context);
        if (ad.getType() == Advertisement.AdsType.KEYWORD && !TextUtils.isEmpty(sCurrentActiveKeyword)) {
            adsDb.increaseClickCounterOfAdKeyword(new AdKeyPackageLog(ad.getId(), sCurrentActiveKeyword, now), 1);
        }
        if (!TextUtils.isEmpty(sCurrentAppPackageName)) {
            adsDb.increaseClickCounterOfAdLogPackage(new AdKeyPackageLog(ad.getId(), sCurrentAppPackageName, now), 1);
        }
    }

    public static void trackAdFrequency(Context context, long adId, int impressionValue, int clickValue) {
        AdsDb.getInstance(context).insertOrUpdateAdFrequencyLog(adId, impressionValue, clickValue);
    }

    /**
     * Counts the ad as viewed when it stayed on screen for at least the configured minimum
     * display time since showTime.
     */
    public static void trackAdViewAbility(Context context, long adId, long showTime) {
        if (System.currentTimeMillis() - showTime >= AdConfig.getInstance().getMinDisplayAdTime()) {
            AdsDb.getInstance(context).insertOrUpdateAdViewAbilityLog(adId, 1);
        }
    }

    /**
     * Counts the click under the network it happened on: Wi-Fi, mobile data or none.
     */
    public static void trackAdNetworkClick(Context context, long adId) {
        final int wifi = NetworkUtils.isWifiConnected(context) ? 1 : 0;
        final int mobileData = NetworkUtils.is3gConnected(context) ? 1 : 0;
        final int noNetwork = (wifi == 0 && mobileData == 0) ? 1 : 0;
        AdsDb.getInstance(context).insertOrUpdateAdClickNetworkLog(adId, wifi, mobileData, noNetwork);
    }

    /**
     * Drops the keyword and package logs of the days before today, once they were reported.
     */
    public static void clearKeywordAndPackageAdLog(Context context) {
        final long now = System.currentTimeMillis();
        AdsDb.getInstance(context).deleteAdKeyWordLogsBeforeTime(now);
        AdsDb.getInstance(context).deleteAdPackageLogsBeforeTime(now);
    }

    /**
     * Drops the view-ability and network logs of the days before today, once they were reported.
     */
    public static void clearViewAbilityAdLog(Context context) {
        AdsDb.getInstance(context).deleteAllAdViewAbilityLogBeforeTime(System.currentTimeMillis());
    }
}
