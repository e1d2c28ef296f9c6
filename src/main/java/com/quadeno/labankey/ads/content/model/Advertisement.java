/*
 * Models one ad: its targeting (keywords, target app packages, user type, keyboard and Android
 * version bounds, network), its schedule (start and end times) and its display or click budget,
 * along with factories that build concrete subclasses. createFromJson picks a subclass through
 * create from the "disptype" value, then fills every field through the setters, returning null if
 * any step fails. The validity checks (isStillValid, isValidWithLbkeyVersion,
 * isTargetToCurrentUserType, canBeDisplayWithCurrentNetwork, isExpired, isBanned) each answer one
 * filter question on their own. onClick raises the in-memory click count and then reports the
 * click to the ad logs and the frequency tracker. Subclasses set their display type in their
 * constructors and may extend cursor loading and ContentValues writing through two hook methods.
 */
package com.quadeno.labankey.ads.content.model;

import android.content.ContentValues;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.database.Cursor;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdFrequencyTracker;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.adlog.AdLogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public abstract class Advertisement {
    /**
     * Separator used both to split the keyword and package strings from JSON and to join them back
     * in getKeywordsString and getTargetAppsString, so an element that itself contains ";" comes
     * back as two elements after a round trip.
     */
    public static final String AD_LIST_SEPARATOR_CHAR = ";";

    /**
     * Int codes for AdsType. setType(int) maps 1 and 2 and sends any other value, including 0, to
     * NONE_KEYWORD.
     */
    public static final int NONE_KEYWORD_ADS_TYPE = 0;
    public static final int KEYWORD_ADS_TYPE = 1;
    public static final int START_INPUT_ADS_TYPE = 2;

    /**
     * Int codes for the "disptype" JSON field, matching AdsDisplayType. create accepts only 1, 2,
     * 3, 4 and 6; 0 and 5 throw, and the premium type 5 is built by genPromotePremiumAd instead.
     */
    public static final int UNDEFINE_ADS_DISPLAY_TYPE = 0;
    public static final int EXPANDABLE_ADS_DISPLAY_TYPE = 1;
    public static final int FORWARD_ADS_DISPLAY_TYPES = 2;
    public static final int DIALOG_ADS_DISPLAY_TYPE = 3;
    public static final int APP_FORWARD_ADS_DISPLAY_TYPE = 4;
    public static final int PROMOTE_PREMIUM_ADS_TYPE = 5;
    //APP FORWARD URL: opens the ad url
    public static final int APP_FORWARD_URL_ADS_DISPLAY_TYPE = 6;

    // ad runs with all users: premium or normal
    public static final int AD_TARGET_RUN_WITH_ALL_USER = 0;

    // ad runs with normal users
    public static final int AD_TARGET_RUN_WITH_NORMAL_USER = 1;

    // ad runs with premium users
    public static final int AD_TARGET_RUN_WITH_PREMIUM_USER = 2;

    // ad runs for all Android version
    public static final int AD_RUN_WITH_ALL_ANDROID_VERSION = 0;

    // ad runs for all Labankey version
    public static final int AD_RUN_WITH_ALL_LBKEY_VERSION = 0;

    // no click limit: displays are limited per day instead
    public static final int NO_LIMITATION_CLICK_VALUE = 0;

    /**
     * Int codes for the "network_type" JSON field, mirrored by AdsNetworkType and checked by
     * canBeDisplayWithCurrentNetwork.
     */
    public static final int AD_NETWORK_NOT_DEFINE = 0;
    public static final int AD_NETWORK_CONNECTED = 1;
    public static final int AD_NETWORK_WIFI_ONLY = 2;
    public static final int AD_NETWORK_MOBILE_ONLY = 3;
    public static final int AD_NETWORK_OFFLINE = 4;

    /**
     * Identity of the ad: equals compares only this value, and the frequency tracker and ad logs
     * are keyed by it.
     */
    protected long mId;
    protected AdsType mType;
    protected AdsDisplayType mDisplayType;
    protected int mStatus;
    protected String mTitle;
    protected List<String> mTargetAppPackages = new ArrayList<>();
    protected List<String> mKeywords = new ArrayList<>();
    protected String mUrl;
    protected String mImagePath;
    /**
     * A priority of 0 marks the ad as force-displayed (isForceDisplayAd). The generated premium ad
     * uses 1 so that it is not.
     */
    protected int mPriority;
    protected long mStartTime;
    protected long mEndTime;
    protected int mDuration;
    /**
     * Display budget that applies only while mMaxClick is 0. createFromJson falls back to the
     * AdConfig default when JSON omits it.
     */
    protected int mDisplayPerDay;
    /**
     * 0 means no click cap, and the per-day display count becomes the budget. A positive value
     * makes clicks the budget instead.
     */
    protected int mMaxClick;
    /**
     * Count of displays so far, compared against mDisplayPerDay. Nothing in this class resets it.
     */
    protected int mDisplayedTime = 0;
    protected int mClickedCount;
    protected long mUpdateTime;
    protected int mMinLbkeyVersion;
    // set 0 if don't want to set Max version
    protected int mMaxLbkeyVersion;
    protected int mMinAndroidVersion;
    // set 0 if don't want to set Max version
    protected int mMaxAndroidVersion;
    protected AdsNetworkType mNetworkType = AdsNetworkType.NOT_DEFINE;
    /**
     * Any positive value makes isBanned return true.
     */
    protected long mLastCloseTime;

    protected int mTargetUser;

    /**
     * Duration given to the ad built by genPromotePremiumAd.
     */
    private static final int PROMOTE_PREMIUM_AD_TIME = 6000;

    /**
     * Each constant carries the same int as the matching *_ADS_TYPE constant, but setType(int)
     * maps codes with a switch rather than reading these values.
     */
    public enum AdsType {
        NONE_KEYWORD(0), KEYWORD(1), START_INPUT(2);

        public int mType;

        AdsType(int type) {
            mType = type;
        }

        public int getTypeInt() {
            return mType;
        }
    }

    /**
     * Each constant's int equals the matching display-type constant above. Subclass constructors
     * assign the constant, so the ad's display type follows the class that create chose.
     */
    public enum AdsDisplayType {
        UNDEFINE(0), EXPAND(1), FORWARD(2), DIALOG(3), APP_FORWARD(4),
        PREMIUM(5), APP_FORWARD_URL(6);

        public int mReactType;

        AdsDisplayType(int type) {
            mReactType = type;
        }

        public int getReactTypeInt() {
            return mReactType;
        }
    }

    /**
     * Ints equal the AD_NETWORK_* codes. canBeDisplayWithCurrentNetwork switches on them.
     */
    public enum AdsNetworkType {
        NOT_DEFINE(0), NETWORK_CONNECTED(1), WIFI_ONLY(2), MOBILE_DATA_ONLY(3), OFFLINE(4);
        public int mNetworkType;

        AdsNetworkType(int networkType) {
            mNetworkType = networkType;
        }

        public int getNetworkTypeInt() {
            return mNetworkType;
        }
    }

    public int getDisplayedTime() {
        return mDisplayedTime;
    }

    public void setDisplayedTime(int displayedTime) {
        mDisplayedTime = displayedTime;
    }

    /**
     * Updates only this object's counter. Persisting it is left to the caller.
     */
    public void increaseDisplayedTime() {
        mDisplayedTime++;
    }

    /**
     * onClick passes 1. Larger values let a caller add several clicks at once.
     */
    public void increaseClickCount(int clickCount) {
        mClickedCount += clickCount;
    }

    public int getDisplayPerDay() {
        return mDisplayPerDay;
    }

    public void setDisplayPerDay(int displayPerDay) {
        mDisplayPerDay = displayPerDay;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getImagePath() {
        return mImagePath;
    }

    public void setTitle(String mTitle) {
        this.mTitle = mTitle;
    }

    public List<String> getKeywords() {
        return mKeywords;
    }

    /**
     * Joins the keywords with ";" (["a","b"] gives "a;b") and returns "" for a null or empty list.
     */
    public String getKeywordsString(){
        if(mKeywords != null && !mKeywords.isEmpty()){
            return TextUtils.join(AD_LIST_SEPARATOR_CHAR, mKeywords);
        }
        return "";
    }

    public List<String> getTargetAppPackages() {
        return mTargetAppPackages;
    }

    public String getTargetAppsString(){
        if(mTargetAppPackages != null && !mTargetAppPackages.isEmpty()){
            return TextUtils.join(AD_LIST_SEPARATOR_CHAR, mTargetAppPackages);
        }
        return "";
    }

    /**
     * Returns false only when a bound is set and violated, with 0 meaning no bound on that side.
     * Both 0 accepts any version. Min 0 and max 120 rejects 121. Min 100 and max 0 rejects 99.
     * Both set, e.g. 100..120, rejects anything outside that inclusive range. A version equal to a
     * bound passes.
     */
    public boolean isValidWithLbkeyVersion(int currentVersion) {
        // a zero bound means no limit on that side
        if ((mMinLbkeyVersion != AD_RUN_WITH_ALL_LBKEY_VERSION ||
                mMaxLbkeyVersion != AD_RUN_WITH_ALL_LBKEY_VERSION)
                && (mMinLbkeyVersion == AD_RUN_WITH_ALL_LBKEY_VERSION && mMaxLbkeyVersion < currentVersion
                || mMaxLbkeyVersion == AD_RUN_WITH_ALL_LBKEY_VERSION && mMinLbkeyVersion > currentVersion
                || mMinLbkeyVersion != AD_RUN_WITH_ALL_LBKEY_VERSION && mMaxLbkeyVersion != AD_RUN_WITH_ALL_LBKEY_VERSION
                && (mMinLbkeyVersion > currentVersion || mMaxLbkeyVersion < currentVersion))) {
            return false;
        }
        return true;
    }

    public int getPriority() {
        return mPriority;
    }

    public AdsType getType() {
        return mType;
    }

    public AdsDisplayType getDisplayType() {
        return mDisplayType;
    }

    public String getUrl() {
        return mUrl;
    }

    public long getId() {
        return mId;
    }

    public int getStatus() {
        return mStatus;
    }

    public long getStartTime() {
        return mStartTime;
    }

    public long getEndTime() {
        return mEndTime;
    }

    public int getDuration() {
        return mDuration;
    }

    /**
     * Lists only some fields: the Android bounds, target user, network type and last close time
     * are left out.
     */
    @Override
    public String toString() {
        return "Advertisement{" +
                "mId=" + mId +
                ", mType=" + mType +
                ", mDisplayType=" + mDisplayType +
                ", mStatus=" + mStatus +
                ", mTitle='" + mTitle + '\'' +
                ", mTargetAppPackages=" + mTargetAppPackages +
                ", mKeywords=" + mKeywords +
                ", mUrl='" + mUrl + '\'' +
                ", mImagePath='" + mImagePath + '\'' +
                ", mPriority=" + mPriority +
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mDuration=" + mDuration +
                ", mDisplayPerDay=" + mDisplayPerDay +
                ", mMaxClick=" + mMaxClick +
                ", mDisplayedTime=" + mDisplayedTime +
                ", mClickedCount=" + mClickedCount +
                ", mUpdateTime=" + mUpdateTime +
                ", mMinLbkeyVersion=" + mMinLbkeyVersion +
                ", mMaxLbkeyVersion=" + mMaxLbkeyVersion +
                '}';
    }

    /**
     * Two ads are equal when their ids match, whatever their subclass or other fields.
     */
    @Override
    public boolean equals(Object obj) {
        return obj != null && mId == ((Advertisement) obj).mId;
    }

    /**
     * Maps a disptype code to a new subclass whose constructor sets mDisplayType, leaving every
     * other field at its default. An unknown code throws, and createFromJson catches that and
     * turns it into null.
     */
    public static Advertisement create(int displayType) throws RuntimeException {
        Advertisement advertisement;
        switch (displayType) {
            case EXPANDABLE_ADS_DISPLAY_TYPE:
                advertisement = new ExpandableAdvertisement();
                break;
            case FORWARD_ADS_DISPLAY_TYPES:
                advertisement = new ForwardAdvertisement();
                break;
            case DIALOG_ADS_DISPLAY_TYPE:
                advertisement = new DialogAdvertisement();
                break;
            case APP_FORWARD_ADS_DISPLAY_TYPE:
                advertisement = new AppForwardAdvertisement();
                break;
            case APP_FORWARD_URL_ADS_DISPLAY_TYPE:
                advertisement = new AppForwardUrlAdvertisement();
                break;
            default:
                throw new RuntimeException("Undefine display type = " + displayType);
        }
        return advertisement;
    }

    /**
     * Advertisement builder
     *
     * @return the parsed ad, or null if the json is missing or invalid
     */
    @Nullable
    public static Advertisement createFromJson(JSONObject jsObj) {
        Advertisement advertisement = null;
        if (jsObj == null) {
            CrashLogger.logException(new Exception("jsObj IS NULL!!!"));
            return null;
        }
        try {
            // The subclass is created first because isAppForwardType further down depends on the
            // display type its constructor sets.
            advertisement = Advertisement.create(jsObj.getInt("disptype"));
            // The keyword and app strings are split on ";" and appended to the fresh lists, with
            // empty pieces skipped. Each getX here throws when its key is missing or has the wrong
            // type, so all of these keys are required.
            advertisement.setKeywords(jsObj.getString("keywords"));
            advertisement.setStatus(jsObj.getInt("status"));
            advertisement.setType(jsObj.getInt("type"));
            advertisement.setUrl(jsObj.getString("url"));
            advertisement.setPriority(jsObj.getInt("prior"));
            advertisement.setId(jsObj.getLong("id"));
            advertisement.setTitle(jsObj.getString("title"));
            advertisement.setTargetAppPackage(jsObj.getString("apps"));
            advertisement.setStartTime(jsObj.getLong("start"));
            advertisement.setEndTime(jsObj.getLong("end"));
            advertisement.setDuration(jsObj.getInt("disptime"));
            advertisement.setUpdateTime(jsObj.getLong("updatetime"));
            advertisement.setTargetUser(jsObj.getInt("target_user"));
            // Version bounds arrive as strings. Non-numeric text makes Integer.valueOf throw,
            // which also ends in the catch and a null result.
            advertisement.setMinLbkeyVersion(Integer.valueOf(jsObj.getString("version_min")));
            advertisement.setMaxLbkeyVersion(Integer.valueOf(jsObj.getString("version_max")));
            advertisement.setMinAndroidVersion(Integer.valueOf(jsObj.getString("android_min")));
            advertisement.setMaxAndroidVersion(Integer.valueOf(jsObj.getString("android_max")));
            // Without a per-day cap in JSON, the global default from AdConfig is used.
            if (jsObj.has("maxdisplayperday")) {
                advertisement.setDisplayPerDay(jsObj.getInt("maxdisplayperday"));
            } else {
                advertisement.setDisplayPerDay(AdConfig.getInstance().getMaxDisplayAdsPerDay());
            }
            // Package and version are applied only to the two app-forward subclasses, which
            // implement IAppForwardAd, so the cast holds. For other types these keys are ignored.
            if (jsObj.has("apppackage") && advertisement.isAppForwardType()) {
                ((IAppForwardAd) advertisement).setAdAppPackageName(jsObj.getString("apppackage"));
            }
            if (jsObj.has("appversion") && advertisement.isAppForwardType()) {
                ((IAppForwardAd) advertisement).setAdAppVersionCode(Integer.valueOf(jsObj.getString("appversion")));
            }
            // Without this key mMaxClick stays 0, so displays per day become the budget.
            if (jsObj.has("maxclick")) {
                advertisement.setMaxClick(jsObj.getInt("maxclick"));
            }
            // Without this key the network type stays NOT_DEFINE (any network).
            if (jsObj.has("network_type")) {
                advertisement.setNetworkType(jsObj.getInt("network_type"));
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
            advertisement = null;
        }
        return advertisement;
    }

    /**
     * Valid in the half-open window [start, end) while budget remains. With start 100 and end 200,
     * now 100 is valid and now 200 is not.
     */
    public boolean isStillValid(long now) {
        return getEndTime() > now && getStartTime() <= now && canBeDisplayAtLeastOneMoreTime();
    }

    /**
     * With no click cap: displayPerDay 3 and 2 displays gives true, and 3 displays gives false.
     * With a cap of 5 and 5 clicks it gives false, whatever the display count.
     */
    protected boolean canBeDisplayAtLeastOneMoreTime() {
        return getMaxClick() == 0 ? ((getDisplayPerDay() - getDisplayedTime()) > 0) : ((getMaxClick() - getClickedCount()) > 0);
    }

    /**
     * The click count rises even without a context. With a context, the click is also logged and
     * counted for frequency, and the tracker re-checks whether this id is now expired. Subclasses
     * call this before their own action.
     */
    public void onClick(Context context) {
        //increase click flag
        increaseClickCount(1);
        if (context != null) {
            AdLogUtils.increaseAdClickCounter(context, getId(), System.currentTimeMillis());
            AdLogUtils.logReasonTriggerAdClick(context, this);
            AdLogUtils.trackAdFrequency(context, getId(), 0, 1);
            AdFrequencyTracker.getInstance().checkExpiredStateOfAd(context, getId());
            AdLogUtils.trackAdNetworkClick(context, getId());
        }
    }

    public void setId(long id) {
        this.mId = id;
    }

    public void setType(AdsType type) {
        this.mType = type;
    }

    /**
     * Unknown codes fall to NONE_KEYWORD rather than failing.
     */
    public void setType(int type) {
        switch (type) {
            case KEYWORD_ADS_TYPE:
                mType = AdsType.KEYWORD;
                break;
            case START_INPUT_ADS_TYPE:
                mType = AdsType.START_INPUT;
                break;
            default:
                mType = AdsType.NONE_KEYWORD;
        }
    }

    public void setDisplayType(AdsDisplayType type) {
        this.mDisplayType = type;
    }

    /**
     * Replaces the list reference itself. The has* and contains* checks tolerate a null list.
     */
    public void setTargetAppPackages(List<String> targetAppPackages) {
        this.mTargetAppPackages = targetAppPackages;
    }

    /**
     * Appends rather than replaces, so a second call adds to the packages already there. Empty
     * pieces from ";;" or a trailing ";" are dropped: "a;;b;" adds a and b.
     */
    public void setTargetAppPackage(String targetAppPackages) {
        if (!TextUtils.isEmpty(targetAppPackages)) {
            String[] packages = targetAppPackages.split(AD_LIST_SEPARATOR_CHAR);
            for (int i = 0; i < packages.length; i++) {
                if (!TextUtils.isEmpty(packages[i])) {
                    this.mTargetAppPackages.add(packages[i]);
                }
            }
        }
    }

    public void setKeywords(List<String> keywords) {
        this.mKeywords = keywords;
    }

    /**
     * Same splitting rules as setTargetAppPackage: appends, skipping empty pieces.
     */
    public void setKeywords(String keywords) {
        if (!TextUtils.isEmpty(keywords)) {
            String[] tempKeywords = keywords.split(AD_LIST_SEPARATOR_CHAR);
            for (int i = 0; i < tempKeywords.length; i++) {
                if (!TextUtils.isEmpty(tempKeywords[i])) {
                    this.mKeywords.add(tempKeywords[i]);
                }
            }
        }
    }

    public void setUrl(String url) {
        this.mUrl = url;
    }

    public void setImagePath(String imagePath) {
        this.mImagePath = imagePath;
    }

    public void setPriority(int priority) {
        this.mPriority = priority;
    }

    public void setDuration(int duration) {
        this.mDuration = duration;
    }

    public void setStartTime(long startTime) {
        mStartTime = startTime;
    }

    public void setEndTime(long endTime) {
        mEndTime = endTime;
    }

    public void setStatus(int status) {
        this.mStatus = status;
    }

    public int getClickedCount() {
        return mClickedCount;
    }

    public void setClickedCount(int clickedCount) {
        mClickedCount = clickedCount;
    }

    public long getUpdateTime() {
        return mUpdateTime;
    }

    public void setUpdateTime(long updateTime) {
        mUpdateTime = updateTime;
    }

    public int getMaxClick() {
        return mMaxClick;
    }

    public void setMaxClick(int maxClick) {
        mMaxClick = maxClick;
    }

    /**
     * True only for a positive cap, the case where canBeDisplayAtLeastOneMoreTime counts clicks.
     */
    public boolean isLimitationClickAd() {
        return getMaxClick() > 0;
    }

    public boolean isForceDisplayAd() {
        return getPriority() == 0;
    }

    public int getMinLbkeyVersion() {
        return mMinLbkeyVersion;
    }

    public void setMinLbkeyVersion(int minLbkeyVersion) {
        mMinLbkeyVersion = minLbkeyVersion;
    }

    public int getMaxLbkeyVersion() {
        return mMaxLbkeyVersion;
    }

    public void setMaxLbkeyVersion(int maxLbkeyVersion) {
        mMaxLbkeyVersion = maxLbkeyVersion;
    }

    public int getMinAndroidVersion() {
        return mMinAndroidVersion;
    }

    public void setMinAndroidVersion(int minAndroidVersion) {
        mMinAndroidVersion = minAndroidVersion;
    }

    public int getMaxAndroidVersion() {
        return mMaxAndroidVersion;
    }

    public void setMaxAndroidVersion(int maxAndroidVersion) {
        mMaxAndroidVersion = maxAndroidVersion;
    }

    public long getLastCloseTime() {
        return mLastCloseTime;
    }

    public void setLastCloseTime(long time) {
        this.mLastCloseTime = time;
    }

    public AdsNetworkType getNetworkType() {
        return mNetworkType;
    }

    public void setNetworkType(AdsNetworkType networkType) {
        this.mNetworkType = networkType;
    }

    /**
     * Codes outside 0..4 match no case and leave the current value unchanged, which is NOT_DEFINE
     * unless it was set earlier.
     */
    public void setNetworkType(int networkType) {
        switch (networkType) {
            case AD_NETWORK_CONNECTED:
                this.mNetworkType = AdsNetworkType.NETWORK_CONNECTED;
                break;
            case AD_NETWORK_WIFI_ONLY:
                this.mNetworkType = AdsNetworkType.WIFI_ONLY;
                break;
            case AD_NETWORK_MOBILE_ONLY:
                this.mNetworkType = AdsNetworkType.MOBILE_DATA_ONLY;
                break;
            case AD_NETWORK_NOT_DEFINE:
                this.mNetworkType = AdsNetworkType.NOT_DEFINE;
                break;
            case AD_NETWORK_OFFLINE:
                this.mNetworkType = AdsNetworkType.OFFLINE;
                break;
        }
    }

    /**
     * Depends only on whether a close time is recorded: any positive value bans the ad, and 0 (as
     * genPromotePremiumAd sets) does not.
     */
    public boolean isBanned(long now) {
        return getLastCloseTime() > 0;
    }

    /**
     * Expiry state lives in AdFrequencyTracker under this ad's id. onClick asks the tracker to
     * re-check it after each click.
     */
    public boolean isExpiredToday() {
        return AdFrequencyTracker.getInstance().isExpiredToday(getId());
    }

    public boolean isExpiredForever() {
        return AdFrequencyTracker.getInstance().isExpired(getId());
    }

    /**
     * An ad is expired if the tracker marks it either for today or permanently.
     */
    public boolean isExpired() {
        return isExpiredToday() || isExpiredForever();
    }

    public int getTargetUser() {
        return mTargetUser;
    }

    public void setTargetUser(int targetUser) {
        this.mTargetUser = targetUser;
    }

    /**
     * Target 0 accepts everyone. Target 2 accepts only premium users and target 1 only normal
     * users. Any other non-zero value, e.g. 3, matches nobody.
     */
    public boolean isTargetToCurrentUserType(Context context) {
        if (mTargetUser != AD_TARGET_RUN_WITH_ALL_USER) {
            boolean isPremiumUser = BillingHelper.isPremium(context);
            // target to run with right type of user: premium or normal
            return (isPremiumUser && mTargetUser == AD_TARGET_RUN_WITH_PREMIUM_USER)
                    || (!isPremiumUser && mTargetUser == AD_TARGET_RUN_WITH_NORMAL_USER);
        }
        // target to run with all type of user
        return true;
    }

    public boolean hasTargetPkgs() {
        return mTargetAppPackages != null && !mTargetAppPackages.isEmpty();
    }

    public boolean hasKeywords() {
        return mKeywords != null && !mKeywords.isEmpty();
    }

    /**
     * Exact string match against the stored package list.
     */
    public boolean containsTargetPkg(String packageName) {
        return mTargetAppPackages != null && mTargetAppPackages.contains(packageName);
    }

    /**
     * derive class can override
     */
    public void setAdditionalInfo(Cursor c) {
        // empty, reserve for sub class
    }

    /**
     * derive class can override to add their specific field
     *
     * @param values content value
     * @return existing ContentValues object
     */
    public ContentValues addSpecificValueField(ContentValues values) {
        return values;
    }

    /**
     * True for the two display types whose subclasses implement IAppForwardAd, which is what makes
     * the casts in createFromJson hold.
     */
    public boolean isAppForwardType() {
        return (getDisplayType() == AdsDisplayType.APP_FORWARD
                || getDisplayType() == AdsDisplayType.APP_FORWARD_URL);
    }

    /**
     * Checks the ad's network type against the current connection state
     */
    public boolean canBeDisplayWithCurrentNetwork(Context context) {
        if (context == null) {
            return false;
        }
        switch (mNetworkType.getNetworkTypeInt()) {
            case AD_NETWORK_NOT_DEFINE:
                return true;
            case AD_NETWORK_CONNECTED:
                return NetworkUtils.isNetworkConnected(context);
            case AD_NETWORK_WIFI_ONLY:
                return NetworkUtils.isWifiConnected(context)
                        && !NetworkUtils.is3gConnected(context);
            case AD_NETWORK_MOBILE_ONLY:
                return !NetworkUtils.isWifiConnected(context)
                        && NetworkUtils.is3gConnected(context);
            case AD_NETWORK_OFFLINE:
                return !NetworkUtils.isNetworkConnected(context);
            default:
                return false;
        }
    }

    /**
     * Builds a locally generated premium-upsell ad rather than one parsed from JSON. Returns null
     * for a null context.
     */
    public static Advertisement genPromotePremiumAd(Context context) {
        if (context == null) {
            return null;
        }
        Advertisement ad = new PremiumAdvertisement();
        String appLanguage = PrefUtils.getStringPreference(context.getApplicationContext(),
                "pref_user_settings_language",
                "vi");
        String adTitle;
        // For "vi", which is also the default when the preference is unset, the Resources
        // configuration is switched to Vietnamese before the string is read, and it stays that way
        // for later lookups through those Resources. Other languages read the string in the
        // current locale.
        if ("vi".equals(appLanguage)) {
            Resources resources = context.getResources();
            Configuration configuration = resources.getConfiguration();
            configuration.locale = new Locale("vi");
            resources.updateConfiguration(configuration, null);
            adTitle = resources.getString(R.string.ad_premium_content);
        } else {
            adTitle = context.getResources().getString(R.string.ad_premium_content);
        }
        ad.setDisplayType(AdsDisplayType.PREMIUM);
        // Fixed id -1, so any two generated premium ads compare equal and share one id in the
        // frequency tracker.
        ad.setId(-1);
        ad.setDuration(PROMOTE_PREMIUM_AD_TIME);
        ad.setTitle(adTitle);
        ad.setLastCloseTime(0);
        ad.setPriority(1);  // non zero
        return ad;
    }

    /**
     * True only for ads built by genPromotePremiumAd, since no other path sets PREMIUM.
     */
    public boolean isPromotePremiumAd() {
        return getDisplayType() == AdsDisplayType.PREMIUM;
    }

}
