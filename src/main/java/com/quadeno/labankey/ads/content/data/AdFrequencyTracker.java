/*
 * Caches, per process, two sets of ad ids derived from the frequency rows that AdsDb returns for
 * each ad. One set holds ads whose first row is for the current day and has reached the per-day
 * impression limit from AdConfig. The other holds ads whose run of over-limit days has reached the
 * configured no-click day count. updateExpiredAd rebuilds both sets for all active ads and fixes
 * the tracked day; checkExpiredStateOfAd then refreshes a single ad against that stored day.
 * isExpiredToday and isExpired answer from the cached sets without touching the database.
 */
package com.quadeno.labankey.ads.content.data;

import android.content.Context;

import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.report.adlog.AdFrequency;
import com.quadeno.labankey.report.adlog.AdLogUtils;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class AdFrequencyTracker {
    private static volatile AdFrequencyTracker sInstance;
    /**
     * Start of the tracked day in milliseconds, set only by updateExpiredAd. Until that runs it is
     * 0, so a row counts as today's only if its own time is also 0.
     */
    private long mCurrentTrackTime;
    private Set<Long> mExpiredAd = new HashSet<>();
    private Set<Long> mExpiredTodayAd = new HashSet<>();

    private AdFrequencyTracker() {
    }

    public static AdFrequencyTracker getInstance() {
        if (sInstance == null) {
            synchronized (AdFrequencyTracker.class) {
                if (sInstance == null) {
                    sInstance = new AdFrequencyTracker();
                }
            }
        }
        return sInstance;
    }

    /**
     * Reset expired ad and check expired ads again
     */
    public synchronized void updateExpiredAd(Context context) {
        final Context appContext = context.getApplicationContext();
        // Row times are compared to this value by exact equality, so only rows stamped with this
        // same day start are treated as today's.
        mCurrentTrackTime = AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis());
        mExpiredAd.clear();
        mExpiredTodayAd.clear();

        final List<Advertisement> advertisements = AdsDb.getInstance(appContext).queryAllActiveAds();
        for (Advertisement ad : advertisements) {
            final List<AdFrequency> adFrequencies = AdsDb.getInstance(context).queryFrequencyTrackerOfAd(ad.getId());
            if (adFrequencies != null && !adFrequencies.isEmpty()) {
                // Only the first row returned by the query is checked against the current day.
                final AdFrequency fqTracker = adFrequencies.get(0);

                if (fqTracker.getTime() == mCurrentTrackTime && fqTracker.getImpression() >= AdConfig.getInstance().getExpiredImpressionPerDay()) {
                    mExpiredTodayAd.add(fqTracker.getAdId());
                }

                // Each row at or above the impression limit adds one, and a row with a click but
                // below the limit resets the count to 0. Once the count reaches the threshold the
                // ad is added and stays in the set even if a later row resets it. With a limit of
                // 10, a threshold of 3 and impressions 12, 15, 11 and no clicks, the count goes 1,
                // 2, 3 and the ad is added on the third row.
                int expiredDayCounter = 0;
                for (int i=0; i<adFrequencies.size(); i++) {
                    final AdFrequency adF = adFrequencies.get(i);
                    if (adF.getImpression() >= AdConfig.getInstance().getExpiredImpressionPerDay()) {
                        expiredDayCounter++;
                    }

                    if (adF.getClick() > 0 && adF.getImpression() < AdConfig.getInstance().getExpiredImpressionPerDay()) {
                        expiredDayCounter = 0;
                    }

                    if (expiredDayCounter >= AdConfig.getInstance().getExpiredAfterNoneClickDay()) {
                        mExpiredAd.add(ad.getId());
                    }
                }
            }
        }
    }

    public synchronized void checkExpiredStateOfAd(Context context, long adId) {
        final List<AdFrequency> adFrequencies = AdsDb.getInstance(context).queryFrequencyTrackerOfAd(adId);
        if (adFrequencies != null && !adFrequencies.isEmpty()) {
            final AdFrequency fqTracker = adFrequencies.get(0);

            if (fqTracker.getTime() == mCurrentTrackTime && fqTracker.getImpression() >= AdConfig.getInstance().getExpiredImpressionPerDay()) {
                mExpiredTodayAd.add(fqTracker.getAdId());
            } else {
                if (mExpiredTodayAd.contains(adId)) {
                    mExpiredTodayAd.remove(adId);
                }
            }

            int expiredDayCounter = 0;
            for (int i=0; i<adFrequencies.size(); i++) {
                final AdFrequency adF = adFrequencies.get(i);
                if (adF.getImpression() >= AdConfig.getInstance().getExpiredImpressionPerDay()) {
                    expiredDayCounter++;
                }

                if (adF.getClick() > 0 && adF.getImpression() < AdConfig.getInstance().getExpiredImpressionPerDay()) {
                    expiredDayCounter = 0;
                }

                if (expiredDayCounter >= AdConfig.getInstance().getExpiredAfterNoneClickDay()) {
                    mExpiredAd.add(adId);
                }
            }

            // The final count decides removal here. An ad that reached the threshold earlier in
            // the list but ends below it is removed again, whereas updateExpiredAd keeps it.
            if (expiredDayCounter < AdConfig.getInstance().getExpiredAfterNoneClickDay()) {
                if (mExpiredAd.contains(adId)) {
                    mExpiredAd.remove(adId);
                }
            }
        }
    }

    public boolean isExpiredToday(long adId) {
        return mExpiredTodayAd != null && mExpiredTodayAd.contains(adId);
    }

    public boolean isExpired(long adId) {
        return mExpiredAd != null && mExpiredAd.contains(adId);
    }

    public long getTrackerDayTime() {
        return mCurrentTrackTime;
    }

    @Override
    public String toString() {
        return "AdFrequencyTracker{" +
                "mCurrentTrackTime=" + mCurrentTrackTime +
                ", mExpiredTodayAd=" + mExpiredTodayAd +
                ", mExpiredAd=" + mExpiredAd +
                '}';
    }
}
