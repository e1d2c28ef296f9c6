/*
 * Syncs ads with the ad server over wifi: onHandleIntent posts a signed report of the last five
 * days' unreported ad logs, reads the gzip JSON reply, saves its config and each ad that fits this
 * device's Android and keyboard versions, and prunes ads, logs and icons the reply no longer
 * lists. Icon URLs of new or updated ads are queued in mIconUrls while parsing and fetched
 * afterwards by downloadImageToStorage. Both scheduling methods build the same action and request
 * code, so each alarm replaces the one before. A successful run saves its start time and books the
 * next run a day later.
 */
package com.quadeno.labankey.service.ad;

import android.app.AlarmManager;
import android.app.DownloadManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Installation;
import com.quadeno.inputmethod.labankey.LatinIME;
import com.quadeno.inputmethod.labankey.Servers;
import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.FileUtils;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.ads.AdConfig;
import com.quadeno.labankey.ads.content.data.AdFrequencyTracker;
import com.quadeno.labankey.ads.content.data.AdsData;
import com.quadeno.labankey.ads.content.data.AdsDb;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.ads.controller.AdsController;
import com.quadeno.labankey.ads.controller.AdsWordBuffer;
import com.quadeno.labankey.billing.BillingHelper;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;
import com.quadeno.labankey.report.actionloglib.NetworkUtils;
import com.quadeno.labankey.report.actionloglib.RESTUtility;
import com.quadeno.labankey.report.adlog.AdKeyPackageLog;
import com.quadeno.labankey.report.adlog.AdLog;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.report.adlog.AdUtils;
import com.quadeno.labankey.report.adlog.AdViewAndNetworkLog;
import com.quadeno.labankey.service.ScheduleService;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.zip.GZIPInputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdvertisementService extends ScheduleService {
    /**
     * Action set on every intent this service builds; together with AD_SERVICE_REQUEST_CODE it
     * makes all scheduling calls resolve to one PendingIntent.
     */
    public final static String AD_SCHEDULE_WORK = "AdvertisementService.SCHEDULE_WORK";

    private DownloadManager mDownloadManager;
    /**
     * Icons to fetch in the current run; reset at the start of each onHandleIntent and read only
     * by downloadImageToStorage, which must run after the parsing loop has filled it.
     */
    private ArrayList<AdIconData> mIconUrls;
    
    /**
     * Keys written into the report JSON and the POST parameters; the AD_* names further down are
     * keys read from the server reply.
     */
    public static final String DEVICE_ID = "device_id";
    public static final String VERSION_CODE = "version_code";
    public static final String VERSION_NAME = "version_name";
    public static final String DEVICE_NAME = "device_name";
    public static final String DEVICE_ZID = "zid";
    public static final String SCREEN = "screen";
    public static final String AD_REPORT_ADS = "ads";
    public static final String DATE = "date";
    public static final String ARRAY = "array";
    public static final String TIME_STAMP = "time";
    public static final String HASH = "hash";
    public static final String UNIQUE_ID = "unique_id";
    public static final String DATA = "data";
    public static final String DEVICE = "device";
    public static final String PREMIUM = "premium";
    /**
     * Same string as AD_REPORT_ADS, but read from the reply rather than written into the report.
     */
    public static final String AD_ARRAY_DATA = "ads";
    /**
     * The reply must carry this key, otherwise the run stops before any local data is cleared or
     * the next run is booked.
     */
    public static final String AD_STATUS = "status";
    public static final String AD_ID = "id";
    public static final String AD_TARGET_APPS = "apps";
    public static final String AD_TYPE = "type";
    public static final String AD_DISPLAY_TIME = "disptime";
    public static final String AD_START_TIME = "start";
    public static final String AD_END_TIME = "end";
    public static final String AD_UPDATE_TIME = "updatetime";
    public static final String AD_MIN_DISPLAY_TIME = "ad_min_display_time";
    public static final String AD_EXPIRED_AFTER_NONE_CLICK_DAY = "ad_expire_day";
    public static final String AD_EXPIRED_IMPRESSION_PER_DAY = "ad_expire_impression_per_day";
    public static final String AD_KEYWORDS = "keywords";
    public static final String AD_TARGET_USER = "target_user";
    public static final String AD_TITLE = "title";
    public static final String AD_PRIORITY = "prior";
    public static final String AD_LBKEY_MIN_VERSION = "version_min";
    public static final String AD_LBKEY_MAX_VERSION = "version_max";
    public static final String AD_ANDROID_MIN_VERSION = "android_min";
    public static final String AD_ANDROID_MAX_VERSION = "android_max";
    public static final String AD_NETWORK_TYPE = "network_type";
    public static final String AD_IMAGE_URL = "image";
    public static final String AD_URL = "url";
    public static final String AD_MAX_DISPLAY_PER_DAY = "maxdisplayperday";
    public static final String AD_MAX_CLICK_COUNT = "maxclick";
    public static final String AD_CONFIG_STATUS = "status";
    public static final String AD_CONFIG_TRIGGER_CHAR = "show_when_sentence_end";
    public static final String AD_CONFIG_MAX_OF_DAY = "max_of_day";
    public static final String AD_CONFIG_DELAY = "delay";
    public static final String AD_CONFIG_DISPLAY = "display";
    public static final String AD_START_INPUT_DELAY_DISPLAY = "start_delay_show";
    public static final String AD_CONFIG_CLOSE_WHEN_TYPING = "close_when_type";
    public static final String AD_APP_VERSION_CODE = "appversion";
    public static final String AD_APP_PKG_NAME = "apppackage";
    public static final String AD_DISPLAY_TYPE = "disptype";
    public static final String AD_CONFIG_IDLE = "idle";

    /**
     * Shared by both scheduling methods so they reuse one PendingIntent instead of stacking
     * alarms.
     */
    public static final int AD_SERVICE_REQUEST_CODE = 1441;

    /**
     * Public no-argument constructor, which Android needs to instantiate the service itself.
     */
    public AdvertisementService() {
        this(AdvertisementService.class.getSimpleName());
    }

    public AdvertisementService(String name) {
        super(AdvertisementService.class.getSimpleName());
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        // With START_STICKY the system may restart the service after killing it and pass a null
        // intent, which onHandleIntent ignores.
        return START_STICKY;
    }

    /**
     * Explicit intent to this class; because action and component match on every call,
     * PendingIntent.getService returns the same pending intent each time.
     */
    public static Intent createIntent(Context context, String action) {
        return new Intent(context, AdvertisementService.class).setAction(action);
    }

    @Override
    public void doScheduleWork(Context context) {
        Intent requestIntent = createIntent(context, AD_SCHEDULE_WORK);
        // Starts a run at once, without an alarm.
        context.startService(requestIntent);
    }

    /**
     * whenToStart is an absolute wall-clock time in milliseconds, not a delay; the existing alarm
     * is cancelled first, so only the latest call takes effect.
     */
    @Override
    public void scheduleNextRun(Context context, long whenToStart) {
        Intent requestIntent = createIntent(context, AD_SCHEDULE_WORK);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, AD_SERVICE_REQUEST_CODE, requestIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        // RTC alarms do not wake a sleeping device; the run is delivered once the device is awake.
        alarmManager.set(AlarmManager.RTC, whenToStart, pendingIntent);
    }

    /**
     * Relative form of scheduleNextRun: a call with 15000 at wall time T books the run for T +
     * 15000, replacing any alarm already set by either method.
     */
    public static void scheduleNexRunAfterMillisecond(Context context, long millisecond) {
        Intent requestIntent = createIntent(context, AD_SCHEDULE_WORK);
        PendingIntent pendingIntent =
                PendingIntent.getService(context, AD_SERVICE_REQUEST_CODE, requestIntent,
                        PendingIntent.FLAG_UPDATE_CURRENT);

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(pendingIntent);
        alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + millisecond, pendingIntent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Covers the null intent a sticky restart delivers.
        if (intent == null) {
            return;
        }
        // The ad service runs on wifi only
        if (NetworkUtils.isWifiConnected(this) == false) {
            // Leaving here saves no run time and books no alarm, so the connectivity receiver's
            // one-day check lets a later broadcast try again.
            return;
        }
        // Clears the old icon folder, labankey/aIcon under the app's files dir, before each sync.
        tryToDeletePreviousAdIconFolder();
        mIconUrls = new ArrayList<AdIconData>();
        // The capacity is only a starting size; six parameters are added below.
        List<NameValuePair> parameters = new ArrayList<NameValuePair>(1);

        // A null or empty device id becomes "" so the hash and the DEVICE parameter always get a
        // string.
        String deviceId = LoggerUtils.getDeviceIMEI(this);;
        Resources resources = this.getResources();
        String originKey = resources.getString(R.string.ad_sk);
        // Captured once and reused as the request timestamp, the saved run time, the ad log date
        // and the base of the next alarm.
        final long now = System.currentTimeMillis();
        String timeStamp = now + "";
        if (TextUtils.isEmpty(deviceId)) {
            deviceId = "";
        }

        try {
            // Hash built from the resource key, device id and the same timestamp string that is
            // sent as TIME_STAMP, so the two values match.
            String hash = LabanKeyUtils.getLogKey(originKey, deviceId, timeStamp);

            parameters.add(new BasicNameValuePair(DEVICE, deviceId));
            parameters.add(new BasicNameValuePair(UNIQUE_ID, Installation.id(this)));
            parameters.add(new BasicNameValuePair(TIME_STAMP, timeStamp));
            parameters.add(new BasicNameValuePair(HASH, hash));

            //Report data
            parameters.add(new BasicNameValuePair(DATA, createReportAdsLog(this, deviceId).toString()));
            parameters.add(new BasicNameValuePair(PREMIUM, BillingHelper.isPremium(getApplicationContext()) + ""));

            HttpResponse response = RESTUtility.postWithCharsetUTF8(AdConfig.getServerUrl(), parameters, null, 30000);
            HttpEntity entity = response.getEntity();

            // Only a gzip-encoded entity is read; any other reply ends the run without saving the
            // run time or booking the next alarm.
            if (AdUtils.isGzipResponse(entity) && entity != null) {
                InputStream inputStream = entity.getContent();
                BufferedReader rd =
                        new BufferedReader(new InputStreamReader(new GZIPInputStream(inputStream)));

                StringBuilder data = new StringBuilder();
                String content;
                try {
                    // Lines are joined without separators, which JSON parsing tolerates because
                    // newlines are only whitespace between tokens.
                    while ((content = rd.readLine()) != null) {
                        data.append(content);
                    }
                } finally {
                    rd.close();
                }

                JSONObject dataObj = new JSONObject(data.toString());
                if (dataObj != null) {
                    if (!dataObj.has(AD_STATUS)) {
                        return;
                    }
                    // The report sent in this request held the logs gathered up to now; clearing
                    // them only after a reply with a status key means a failed request leaves them
                    // for the next report.
                    clearAdLogDataExceptLimitClickAd(this);
                    AdLogUtils.clearKeywordAndPackageAdLog(this);
                    AdLogUtils.clearViewAbilityAdLog(this);

                    // Config is applied and saved before the ads are parsed, so the default
                    // display time and the isEnabled check below read the new values.
                    AdConfig.getInstance().updateCurrentAdConfig(dataObj);
                    AdConfig.getInstance().saveCurrentAdConfig(this);

                    int currentAndroidVersion = Build.VERSION.SDK_INT;
                    int currentLbkeyVersion = LoggerUtils.getVersionCode(this, "com.quadeno.inputmethod.labankey");


                    // Values returned by insertOrUpdateAdvertisement for each stored ad; this is
                    // the keep list for every prune call after the loop.
                    ArrayList<Long> newAdId = new ArrayList<Long>();

                    // A reply without the ads key leaves stored ads untouched, yet the run time is
                    // still saved and the next run booked.
                    if (dataObj.has(AD_ARRAY_DATA)){
                        JSONArray arrAds = dataObj.getJSONArray(AD_ARRAY_DATA);
                        // An empty ads array wipes all stored ads, their logs and every icon file.
                        if (arrAds == null || arrAds.length() == 0) {
                            AdsDb.getInstance(this).removeAllAds();
                            AdsDb.getInstance(this).deleteAdLogsBeforeTime(System.currentTimeMillis());
                            AdUtils.removeAllFilesInsideDirectory(AdConfig.AD_ICON_FOLDER_PATH);
                        } else {
                            for (int i = 0; i < arrAds.length(); i++) {
                                JSONObject jsObj = arrAds.getJSONObject(i);
                                Advertisement ad = Advertisement.createFromJson(jsObj);
                                if (ad != null) {
                                    if (isValidToStoreInDatabase(ad, currentAndroidVersion, currentLbkeyVersion)) {
                                        // A duration of 0 means the ad uses the configured default
                                        // display time.
                                        if (ad.getDuration() == 0) {
                                            ad.setDuration((int) AdConfig.getInstance().getAdsDisplayTime());
                                        }
                                        // The last close time is local state the server does not
                                        // send, so it is copied from the stored row before the row
                                        // is overwritten.
                                        Advertisement oldAdInfo = AdsDb.getInstance(this).getAdById(ad.getId());
                                        if (oldAdInfo != null) {
                                            ad.setLastCloseTime(oldAdInfo.getLastCloseTime());
                                        }
                                        long adRow = AdsDb.getInstance(this).insertOrUpdateAdvertisement(ad);
                                        // Only a positive return counts as stored; a rejected ad
                                        // is left out of the keep list and gets pruned.
                                        if (adRow > 0) {
                                            newAdId.add(adRow);
                                            // getString throws if the ad has no image key, which
                                            // ends the whole run in the outer catch.
                                            String iconUrl = jsObj.getString(AD_IMAGE_URL);
                                            if (!TextUtils.isEmpty(iconUrl)) {
                                                //Download icon when the ad is new or has been updated
                                                if (oldAdInfo == null || oldAdInfo.getUpdateTime() < ad.getUpdateTime()) {
                                                    mIconUrls.add(new AdIconData(ad.getId() + "", iconUrl));
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            // Icons are fetched only after the loop, then everything whose id is
                            // not in newAdId is deleted from the database and the icon folder.
                            downloadImageToStorage();
                            AdsDb.getInstance(this).deleteAdLogsExceptAdId(newAdId);
                            AdsDb.getInstance(this).deleteAdsExceptIds(newAdId);
                            AdsDb.getInstance(this).deleteAdTrackerLogsExceptAdId(newAdId);
                            AdUtils.removeAdIconFilesExcept(AdConfig.AD_ICON_FOLDER_PATH, newAdId);

                            // In-memory ad state is rebuilt only when the freshly saved config is
                            // enabled.
                            if (AdConfig.getInstance().isEnabled()) {
                                AdFrequencyTracker.getInstance().updateExpiredAd(this);
                                AdsData.getInstance().initAds(this);
                                AdsWordBuffer.getInstance().setListener(AdsController.getInstance().getAdsWordBufferListener());
                                // An unconditional ad already chosen is kept; a new one is
                                // searched for only when none is set.
                                if (AdsController.getInstance().getUnconditionalAd() == null) {
                                    AdsController.getInstance().findNextUnconditionalAd(this);
                                }
                            }
                        }
                    }
                    // The connectivity receiver compares this saved time with the current time to
                    // decide whether to queue another run.
                    AdUtils.saveLastTimeAdServiceRun(this, now);
                    LatinIME.setAdLastRunTime(now);
                    //Create AdLog for ads data before rescheduling next run
                    AdLogUtils.createAdLogForDate(this, now);

                    // 24 h after this run started.
                    scheduleNextRun(this, now + AlarmManager.INTERVAL_DAY);
                }
            }
        } catch (Exception e) {
            // Network, JSON and database failures all end here; the run time is not saved, so a
            // later connectivity broadcast can start a retry.
            CrashLogger.logException(e);
        }
    }

    /**
     * For each queued icon: skip an empty URL or a file already on disk, fetch the mapped URL,
     * skip any status but 200, and stream the body into the file named after the ad id.
     */
    private void downloadImageToStorage() {
        InputStream is = null;
        FileOutputStream os = null;

        try {
            if (mIconUrls != null && !mIconUrls.isEmpty()) {
                for (AdIconData adIconData : mIconUrls) {
                    /* ad icon */
                    File iconFile = null;
                    try {
                        String imageUrl = adIconData.getAdIconUrl();
                        if (TextUtils.isEmpty(imageUrl)) {
                            continue;
                        }

                        String imagePath = AdUtils.getAdIconAbsolutePath(Long.valueOf(adIconData.getAdId()));
                        iconFile = new File(imagePath);
                        if (iconFile.exists()) {
                            continue;
                        }

                        // The ad's image URL passes through Servers.map before the connection is
                        // opened.
                        URL url = new URL(Servers.map(imageUrl));
                        HttpURLConnection con = (HttpURLConnection) url.openConnection();
                        // Setting Accept-Encoding explicitly stops Android's HttpURLConnection
                        // from requesting gzip itself, so the bytes written are the body as
                        // served.
                        con.addRequestProperty("Accept-Encoding", "");
                        con.setDoInput(true);
                        con.setUseCaches(false);
                        // Ten seconds each for connecting and reading; a timeout raises an
                        // IOException and the partly written file is removed.
                        con.setConnectTimeout(10000);
                        con.setReadTimeout(10000);
                        int responseCode = con.getResponseCode();
                        if (responseCode != HttpURLConnection.HTTP_OK) {
                            continue;
                        }

                        is = con.getInputStream();
                        os = new FileOutputStream(iconFile);

                        byte[] bytes = new byte[1024];
                        int count = -1;
                        // Copies in 1024-byte chunks until read returns -1; a zero-length read
                        // writes nothing.
                        while ((count = is.read(bytes)) != -1) {
                            if (count == 0) {
                                continue;
                            }
                            os.write(bytes, 0, count);
                        }
                    } catch (IOException ioe) {
                        // Drop a partly written icon so a later run fetches it again
                        if (os != null && iconFile != null) {
                            FileUtils.safeCloseStream(os);
                            os = null;
                            iconFile.delete();
                        }
                    } finally {
                        FileUtils.safeCloseStream(is);
                        FileUtils.safeCloseStream(os);
                        is = null;
                        // Both streams are closed and nulled on every iteration, so the next icon
                        // starts clean and the outer finally usually has nothing left to close.
                        os = null;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            FileUtils.safeCloseStream(is);
            FileUtils.safeCloseStream(os);

        }
    }
    
    /**
     * Builds the report: device fields plus an ads array with one object per past day that has
     * unreported logs, each holding the date and entries shaped [adId, displays, clicks, closes,
     * pkgArray, kwArray, viewArray].
     */
    public JSONObject createReportAdsLog(Context context, String deviceId) throws JSONException {
        JSONObject reportDataObj = new JSONObject();
        int versionCode = LoggerUtils.getVersionCode(context, "com.quadeno.inputmethod.labankey");
        String version = LoggerUtils.getVersionName(context, "com.quadeno.inputmethod.labankey");
        reportDataObj.put(DEVICE_ID, deviceId + "");
        reportDataObj.put(VERSION_CODE, versionCode + "");
        reportDataObj.put(VERSION_NAME, version);
        reportDataObj.put(DEVICE_NAME, LabanKeyUtils.getDeviceName());
        reportDataObj.put(SCREEN, LabanKeyUtils.getScreenSize(context));
        JSONArray adsArray = new JSONArray();
        long currentTime = System.currentTimeMillis();
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(currentTime);

        // Report the logs of the last 5 days
        for (int i = 1; i <= 5; i++) {
            // Exact offsets from the current instant, not midnights: with i from 1 to 5 the
            // queries get times one to five days before now, and today is never queried.
            long date = calendar.getTimeInMillis() - i * (60 * 60 * 24 * 1000L);
            JSONObject dateReportObj = new JSONObject();
            dateReportObj.put(DATE, date);
            JSONArray arrayData = new JSONArray();
            // Logs already marked as reported are left out, so each day's counts are sent once.
            List<AdLog> adLogs = AdsDb.getInstance(context).queryAllAdLogOfDayExceptReportedLog(date);

            if (adLogs != null && !adLogs.isEmpty()) {
                for (AdLog adLog : adLogs) {
                    JSONArray array = new JSONArray();
                    array.put(adLog.getAdId());
                    array.put(adLog.getDisplayCount());
                    array.put(adLog.getClickCount());
                    array.put(adLog.getCloseCount());

                    //pkg
                    List<AdKeyPackageLog> adPackageLogs =
                            AdsDb.getInstance(context).queryAllAdLogPkgOfDay(date, adLog.getAdId());
                    JSONArray pkgArray = new JSONArray();
                    if (adPackageLogs != null && !adPackageLogs.isEmpty()) {

                        for (AdKeyPackageLog adPackageLog : adPackageLogs) {
                            // Each package entry is [reason, impressions, clicks]; keyword entries
                            // below have the same shape.
                            JSONArray pkgData = new JSONArray();
                            pkgData.put(adPackageLog.getReason());
                            pkgData.put(adPackageLog.getImpression());
                            pkgData.put(adPackageLog.getClick());
                            pkgArray.put(pkgData);
                        }
                    }

                    //kw
                    List<AdKeyPackageLog> adKeywordLogs =
                            AdsDb.getInstance(context).queryAllAdLogKeywordOfDay(date, adLog.getAdId());
                    JSONArray kwArray = new JSONArray();
                    if (adKeywordLogs != null && !adKeywordLogs.isEmpty()) {

                        for (AdKeyPackageLog adKeywordLog : adKeywordLogs) {
                            JSONArray kwData = new JSONArray();
                            kwData.put(adKeywordLog.getReason());
                            kwData.put(adKeywordLog.getImpression());
                            kwData.put(adKeywordLog.getClick());
                            kwArray.put(kwData);
                        }
                    }

                    List<AdViewAndNetworkLog> viewAbilityLogs = AdsDb.getInstance(context).queryAllViewAbilityLogOfDay(date, adLog.getAdId());
                    JSONArray viewArray = new JSONArray();
                    if (viewAbilityLogs != null && !viewAbilityLogs.isEmpty()) {
                        // Four values per view log are appended flat into one array, so two logs
                        // give eight values with no nesting.
                        for (AdViewAndNetworkLog viewLog: viewAbilityLogs) {
                            viewArray.put(viewLog.getViewAbility());
                            viewArray.put(viewLog.getWifiClick());
                            viewArray.put(viewLog.getMobileDataClick());
                            viewArray.put(viewLog.getNoNetWorkClick());
                        }
                    }

                    array.put(pkgArray);
                    array.put(kwArray);
                    array.put(viewArray);
                    arrayData.put(array);
                }

                // A day is added only when it has logs, so the ads array can hold anywhere from
                // zero to five day objects.
                dateReportObj.put(ARRAY, arrayData);
                adsArray.put(dateReportObj);
            }
        }

        reportDataObj.put(AD_REPORT_ADS, adsArray);

        return reportDataObj;
    }

    private void clearAdLogDataExceptLimitClickAd(Context context) {
        // Both calls take a fresh current time, a little later than the run's own start time.
        AdsDb.getInstance(context).deleteAdLogsExceptLimitClickAllDayBeforeTime(System.currentTimeMillis());
        AdsDb.getInstance(context).markReportedLogBeforeTime(System.currentTimeMillis());
    }

    /**
     * Example: an ad with Android min 21 and max 0 is rejected on SDK 19 and passes the Android
     * check on SDK 28. When all four bounds are 0 it is accepted at once; otherwise a max of 0
     * means no upper Android limit, and the keyboard version check is left to the ad itself.
     */
    private boolean isValidToStoreInDatabase(Advertisement ad, int userOsVersion, int userLbkeyVersion) {
        if (ad.getMinLbkeyVersion() == 0 && ad.getMaxLbkeyVersion() == 0 &&
                ad.getMinAndroidVersion() == 0 && ad.getMaxAndroidVersion() == 0) {
            return true;
        }

        if (ad.getMinAndroidVersion() > userOsVersion ||
                (ad.getMaxAndroidVersion() != 0 && ad.getMaxAndroidVersion() < userOsVersion)) {
            return false;
        }

        if (!ad.isValidWithLbkeyVersion(userLbkeyVersion)) {
            return false;
        }

        return true;
    }
    
    /**
     * Only direct children are deleted before the folder itself; any failure, including a null
     * listing, is ignored by the empty catch.
     */
    private void tryToDeletePreviousAdIconFolder() {
        try {
            String adFolderPath = getFilesDir().getAbsolutePath() +
                    File.separator + "labankey" + File.separator +
                    "aIcon";

            File adFolder = new File(adFolderPath);
            if (adFolder.exists() && adFolder.isDirectory()) {
                String[] children = adFolder.list();
                for (int i = 0; i < children.length; i++) {
                    new File(adFolder, children[i]).delete();
                }
                adFolder.delete();
            }
        } catch (Exception e) {
        }
    }    

    /**
     * One queued icon download: the ad id kept as text, later parsed back to a long to build the
     * file path, and the icon URL from the reply.
     */
    private class AdIconData {
        String adId;
        String adIconUrl;
        
        public AdIconData(String id, String url) {
            adId = id;
            adIconUrl = url;
        }
        
        public String getAdId() {
            return adId;
        }
        
        public String getAdIconUrl() {
            return adIconUrl;
        }
    }
}
