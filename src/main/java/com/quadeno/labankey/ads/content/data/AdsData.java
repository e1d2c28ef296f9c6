/*
 * Builds in-memory indexes of advertisements that are read through the getters and lookup methods
 * below. initAds clears the indexes and loads keyword, non-keyword, force-priority and start-input
 * ads through AdsDb. It drops keyword, non-keyword and force ads that fail the version or
 * user-type checks, and copies display and click counts from the day's logs and the limited-click
 * logs onto the loaded ad objects. It then indexes the ads by keyword and by target package. Until
 * initAds has run, the maps and lists are empty and the lookups return null.
 */
package com.quadeno.labankey.ads.content.data;

import android.content.Context;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;
import com.quadeno.labankey.report.adlog.AdLog;
import com.quadeno.labankey.report.adlog.AdUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class AdsData {
    private static volatile AdsData sInstance;

    /**
     * Set at the end of initAds and never reset by clearData, so it stays true after the first
     * full run.
     */
    private boolean mInited;


    // ------------------- Config data for keyword Advertisement ----------------------
    // Map keyword -> Ads
    // each keyword maps to only one Advertisement
    private HashMap<String, Advertisement> mKeywordAdsMap = new HashMap<>();

    // None keyword advertisement
    private List<Advertisement> mNoneKeywordAds = new ArrayList<>();


    // --------------------Config data for targeting App Advertisement --------------------
    // Map Target app package -> Ads  (an Ad can be display on multi app package)
    private HashMap<String, ArrayList<Advertisement>> mTargetPackageAdsMap = new HashMap<>();

    // None keyword advertisement && None target package
    private List<Advertisement> mNoneTargetPackageAndNoneKeyWordAds = new ArrayList<>();

    // --------------------- Start Input Ads ----------------------------------------

    // Map target package -> start input ADs
    private HashMap<String, ArrayList<Advertisement>> mTargetPackageStartInputAdsMap = new HashMap<>();
    // None target package start input ads
    private List<Advertisement> mNoneTargetPackageStartInputAds = new ArrayList<>();

    // --------------------------- Force Advertisement -----------------------------------------------
    // Force display Advertisement
    private Advertisement mForceDisplayPriorityAd;

    private AdsData () {
    }

    public static AdsData getInstance() {
        if (sInstance == null) {
            synchronized (AdsData.class){
                if (sInstance == null) {
                    sInstance = new AdsData();
                }
            }
        }
        return sInstance;
    }

    public boolean hasAds() {
        return hasKeywordAds() || hasNoneKeywordAds() || hasStartInputAd();
    }

    public boolean hasKeywordAds() {
        return mKeywordAdsMap != null && !mKeywordAdsMap.isEmpty();
    }

    public boolean hasNoneKeywordAds() {
        return mNoneKeywordAds != null && !mNoneKeywordAds.isEmpty();
    }

    public boolean hasStartInputAd() {
        return (mNoneTargetPackageStartInputAds != null && !mNoneTargetPackageStartInputAds.isEmpty())
                || !mTargetPackageStartInputAdsMap.isEmpty();
    }

    public synchronized void initAds(Context context) {
        clearData();

        final List<AdLog> adLogs = AdsDb.getInstance(context).queryAllAdLogOfDay(System.currentTimeMillis());
        final List<AdLog> adLogOfLimitClickAd = AdsDb.getInstance(context).queryLogsOfLimitationClickAdBeforeTime(
                System.currentTimeMillis());

        final List<AdLog> combineAdLogs;
        // Logs of limited-click ads are appended to the day's log list, which mutates the list
        // returned by the query. If either query returns null the other is used alone, and if both
        // are null an empty list is used, so the loop below never sees null.
        if (adLogs != null) {
            if (adLogOfLimitClickAd != null && !adLogOfLimitClickAd.isEmpty()) {
                adLogs.addAll(adLogOfLimitClickAd);
            }
            combineAdLogs = adLogs;
        } else {
            if (adLogOfLimitClickAd != null) {
                combineAdLogs = adLogOfLimitClickAd;
            } else {
                combineAdLogs = new ArrayList<>();
            }
        }

        // Installed version code of the keyboard package, used to filter out ads that do not match
        // it.
        final int currentLbkeyVersion = LoggerUtils.getVersionCode(context, "com.quadeno.inputmethod.labankey");
        // Init keywords Advertisement
        List<Advertisement> keyWordAds = AdsDb.getInstance(context).queryAllKeyWordAds();
        // The list is walked backwards so that removing index i does not shift the elements still
        // to be visited.
        for (int i=keyWordAds.size()-1; i>=0; i--) {
            final Advertisement advertisement = keyWordAds.get(i);
            if (!advertisement.isValidWithLbkeyVersion(currentLbkeyVersion) || !advertisement.isTargetToCurrentUserType(context)) {
                keyWordAds.remove(i);
            }
        }

        // Init None keyword Advertisement
        mNoneKeywordAds = AdsDb.getInstance(context).queryAllNoneKeywordAds();
        for (int i = mNoneKeywordAds.size()-1; i >= 0; i--) {
            final Advertisement advertisement = mNoneKeywordAds.get(i);
            if (!advertisement.isValidWithLbkeyVersion(currentLbkeyVersion) || !advertisement.isTargetToCurrentUserType(context)) {
                mNoneKeywordAds.remove(i);
            }
        }

        // Force display priority advertisement
        mForceDisplayPriorityAd = AdsDb.getInstance(context).getForcePriorityAd();
        if (mForceDisplayPriorityAd != null) {
            if (!mForceDisplayPriorityAd.isValidWithLbkeyVersion(currentLbkeyVersion) || !mForceDisplayPriorityAd.isTargetToCurrentUserType(context)) {
                mForceDisplayPriorityAd = null;
            }
        }

        // update displayed time and click count of Advertisement from the logs
        for (int i=0; i<combineAdLogs.size(); i++) {
            // Logs with no displays are skipped entirely, so their click counts are never applied.
            // Keyword ads are searched first; isUsed stops a log that matched a keyword ad from
            // also being applied to the non-keyword list. Within each list, only the first ad with
            // a matching id is updated.
            boolean isUsed = false;
            final AdLog log = combineAdLogs.get(i);
            final int adLogId =log.getAdId();
            final int displayCount = log.getDisplayCount();
            final int clickCount = log.getClickCount();
            if (displayCount == 0) {
                continue;
            }

            for (Advertisement keywordAd : keyWordAds) {
                if (keywordAd.getId() == adLogId) {
                    keywordAd.setDisplayedTime(displayCount);
                    keywordAd.increaseClickCount(clickCount);
                    isUsed = true;
                    break;
                }
            }
            if (isUsed) {
                continue;
            }

            for (Advertisement noneKeyAd : mNoneKeywordAds) {
                if (noneKeyAd.getId() == adLogId) {
                    noneKeyAd.setDisplayedTime(displayCount);
                    noneKeyAd.increaseClickCount(clickCount);
                    break;
                }
            }
        }

        // Init ad for keywords
        if (keyWordAds != null && !keyWordAds.isEmpty()) {
            // Keyword ads are indexed only after the log counts have been copied, so the map holds
            // the same updated objects.
            initKeywordAds(keyWordAds);
        }

        // init data for none keywords ad
        initNoneKeywordAds(mNoneKeywordAds);

        // init data for start input ad
        List<Advertisement> startInputAds = AdsDb.getInstance(context).queryAllStartInputAds();
        initStartInputAds(startInputAds);
        mInited = true;

    }

    /**
     * The collections are cleared in place rather than replaced. mNoneKeywordAds is reassigned to
     * the query result later in initAds anyway.
     */
    private void clearData() {
        mKeywordAdsMap.clear();
        mNoneKeywordAds.clear();

        mTargetPackageAdsMap.clear();
        mNoneTargetPackageAndNoneKeyWordAds.clear();

        mForceDisplayPriorityAd = null;

        mTargetPackageStartInputAdsMap.clear();
        mNoneTargetPackageStartInputAds.clear();
    }

    public boolean isInited() {
        return mInited;
    }

    /**
     * Each non-empty keyword is stored in lower case, and also under its
     * removeVietnamesePunctuation form when that differs. If two ads share a keyword, the ad put
     * last replaces the earlier one. getAdsByKeyWord does no lower-casing, so callers must pass
     * the lower-case form.
     */
    private void initKeywordAds(List<Advertisement> keywordAds) {
        if (keywordAds != null) {
            for (Advertisement advertisement : keywordAds) {
                final List<String> keywords = advertisement.getKeywords();
                for (String keyword : keywords) {
                    if (!TextUtils.isEmpty(keyword)) {
                        keyword = keyword.toLowerCase();
                        mKeywordAdsMap.put(keyword, advertisement);
                        final String keywordWithoutPunctuation = LabanKeyUtils.removeVietnamesePunctuation(keyword);
                        if (!keyword.equals(keywordWithoutPunctuation)) {
                            mKeywordAdsMap.put(keywordWithoutPunctuation, advertisement);
                        }
                    }
                }
            }
        }
    }

    /**
     * Initiation target package data<br/>
     * Target App Advertisement list and none target and none keyword Advertisement list
     */
    private void initNoneKeywordAds(final List<Advertisement> noneKeywordAds) {
        // An ad with target packages is added to the list of each package it names, and an ad
        // without them goes to the untargeted list. For example, if ad A targets p1 and p2 and ad
        // B targets p1, then p1 maps to [A, B] and p2 maps to [A].
        if (noneKeywordAds == null || noneKeywordAds.isEmpty()) {
            return;
        }

        for (Advertisement advertisement : noneKeywordAds) {
            final List<String> targetAppPackages = advertisement.getTargetAppPackages();

            // None target app and None keywords list
            if (targetAppPackages == null || targetAppPackages.isEmpty()) {
                mNoneTargetPackageAndNoneKeyWordAds.add(advertisement);
                continue;
            }

            if (targetAppPackages != null && !targetAppPackages.isEmpty()) {
                for (String packageName : targetAppPackages) {
                    if (mTargetPackageAdsMap.containsKey(packageName)) {
                        ArrayList<Advertisement> ads = mTargetPackageAdsMap.get(packageName);
                        ads.add(advertisement);
                    } else {
                        final ArrayList<Advertisement> ads = new ArrayList<>();
                        ads.add(advertisement);
                        mTargetPackageAdsMap.put(packageName, ads);
                    }
                }
            }
        }
    }

    /**
     * Uses the same grouping as initNoneKeywordAds, applied to start-input ads and their own map
     * and list.
     */
    private void initStartInputAds(List<Advertisement> startInputAds) {
        if (startInputAds == null || startInputAds.isEmpty()) {
            return;
        }

        for (Advertisement startInputAd : startInputAds) {
            final List<String> targetAppPackages = startInputAd.getTargetAppPackages();
            if (targetAppPackages == null || targetAppPackages.isEmpty()) {
                mNoneTargetPackageStartInputAds.add(startInputAd);
                continue;
            }

            if (!targetAppPackages.isEmpty()) {
                for (String packageName : targetAppPackages) {
                    if (mTargetPackageStartInputAdsMap.containsKey(packageName)) {
                        ArrayList<Advertisement> ads = mTargetPackageStartInputAdsMap.get(packageName);
                        ads.add(startInputAd);
                    } else {
                        final ArrayList<Advertisement> ads = new ArrayList<>();
                        ads.add(startInputAd);
                        mTargetPackageStartInputAdsMap.put(packageName, ads);
                    }
                }
            }
        }
    }

    /**
     * Returns the stored list itself, or null for an empty name or an unknown package.
     */
    public ArrayList<Advertisement> getAdsByTargetPackageName(String targetPackageName) {
        if (TextUtils.isEmpty(targetPackageName)) {
            return null;
        }

        return mTargetPackageAdsMap.get(targetPackageName);
    }

    public ArrayList<Advertisement> getStartInputAdByTargetPackageName (String targetPackageName) {
        if (TextUtils.isEmpty(targetPackageName)) {
            return null;
        }
        return mTargetPackageStartInputAdsMap.get(targetPackageName);
    }

    /**
     * Get highest priority ad ready to display on specific packageName
     *
     * @param packageName application package name
     * @return highestPriority advertisement
     */
    public Advertisement getHighestPriorityAdvertisementByPackageName(Context context, String packageName) {
        // If the package has exactly one ad that passes the validity, app-forward, user-type and
        // network checks, that ad is returned unless it is banned or expired, in which case the
        // result is null. If that single ad fails one of those checks, the loop runs and rejects
        // it too. In the loop, the first ad that passes becomes the candidate. A later ad replaces
        // it only if its priority is strictly higher and its id differs from AdsController's last
        // displayed id; ties keep the earlier ad. For example, with ids and priorities 7→3, 9→5
        // and 11→4, and 9 as the last displayed id, id 7 is picked first, id 9 is skipped, and id
        // 11 wins because 4 > 3.
        Advertisement highestPriority = null;
        final ArrayList<Advertisement> adsByPackageName = getAdsByTargetPackageName(packageName);
        if (adsByPackageName != null && !adsByPackageName.isEmpty()) {
            final long now = System.currentTimeMillis();
            if (adsByPackageName.size() == 1) {
                final Advertisement singleAd = adsByPackageName.get(0);
                if (singleAd.isStillValid(now) && AdUtils.isAnAppForwardAdValidToDisplay(context, singleAd) && singleAd.isTargetToCurrentUserType(context) && singleAd.canBeDisplayWithCurrentNetwork(context)) {
                    return !(singleAd.isBanned(now) || singleAd.isExpired()) ? singleAd : null;
                }
            }

            for (Advertisement ad : adsByPackageName) {
                if (!ad.isStillValid(now) || ad.isBanned(now) || ad.isExpired() || !ad.canBeDisplayWithCurrentNetwork(context)) {
                    continue;
                }
                if (highestPriority == null && AdUtils.isAnAppForwardAdValidToDisplay(context, ad) && ad.isTargetToCurrentUserType(context)) {
                    highestPriority = ad;
                    continue;
                }

                if (highestPriority != null && highestPriority.getPriority() < ad.getPriority() && ad.getId() != AdsController.getInstance().getLastDisplayAdsId() &&
                        AdUtils.isAnAppForwardAdValidToDisplay(context, ad) && ad.isTargetToCurrentUserType(context)) {
                    highestPriority = ad;
                }

            }
        }
        return highestPriority;
    }

    public Advertisement getHighestPriorityStartInputAdByPackageName(Context context, String packageName) {
        // Applies the same selection as getHighestPriorityAdvertisementByPackageName, over the
        // start-input ads indexed by package.
        Advertisement highestPriority = null;
        final ArrayList<Advertisement> startInputAdByTargetPackageName = getStartInputAdByTargetPackageName(packageName);
        if (startInputAdByTargetPackageName != null && !startInputAdByTargetPackageName.isEmpty()) {
            long now = System.currentTimeMillis();
            if (startInputAdByTargetPackageName.size() == 1) {
                final Advertisement singleAd = startInputAdByTargetPackageName.get(0);
                if (singleAd.isStillValid(now) && AdUtils.isAnAppForwardAdValidToDisplay(context, singleAd) && singleAd.isTargetToCurrentUserType(context)&& singleAd.canBeDisplayWithCurrentNetwork(context)) {
                    return !(singleAd.isBanned(now) || singleAd.isExpired()) ? singleAd : null;
                }
            }
            for (Advertisement ad : startInputAdByTargetPackageName) {
                if (!ad.isStillValid(now) || ad.isBanned(now) || ad.isExpired() || !ad.canBeDisplayWithCurrentNetwork(context)) {
                    continue;
                }
                if (highestPriority == null && AdUtils.isAnAppForwardAdValidToDisplay(context, ad) && ad.isTargetToCurrentUserType(context)) {
                    highestPriority = ad;
                    continue;
                }

                if (highestPriority != null && highestPriority.getPriority() < ad.getPriority() && ad.getId() != AdsController.getInstance().getLastDisplayAdsId() &&
                        AdUtils.isAnAppForwardAdValidToDisplay(context, ad) && ad.isTargetToCurrentUserType(context)) {
                    highestPriority = ad;
                }
            }
        }
        return highestPriority;
    }

    public List<Advertisement> getNoneKeywordAds() {
        // Returns the internal list itself, so changes made by callers alter the stored data until
        // the next initAds.
        return mNoneKeywordAds;
    }

    public Advertisement getAdsByKeyWord(String keyword) {
        // The lookup is an exact match against the keys built in initKeywordAds, which are lower
        // case.
        return mKeywordAdsMap.get(keyword);
    }

    public Advertisement getForceDisplayPriorityAd() {
        return mForceDisplayPriorityAd;
    }

    public List<Advertisement> getNoneTargetPackageAndNoneKeyWordAds() {
        return mNoneTargetPackageAndNoneKeyWordAds;
    }

    public List<Advertisement> getNoneTargetPackageStartInputAds() {
        return mNoneTargetPackageStartInputAds;
    }

    @Override
    public String toString() {
        return "AdsData{" +
                "mInited=" + mInited +
                ", mKeywordAdsMap=" + mKeywordAdsMap +
                ", mNoneKeywordAds=" + mNoneKeywordAds +
                ", mTargetPackageAdsMap=" + mTargetPackageAdsMap +
                ", mNoneTargetPackageAndNoneKeyWordAds=" + mNoneTargetPackageAndNoneKeyWordAds +
                '}';
    }
}
