/*
 * Holds the keyboard's ad display settings in one lazily created, process-wide instance that
 * starts from the default constants declared here. Settings are replaced in bulk, either from
 * explicit arguments or from a JSON object, and are saved or loaded through AdUtils. Both update
 * paths first compare every incoming value with the current state. Only when at least one differs
 * do they run all the setters and then notify the single registered listener once. Integer flags
 * for enabled, trigger and close-when-typing map 1 to true, 0 to false and any other value to that
 * flag's default. createAdDirectory must run before getAdIconFolderDir returns a non-null path.
 */
package com.quadeno.labankey.ads;

import android.content.Context;

import com.quadeno.labankey.report.adlog.AdUtils;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class AdConfig {

    /**
     * Volatile so that a thread reading it outside the lock in getInstance sees a fully
     * constructed object.
     */
    public static volatile AdConfig sInstance = null;

    public static final String AD_ICON_FOLDER_NAME = "aIcon";
    public static final String AD_ACCEPT_ICON_EXTENSION = "bin";
    public static final String LABANKEY_PUBLIC_FOLDER_NAME = "labankey";
    /**
     * Static and null until createAdDirectory assigns it, so every instance method reading it
     * depends on that call having happened first.
     */
    public static String AD_ICON_FOLDER_PATH; // set in createAdDirectory
    public static final int DAY_REPORT_RANGE = 5;
    /**
     * 86400000 ms is 24 hours (24 * 60 * 60 * 1000).
     */
    public static final long AD_TRACKING_INTERVAL_TIME = 86400000L;
    public static final int MAX_TRACKING_WORD = 3;
    public static final long CLOSE_IGNORE_TIME = 86400000L; // in millis (24 hours)
    public static final long VIEW_ABILITY_TIME = 2000;
    public static final int PREMIUM_DISPLAY_TIME = 3;

    public static final long DEFAULT_LAST_TYPING_TIME = -1;
    public static final long DEFAULT_START_INPUT_DISPLAY_DELAY_MILLIS = 3000;

    public static final boolean ADS_ENABLE_DEFAULT = true;
    public static final boolean ADS_CLOSE_WHEN_TYPING_DEFAULT = false;
    public static final boolean TRIGGER_CHAR_ENABLE_DEFAULT = false;
    public static final int FORCE_DISPLAY_PRIORITY = 0;

    public static final int ADS_ENABLE_VALUE = 1;
    public static final int ADS_DISABLE_VALUE = 0;

    public static final int TRIGGER_CHAR_ENABLE_VALUE = 1;
    public static final int TRIGGER_CHAR_DISABLE_VALUE = 0;

    public static final int AD_CLOSE_WHEN_TYPING_ENABLE_VALUE = 1;
    public static final int AD_CLOSE_WHEN_TYPING_DISABLE_VALUE = 0;

    public static final long DEFAULT_ADS_DISPLAY_INTERVAL_MIN_TIME = 3600000L; // 60min *60s *1000
    public static final long DEFAULT_ADS_DISPLAY_TIME_MILLIS = 3000;
    public static final long DEFAULT_EXPIRED_IMPRESSION_PER_DAY = 2;
    public static final long DEFAULT_EXPIRED_DAY = 3;
    public static final long DEFAULT_AD_MIN_DISPLAY_TIME = 6000;
    public static final long DEFAULT_IDLE_TIME_MILLIS = 15000; // ms
    public static final int DEFAULT_MAX_DISPLAY_ADS_PER_DAY = 10;
    public static final int USE_DEFAULT_DISPLAY_TIME = 0;

    public static final String AD_SERVER_URL = "https://ads.example/v2/get";
    public static final String AD_STAGING_SERVER_URL = "http://staging.ads.example/v2/get";

    public static String getServerUrl() {
        return AD_SERVER_URL;
    }

    /**
     * Only one listener is held, so setListener replaces any earlier one rather than adding to it.
     */
    private AdConfigListener mListener;
    private int mMaxDisplayAdsPerDay = DEFAULT_MAX_DISPLAY_ADS_PER_DAY;
    private long mAdsDisplayIntervalTimeMillis = DEFAULT_ADS_DISPLAY_INTERVAL_MIN_TIME; // ms
    private long mAdsDisplayTimeMillis = DEFAULT_ADS_DISPLAY_TIME_MILLIS;
    private long mIdleTimeMillis = DEFAULT_IDLE_TIME_MILLIS;
    private boolean mEnabled = ADS_ENABLE_DEFAULT;
    private boolean mTriggerCharCodeEnable = TRIGGER_CHAR_ENABLE_DEFAULT;
    private boolean mCloseAdWhenTyping = ADS_CLOSE_WHEN_TYPING_DEFAULT;
    private long mStartInputDelayTimeMillis = DEFAULT_START_INPUT_DISPLAY_DELAY_MILLIS;
    private long mExpiredImpressionPerDay = DEFAULT_EXPIRED_IMPRESSION_PER_DAY;
    private long mExpiredAfterNoneClickDay = DEFAULT_EXPIRED_DAY;
    private long mMinDisplayAdTime = DEFAULT_AD_MIN_DISPLAY_TIME;

    private AdConfig() {
    }

    public void createAdDirectory(Context context) {
        // Builds a path under the app-private files directory, of the form <filesDir>/aIcon.
        AD_ICON_FOLDER_PATH = context.getFilesDir().getAbsoluteFile() + File.separator + AdConfig.AD_ICON_FOLDER_NAME;
        final File adFolder = new File(AD_ICON_FOLDER_PATH);
        // The directory is created only when missing, and mkdirs also creates any absent parent
        // directories.
        if (!adFolder.exists())
            adFolder.mkdirs();
    }

    /**
     * Double-checked locking: the outer check skips the lock once the instance exists, and the
     * inner check stops two racing threads from each constructing one.
     */
    public static AdConfig getInstance() {
        if (sInstance == null) {
            synchronized (AdConfig.class) {
                if (sInstance == null) {
                    sInstance = new AdConfig();
                }
            }
        }
        return sInstance;
    }

    /**
     * This overload takes no minimum display time, so it neither compares nor changes
     * mMinDisplayAdTime.
     */
    public void updateCurrentAdConfig(
            long idle,
            int maxDisplayAdsPerDay,
            int status,
            long adsDisplayTimeMillis,
            long adsDisplayIntervalTimeMillis,
            int configTrigger,
            int configTypingClose,
            long startInputAdsDelayTime,
            long expiredImpressionPerDay,
            long expiredAfterNoneClickDay) {
        // Flags are compared as 1 or 0 against the stored booleans. For example, status 2 while
        // enabled is true gives 2 != 1, so the block runs. setEnabled(2) then falls back to the
        // default true, and the listener fires although no stored value changed.
        if (idle != getIdleTimeMillis() || maxDisplayAdsPerDay != getMaxDisplayAdsPerDay() ||
                status != (isEnabled() ? 1 : 0) || adsDisplayTimeMillis != getAdsDisplayTimeMillis() ||
                adsDisplayIntervalTimeMillis != getAdsDisplayIntervalTimeMillis() ||
                configTrigger != (isTriggerCharCodeEnable() ? 1 : 0) || configTypingClose != (isCloseAdWhenTyping() ? 1 : 0) ||
                startInputAdsDelayTime != getStartInputDelayTimeMillis() || expiredImpressionPerDay != getExpiredImpressionPerDay() ||
                expiredAfterNoneClickDay != getExpiredAfterNoneClickDay()) {

            // Every field is written even if only one differs. Notification comes after all the
            // writes, so the listener sees the complete new set.
            setIdleTimeMillis(idle);
            setMaxDisplayAdsPerDay(maxDisplayAdsPerDay);
            setEnabled(status);
            setAdsDisplayTimeMillis(adsDisplayTimeMillis);
            setAdsDisplayIntervalTimeMillis(adsDisplayIntervalTimeMillis);
            setTriggerCharCodeEnable(configTrigger);
            setCloseAdWhenTyping(configTypingClose);
            setStartInputDelayTimeMillis(startInputAdsDelayTime);
            setExpiredImpressionPerDay(expiredImpressionPerDay);
            setExpiredAfterNoneClickDay(expiredAfterNoneClickDay);
            notifyAdConfigChange();
        }
    }

    /**
     * All parsing finishes before any setter runs, so a missing required key (idle, max_of_day,
     * status, display or delay) throws JSONException from getInt and leaves the current config
     * untouched.
     */
    public void updateCurrentAdConfig(JSONObject dataObj) throws JSONException {
        int idle = dataObj.getInt("idle");
        int maxDisplayAdsPerDay = dataObj.getInt("max_of_day");
        int status = dataObj.getInt("status");
        // The display and delay values are passed to the millisecond setters exactly as read, with
        // no scaling.
        int adsDisplayTimeSec = dataObj.getInt("display");
        int adsDisplayIntervalTimeMillisSec = dataObj.getInt("delay");
        // Absent optional flags default to 0, which the int setters map to false.
        int configTrigger = 0;
        if (dataObj.has("show_when_sentence_end")) {
            configTrigger = dataObj.getInt("show_when_sentence_end");
        }
        int configTypingClose = 0;
        if (dataObj.has("close_when_type")) {
            configTypingClose = dataObj.getInt("close_when_type"); // 1,0
        }

        long startInputDelayDisplayMillis = DEFAULT_START_INPUT_DISPLAY_DELAY_MILLIS;
        if (dataObj.has("start_delay_show")) {
            // Converts seconds to milliseconds, e.g. 5 becomes 5000. When the key is absent, the
            // 3000 ms default is used, not the current value.
            startInputDelayDisplayMillis = dataObj.getLong("start_delay_show") * 1000; // seconds
        }

        long expiredImpressionPerDay = DEFAULT_EXPIRED_IMPRESSION_PER_DAY;
        if (dataObj.has("ad_expire_impression_per_day")) {
            expiredImpressionPerDay = dataObj.getLong("ad_expire_impression_per_day");
        }
        // When absent, the expiry values fall back to their defaults rather than keeping the
        // current values.
        long ad_expire_day = DEFAULT_EXPIRED_DAY;
        if (dataObj.has("ad_expire_day")) {
            ad_expire_day = dataObj.getLong("ad_expire_day");
        }

        long adMinDisplay = DEFAULT_AD_MIN_DISPLAY_TIME;
        if (dataObj.has("ad_min_display_time")) {
            int ad_min_display_time = dataObj.getInt("ad_min_display_time");
            // Converts seconds to milliseconds, e.g. 6 becomes 6000, which equals the default.
            adMinDisplay = ad_min_display_time * 1000; // sec to ms
        }

        // Unlike the argument-based overload, this comparison also includes the minimum display
        // time.
        if (idle != getIdleTimeMillis() || maxDisplayAdsPerDay != getMaxDisplayAdsPerDay() ||
                status != (isEnabled() ? 1 : 0) || adsDisplayTimeSec != getAdsDisplayTimeMillis() ||
                adsDisplayIntervalTimeMillisSec != getAdsDisplayIntervalTimeMillis() ||
                configTrigger != (isTriggerCharCodeEnable() ? 1 : 0) || configTypingClose != (isCloseAdWhenTyping() ? 1 : 0) ||
                startInputDelayDisplayMillis != getStartInputDelayTimeMillis() || expiredImpressionPerDay != getExpiredImpressionPerDay() ||
                ad_expire_day != getExpiredAfterNoneClickDay() || adMinDisplay != getMinDisplayAdTime()) {

            setIdleTimeMillis(idle);
            setMaxDisplayAdsPerDay(maxDisplayAdsPerDay);
            setEnabled(status);
            setAdsDisplayTimeMillis(adsDisplayTimeSec);
            setAdsDisplayIntervalTimeMillis(adsDisplayIntervalTimeMillisSec);
            setTriggerCharCodeEnable(configTrigger);
            setCloseAdWhenTyping(configTypingClose);
            setStartInputDelayTimeMillis(startInputDelayDisplayMillis);
            setExpiredImpressionPerDay(expiredImpressionPerDay);
            setExpiredAfterNoneClickDay(ad_expire_day);
            setMinDisplayAdTime(adMinDisplay);
            notifyAdConfigChange();
        }
    }

    /**
     * The stored format and location are determined entirely by AdUtils.saveAdConfig.
     */
    public void saveCurrentAdConfig(final Context context) {
        writeCurrentConfigToStorage(context);
    }

    /**
     * Returns nothing itself; any effect on this instance comes from AdUtils.loadAdConfig.
     */
    public void getConfigFromPreference(Context context) {
        AdUtils.loadAdConfig(context);
    }

    public int getMaxDisplayAdsPerDay() {
        return mMaxDisplayAdsPerDay;
    }

    public void setMaxDisplayAdsPerDay(int maxDisplayAdsPerDay) {
        this.mMaxDisplayAdsPerDay = maxDisplayAdsPerDay;
    }

    public long getAdsDisplayIntervalTimeMillis() {
        return mAdsDisplayIntervalTimeMillis;
    }

    public void setAdsDisplayIntervalTimeMillis(long adsDisplayIntervalTimeMillis) {
        this.mAdsDisplayIntervalTimeMillis = adsDisplayIntervalTimeMillis;
    }

    public boolean isEnabled() {
        return mEnabled;
    }

    public void setEnabled(boolean enabled) {
        this.mEnabled = enabled;
    }

    /**
     * 1 enables and 0 disables ads; any other number applies ADS_ENABLE_DEFAULT (true) instead of
     * leaving the current value.
     */
    public void setEnabled(int enabled) {
        switch (enabled) {
            case ADS_ENABLE_VALUE:
                setEnabled(true);
                break;
            case ADS_DISABLE_VALUE:
                setEnabled(false);
                break;
            default:
                setEnabled(ADS_ENABLE_DEFAULT);
        }
    }

    /**
     * Holds whatever number the caller supplied; the JSON path stores the raw "display" value here
     * unconverted.
     */
    public long getAdsDisplayTimeMillis() {
        return mAdsDisplayTimeMillis;
    }

    public void setAdsDisplayTimeMillis(long adsDisplayTimeMillis) {
        this.mAdsDisplayTimeMillis = adsDisplayTimeMillis;
    }

    public long getIdleTimeMillis() {
        return mIdleTimeMillis;
    }

    public void setIdleTimeMillis(long idleTimeMillis) {
        this.mIdleTimeMillis = idleTimeMillis;
    }

    /**
     * Returns the same field as getAdsDisplayTimeMillis.
     */
    public long getAdsDisplayTime() {
        return mAdsDisplayTimeMillis;
    }

    private void writeCurrentConfigToStorage(Context context) {
        AdUtils.saveAdConfig(context);
    }

    /**
     * Returns the shared static path, which is null until createAdDirectory has run on any
     * instance.
     */
    public String getAdIconFolderDir() {
        return AD_ICON_FOLDER_PATH;
    }

    public boolean isTriggerCharCodeEnable() {
        return mTriggerCharCodeEnable;
    }

    public void setTriggerCharCodeEnable(boolean triggerCharCodeEnable) {
        mTriggerCharCodeEnable = triggerCharCodeEnable;
    }

    /**
     * 1 enables and 0 disables; any other number applies TRIGGER_CHAR_ENABLE_DEFAULT (false).
     */
    public void setTriggerCharCodeEnable(int triggerStatus) {
        switch (triggerStatus) {
            case TRIGGER_CHAR_ENABLE_VALUE:
                setTriggerCharCodeEnable(true);
                break;
            case TRIGGER_CHAR_DISABLE_VALUE:
                setTriggerCharCodeEnable(false);
                break;
            default:
                setTriggerCharCodeEnable(TRIGGER_CHAR_ENABLE_DEFAULT);
        }
    }

    public boolean isCloseAdWhenTyping() {
        return mCloseAdWhenTyping;
    }

    public void setCloseAdWhenTyping(boolean closeAdWhenTyping) {
        mCloseAdWhenTyping = closeAdWhenTyping;
    }

    /**
     * 1 enables and 0 disables; any other number applies ADS_CLOSE_WHEN_TYPING_DEFAULT (false).
     */
    public void setCloseAdWhenTyping(int closeAdWhenTyping) {
        switch (closeAdWhenTyping) {
            case AD_CLOSE_WHEN_TYPING_ENABLE_VALUE:
                setCloseAdWhenTyping(true);
                break;
            case AD_CLOSE_WHEN_TYPING_DISABLE_VALUE:
                setCloseAdWhenTyping(false);
                break;
            default:
                setCloseAdWhenTyping(ADS_CLOSE_WHEN_TYPING_DEFAULT);
        }
    }


    public void setStartInputDelayTimeMillis(long startInputDelayTimeMillis) {
        this.mStartInputDelayTimeMillis = startInputDelayTimeMillis;
    }

    public long getStartInputDelayTimeMillis() {
        return mStartInputDelayTimeMillis;
    }

    /**
     * The listener runs synchronously on the thread that called updateCurrentAdConfig, after all
     * fields are set. Nothing happens if no listener is registered.
     */
    private void notifyAdConfigChange() {
        if (mListener != null) {
            mListener.onAdConfigChange();
        }
    }

    public long getExpiredImpressionPerDay() {
        return mExpiredImpressionPerDay;
    }

    public void setExpiredImpressionPerDay(long expiredDisplayPerDay) {
        this.mExpiredImpressionPerDay = expiredDisplayPerDay;
    }

    public long getExpiredAfterNoneClickDay() {
        return mExpiredAfterNoneClickDay;
    }

    public void setExpiredAfterNoneClickDay(long mExpiredAfterNoneClickDay) {
        this.mExpiredAfterNoneClickDay = mExpiredAfterNoneClickDay;
    }

    /**
     * Implemented by whatever needs to react to a changed config; there is a single callback with
     * no arguments, so the receiver must read the new values from this instance.
     */
    public interface AdConfigListener {
        void onAdConfigChange();
    }

    public void setListener(AdConfigListener listener) {
        mListener = listener;
    }

    /**
     * Clears the only listener; later updates still change fields but notify no one.
     */
    public void removeListener() {
        mListener = null;
    }

    public long getMinDisplayAdTime() {
        return mMinDisplayAdTime;
    }

    /**
     * Written only by the JSON update path and by direct callers of this setter.
     */
    public void setMinDisplayAdTime(long minDisplayAdTime) {
        this.mMinDisplayAdTime = minDisplayAdTime;
    }

    @Override
    public String toString() {
        // Includes the listener's own toString plus every setting field, but not the static icon
        // folder path.
        return "AdConfig{" +
                "mListener=" + mListener +
                ", mMaxDisplayAdsPerDay=" + mMaxDisplayAdsPerDay +
                ", mAdsDisplayIntervalTimeMillis=" + mAdsDisplayIntervalTimeMillis +
                ", mAdsDisplayTimeMillis=" + mAdsDisplayTimeMillis +
                ", mIdleTimeMillis=" + mIdleTimeMillis +
                ", mStartInputDelayTimeMillis=" + mStartInputDelayTimeMillis +
                ", mExpiredImpressionPerDay=" + mExpiredImpressionPerDay +
                ", mExpiredAfterNoneClickDay=" + mExpiredAfterNoneClickDay +
                ", mMinDisplayAdTime=" + mMinDisplayAdTime +
                ", mEnabled=" + mEnabled +
                ", mTriggerCharCodeEnable=" + mTriggerCharCodeEnable +
                ", mCloseAdWhenTyping=" + mCloseAdWhenTyping +
                '}';
    }
}
