/*
 * Chooses which advertisement the keyboard shows, keeping one keyword-matched ad and one
 * unconditional ad cached in a process-wide singleton. Keyword ads are searched each time
 * AdsWordBuffer reports a new word, by matching trailing phrases of the recent words against
 * AdsData. Unconditional and start-input ads are drawn by a priority-weighted random pick among
 * ads that pass the ban, expiry, network, user-type and app-forward checks. A valid force-display
 * ad from AdsData overrides the caches in the getters and in the package-name lookups. Callers
 * supply the display count, last display time and last displayed id, which gate further searches
 * and keep the last-shown ad out of random picks.
 */
package com.quadeno.labankey.ads.controller;

import android.content.Context;

import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdsData;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.report.adlog.AdUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Random;

public class AdsController {
    /**
     * Volatile so the double-checked locking in getInstance publishes a fully constructed
     * instance.
     */
    private static volatile AdsController sInstance = null;

    /**
     * Set only through setDisplayAdsCount; once it reaches the configured daily maximum, both
     * searching and displaying are refused.
     */
    private int mDisplayAdsCount;
    /**
     * Compared against the configured display interval in isAllowedToDisplay; the two-argument
     * setter also persists it.
     */
    private long mLastDisplayAdsTime;

    private AdsWordBuffer.AdsWordBufferListener mAdsWordBufferListener = new AdsWordBuffer.AdsWordBufferListener() {
        @Override
        public void onWordAdded(String newWord) {
            // Each new word triggers a keyword search; when nothing valid matches, the previously
            // found ad stays cached rather than being cleared.
            if (isAllowedToFindAds()) {
                Advertisement ads = findMatchedKeywordAdvertisement();
                if (ads == null || ads.isBanned(System.currentTimeMillis()) || ads.isExpired()) {
                    return;
                } else {
                    mConditionalAds = ads;
                }
            }
        }
    };

    /**
     * Keyword-matched ad, written only by the word listener and cleared by the reset methods.
     */
    private Advertisement mConditionalAds = null;
    /**
     * Unconditional ad, refreshed by findNextUnconditionalAd.
     */
    private Advertisement mUnconditionalAd = null;
    /**
     * Id kept out of the weighted random picks; -1 until setLastDisplayAdsId is called.
     */
    private long mLastDisplayAdsId = -1;

    private AdsController() {

    }

    public static AdsController getInstance() {
        if (sInstance == null) {
            synchronized (AdsController.class) {
                if (sInstance == null) {
                    sInstance = new AdsController();
                }
            }
        }
        return sInstance;
    }

    /**
     * Returns the force-display ad when it passes every validity check. Otherwise it returns the
     * cached keyword ad, but only if AdUtils accepts it as an app-forward ad; otherwise it returns
     * null.
     */
    public Advertisement getConditionalAdvertisementWithForceDisplay(Context context) {
        Advertisement advertisement = AdsData.getInstance().getForceDisplayPriorityAd();
        if (!isThisForceDisplayAdStillValid(context, advertisement)) {
            advertisement = AdUtils.isAnAppForwardAdValidToDisplay(context, mConditionalAds) ? mConditionalAds : null;
        }
        return advertisement;
    }

    /**
     * Same precedence as the conditional getter, but the cached unconditional ad is returned
     * without further checks and may be null.
     */
    public Advertisement getUnconditionalAdvertisementWithForceDisplay(Context context) {
        Advertisement advertisement = AdsData.getInstance().getForceDisplayPriorityAd();
        if (!isThisForceDisplayAdStillValid(context, advertisement)) {
            advertisement = mUnconditionalAd;
        }
        return advertisement;
    }

    public Advertisement getConditionalAds() {
        return mConditionalAds;
    }

    public Advertisement getUnconditionalAd() {
        return mUnconditionalAd;
    }

    /**
     * Gate shared by every search: ads are enabled, AdsData holds ads, and the display count is
     * below the daily maximum.
     */
    private boolean isAllowedToFindAds() {
        return AdConfig.getInstance().isEnabled()
                && AdsData.getInstance().hasAds()
                && mDisplayAdsCount < AdConfig.getInstance().getMaxDisplayAdsPerDay();
    }

    /**
     * Also requires the display interval to have elapsed; with a 60000 ms interval and a last
     * display at 1000, a call at 61000 is allowed because the difference equals the interval.
     */
    public boolean isAllowedToDisplay() {
        return mDisplayAdsCount < AdConfig.getInstance().getMaxDisplayAdsPerDay() && (System.currentTimeMillis() - mLastDisplayAdsTime >= AdConfig.getInstance().getAdsDisplayIntervalTimeMillis());
    }

    private Advertisement findMatchedKeywordAdvertisement() {
        if (!isAllowedToFindAds()) {
            return null;
        }

        if (AdsData.getInstance().hasKeywordAds()) {
            LinkedList<String> words = AdsWordBuffer.getInstance().getTypedWord();
            StringBuilder prefix = new StringBuilder();
            Advertisement ad;
            long now = System.currentTimeMillis();
            // Builds phrases from the newest word backwards and returns the first that AdsData
            // maps to a usable ad, so the shortest matching tail wins; with words [buy, new,
            // phone] it tries "phone", then "new phone", then "buy new phone".
            for (int i = words.size() - 1; i >= 0; i--) {
                prefix.insert(0, words.get(i));
                ad = AdsData.getInstance().getAdsByKeyWord(prefix.toString());
                // An ad with no target packages matches in any app; otherwise the package recorded
                // by AdsWordBuffer must be in its list.
                if (ad != null && ad.isStillValid(now)
                        && !ad.isBanned(now)
                        && !ad.isExpired()
                        && (ad.getTargetAppPackages().isEmpty()
                            || ad.getTargetAppPackages().contains(AdsWordBuffer.getInstance().getCurrentAppPackageName()))) {
                    // Records the matched phrase for ad logging before returning.
                    AdLogUtils.setCurrentActiveKeyword(prefix.toString());
                    return ad;
                }
                // The separator is inserted after the lookup, so the next word prepended is joined
                // to the phrase by exactly one space.
                prefix.insert(0, ' ');
            }
        }

        return null;
    }

    /**
     * Find ads by priority when start input
     * */
    public Advertisement findAdvertisementWhenStartInput(Context context, String currentPackageName) {
        if (!isAllowedToFindAds()) {
            return null;
        }

        // Prefers a valid force-display ad or the highest-priority start-input ad for this
        // package, and falls back to a random non-targeted start-input ad only when that yields
        // null.
        Advertisement ad = findStartInputAdForPackageName(context, currentPackageName);
        if (ad == null) {
            ad = findRandomStartInputAdvertisement(context);
        }

        return ad;
    }

    private Advertisement findStartInputAdForPackageName(Context context, String currentPackageName) {
        Advertisement advertisement = AdsData.getInstance().getForceDisplayPriorityAd();
        if (!isThisForceDisplayAdStillValid(context, advertisement)) {
            advertisement = AdsData.getInstance().getHighestPriorityStartInputAdByPackageName(context, currentPackageName);
        }

        return advertisement;
    }

    /**
     * Same precedence as findStartInputAdForPackageName, but looks up the highest-priority ad of
     * any kind for the package.
     */
    private Advertisement findAdsForPackageName(Context context, String currentPackageName) {
        Advertisement advertisement = AdsData.getInstance().getForceDisplayPriorityAd();
        if (!isThisForceDisplayAdStillValid(context, advertisement)) {
            advertisement = AdsData.getInstance().getHighestPriorityAdvertisementByPackageName(context, currentPackageName);
        }
        return advertisement;
    }

    /**
     * A force-display ad counts only if it is present, still valid now, not banned or expired,
     * accepted as an app-forward ad, targeted at the current user type and displayable on the
     * current network; null fails the first test.
     */
    private boolean isThisForceDisplayAdStillValid(Context context, Advertisement advertisement) {
        long now = System.currentTimeMillis();
        return advertisement != null && advertisement.isStillValid(now)
                && !advertisement.isBanned(now)
                && !advertisement.isExpired()
                && AdUtils.isAnAppForwardAdValidToDisplay(context, advertisement)
                && advertisement.isTargetToCurrentUserType(context)
                && advertisement.canBeDisplayWithCurrentNetwork(context);
    }

    /**
     * Synchronized on the controller, so two calls never run this search at the same time.
     */
    private synchronized Advertisement findUnconditionalAdvertisement(Context context) {
        if (!isAllowedToFindAds()) {
            return null;
        }

        // Candidates are the ads targeted at the current app, followed by ads that target no
        // package and have no keyword; a null or empty list from AdsData contributes nothing.
        List<Advertisement> lstConditionAds = new ArrayList<>();

        List<Advertisement> lstNoneTargetKeywordAds = AdsData.getInstance().getNoneTargetPackageAndNoneKeyWordAds();
        List<Advertisement> lstTargetPackageAds = AdsData.getInstance().getAdsByTargetPackageName(AdsWordBuffer.getInstance().getCurrentAppPackageName());

        if (lstTargetPackageAds != null && !lstTargetPackageAds.isEmpty()) {
            lstConditionAds.addAll(lstTargetPackageAds);
        }

        if (lstNoneTargetKeywordAds != null && !lstNoneTargetKeywordAds.isEmpty()) {
            lstConditionAds.addAll(lstNoneTargetKeywordAds);
        }

        if (lstConditionAds.isEmpty()) {
            return null;
        }

        Advertisement advertisement;
        List<Advertisement> lstNoneKeywordAds = new ArrayList<>();
        int totalPriority = 0;
        Iterator<Advertisement> iterator = lstConditionAds.iterator();
        long now = System.currentTimeMillis();
        // Drops candidates that fail the app-forward, user-type, ban, expiry or network checks;
        // isStillValid is tested afterwards.
        while (iterator.hasNext()) {
            Advertisement ad = iterator.next();
            if (!AdUtils.isAnAppForwardAdValidToDisplay(context, ad)
                    || !ad.isTargetToCurrentUserType(context)
                    || ad.isBanned(now)
                    || ad.isExpired()
                    || !ad.canBeDisplayWithCurrentNetwork(context)) {
                iterator.remove();
            }
        }

        // A single survivor is returned if still valid, even when it is a force-display ad or the
        // last displayed ad, both of which the multi-candidate path excludes.
        if (lstConditionAds.size() == 1) {
            advertisement = lstConditionAds.get(0);
            if (!advertisement.isStillValid(now)
                    || advertisement.isBanned(now)
                    || advertisement.isExpired()
                    || !advertisement.canBeDisplayWithCurrentNetwork(context)) {
                advertisement = null;
            }
        } else {
            // With zero or several survivors, only ads that are still valid, not force-display and
            // not the last displayed id enter the pick, and their priorities are summed.
            iterator = lstConditionAds.iterator();
            while (iterator.hasNext()) {
                Advertisement ad = iterator.next();
                if (ad.isStillValid(now)
                        && !ad.isForceDisplayAd()
                        && !ad.isBanned(now)
                        && !ad.isExpired()
                        && ad.canBeDisplayWithCurrentNetwork(context)
                        && ad.getId() != mLastDisplayAdsId) {
                    totalPriority += ad.getPriority();
                    lstNoneKeywordAds.add(ad);
                }
            }

            if (lstNoneKeywordAds.isEmpty()) {
                return null;
            }

            // Weighted random pick by priority
            Random rand = new Random();
            // rd falls in 1..totalPriority and each ad subtracts its priority, so an ad's chance
            // is proportional to its priority; with priorities 3 and 1, rd 1 to 3 selects the
            // first ad and rd 4 reaches 0 only at the second.
            int rd = rand.nextInt(totalPriority) + 1;
            for (Advertisement ad : lstNoneKeywordAds) {
                rd -= ad.getPriority();
                if (rd <= 0) {
                    return ad;
                }
            }
            return null;
        }

        return advertisement;
    }

    /**
     * Keeps the cached ad while it can still be shown on the current network; otherwise it
     * searches again with the application context, and the result stored may be null.
     */
    public void findNextUnconditionalAd(Context context) {
        if (mUnconditionalAd == null
                || !mUnconditionalAd.canBeDisplayWithCurrentNetwork(context)) {
            mUnconditionalAd = findUnconditionalAdvertisement(context.getApplicationContext());
        }
    }

    /**
     * Same filtering and weighted pick as findUnconditionalAdvertisement, applied to AdsData's
     * start-input ads that target no package; the list is copied so that removals leave AdsData's
     * list untouched.
     */
    public Advertisement findRandomStartInputAdvertisement(Context context) {
        if (!isAllowedToFindAds()) {
            return null;
        }

        List<Advertisement> conditionAds = new ArrayList<>(AdsData.getInstance().getNoneTargetPackageStartInputAds());

        if (conditionAds.isEmpty()) {
            return null;
        }

        Advertisement advertisement;
        List<Advertisement> lstNoneKeywordAds = new ArrayList<>();
        int totalPriority = 0;
        Iterator<Advertisement> iterator = conditionAds.iterator();
        long now = System.currentTimeMillis();
        while (iterator.hasNext()) {
            Advertisement ad = iterator.next();
            if (!AdUtils.isAnAppForwardAdValidToDisplay(context, ad)
                    || !ad.isTargetToCurrentUserType(context)
                    || ad.isBanned(now)
                    || ad.isExpired()
                    || !ad.canBeDisplayWithCurrentNetwork(context)) {
                iterator.remove();
            }
        }

        if (conditionAds.size() == 1) {
            advertisement = conditionAds.get(0);
            if (!advertisement.isStillValid(now)
                    || advertisement.isBanned(now)
                    || advertisement.isExpired()
                    || !advertisement.canBeDisplayWithCurrentNetwork(context)) {
                advertisement = null;
            }
        } else {
            iterator = conditionAds.iterator();
            while (iterator.hasNext()) {
                Advertisement ad = iterator.next();
                if (ad.isStillValid(now)
                        && !ad.isForceDisplayAd()
                        && !ad.isBanned(now)
                        && !ad.isExpired()
                        && ad.canBeDisplayWithCurrentNetwork(context)
                        && ad.getId() != mLastDisplayAdsId) {
                    totalPriority += ad.getPriority();
                    lstNoneKeywordAds.add(ad);
                }
            }

            if (lstNoneKeywordAds.isEmpty()) {
                return null;
            }

            // Weighted random pick by priority
            Random rand = new Random();
            int rd = rand.nextInt(totalPriority) + 1;
            for (Advertisement ad : lstNoneKeywordAds) {
                rd -= ad.getPriority();
                if (rd <= 0) {
                    return ad;
                }
            }
            return null;
        }

        return advertisement;
    }

    /**
     * The unconditional ad is checked first, so if both caches hold the same id only that ad gets
     * the close time.
     */
    public void onAdClose(long adId) {
        if (mUnconditionalAd != null && mUnconditionalAd.getId() == adId) {
            mUnconditionalAd.setLastCloseTime(System.currentTimeMillis());
        } else if (mConditionalAds != null && mConditionalAds.getId() == adId) {
            mConditionalAds.setLastCloseTime(System.currentTimeMillis());
        }
    }

    public void setLastDisplayAdsTime(long lastDisplayAdsTime) {
        this.mLastDisplayAdsTime = lastDisplayAdsTime;
    }

    /**
     * Also persists the time through AdUtils, while the one-argument overload only updates memory.
     */
    public void setLastDisplayAdsTime(Context context, long lastDisplayAdsTime) {
        this.mLastDisplayAdsTime = lastDisplayAdsTime;

        AdUtils.saveAdLastDisplayTime(context, lastDisplayAdsTime);
    }

    /**
     * The single listener whose onWordAdded runs the keyword search; it is the only writer of the
     * keyword cache, so it must be set on AdsWordBuffer for keyword ads to be found.
     */
    public AdsWordBuffer.AdsWordBufferListener getAdsWordBufferListener() {
        return mAdsWordBufferListener;
    }

    /**
     * Clear conditional ads cache
     * */
    public void clearFoundKeywordAds() {
        mConditionalAds = null;
    }

    /**
     * Clear conditional ads cache
     * */
    public void resetFoundedKeywordAdsCache() {
        mConditionalAds = null;
    }

    /**
     * Clear unconditional ads cache
     * */
    public void resetFoundedUnconditionalAdsCache() {
        mUnconditionalAd = null;
    }

    /**
     * Clear all ads cache
     * */
    public void resetAdsCache() {
        mConditionalAds = null;
        mUnconditionalAd = null;
    }

    /**
     * Compared against the daily maximum in isAllowedToFindAds and isAllowedToDisplay; the
     * controller never increments it itself.
     */
    public void setDisplayAdsCount(int displayAdsCount) {
        mDisplayAdsCount = displayAdsCount;
    }

    /**
     * Kept out of subsequent multi-candidate weighted picks.
     */
    public void setLastDisplayAdsId(long id) {
        mLastDisplayAdsId = id;
    }

    public long getLastDisplayAdsId() {
        return mLastDisplayAdsId;
    }
}
