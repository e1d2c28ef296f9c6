/*
 * Stores advertisements and their per-day usage counters in one SQLite database, shared through a
 * lazily created singleton. Each nested contract class holds one table's column names, its CREATE
 * statement, a populateEntry that turns a cursor row into a model object by column index, and a
 * genValues that turns a model object into ContentValues. The public methods first check that the
 * database opened, then insert, update, query or delete through those contracts, returning -1, 0,
 * null, an empty list or nothing when it did not. The counter tables keep one row per ad per day
 * key from AdLogUtils.getStartDateTimeOfDayInMillis, so times within the same day share a row. The
 * insert-or-update methods look up that day's row first, then either insert a new row or add to
 * its counts.
 */
package com.quadeno.labankey.ads.content.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.ads.content.model.Advertisement;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;
import com.quadeno.labankey.report.adlog.AdFrequency;
import com.quadeno.labankey.report.adlog.AdKeyPackageLog;
import com.quadeno.labankey.report.adlog.AdLog;
import com.quadeno.labankey.report.adlog.AdLogUtils;
import com.quadeno.labankey.report.adlog.AdViewAndNetworkLog;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one writable database handle that every caller shares. None of the methods here close it,
 * so any change that closes it must also clear or reopen mDb.
 */
public class AdsDb {

    /**
     * Volatile so that in the double-checked locking below, a thread that skips the synchronized
     * block still sees a fully built instance rather than a partly constructed one.
     */
    private static volatile AdsDb sInstance = null;
    private SQLiteDatabase mDb = null;

    /**
     * The first call creates the instance and later calls reuse it. Only the application context
     * is passed on, so a short-lived context from the first caller is never held.
     */
    public static AdsDb getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AdsDb.class) {
                // Checked again under the lock because two threads can both see null before
                // entering the block; only the first one to take the lock builds the instance.
                if (sInstance == null) {
                    sInstance = new AdsDb(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * getWritableDatabase is where SQLiteOpenHelper runs onCreate or onUpgrade on first open. If
     * that throws, mDb stays null, and every method then returns its default instead of failing.
     */
    private AdsDb(Context context) {
        try{
            mDb = new AdDbOpenHelper(context.getApplicationContext()).getWritableDatabase();
        }catch(Exception e){
            mDb = null;
        }
    }

    /**
     * Every method calls this first. A false result means the constructor could not open the file,
     * and it stays false for the life of the instance.
     */
    private boolean isValidDbConnection() {
        return (mDb != null);
    }

    /**
     * Holds the columns shared by all tables. Each subclass declares its own QUERY_PROJECTIONS,
     * which hides this array, and each populateEntry reads indexes in the order of its own
     * subclass's array, not this one.
     */
    private static class BaseAdContract implements BaseColumns {

        static final String AD_ID = "_adId";

        static final String VERSION_CODE = "_versionCode";

        static final String VERSION_NAME = "_versionName";

        static final String TIME = "_time";

        static final String ORDER_BY_ID_ASC = AD_ID + " ASC";

        static final String ORDER_BY_ID_DESC = AD_ID + " DESC";

        static final String[] QUERY_PROJECTIONS = {
                _ID,
                AD_ID,
                VERSION_CODE,
                VERSION_NAME,
                TIME
        };
    }

    /**
     * Describes the adTbl table, with one row per advertisement keyed by its ad id. It is the only
     * table whose rows are replaced whole rather than counted into.
     */
    public static class AdContentContract extends BaseAdContract {

        static final String KEYWORDS = "_keywords";

        static final String STATUS = "_status";

        static final String DISPLAY_TYPE = "_displayType";

        static final String TYPE = "_type";

        static final String URL = "_url";

        static final String PRIORITY = "_priority";

        static final String TITLE = "_title";

        static final String TARGET_APPS = "_targetApps";

        static final String START_TIME = "_startTime";

        static final String END_TIME = "_endTime";

        static final String DURATION = "_duration";

        static final String MAX_DISPLAY_PER_DAY = "_displayPerDay";

        static final String UPDATE_TIME = "_updateTime";

        static final String MAX_CLICK = "_maxClick";

        /**
         * Unlike the other column names, these two are public, and genValues below does not put
         * them itself.
         */
        public static final String APP_PACKAGE_NAME = "_appPkgName";

        public static final String APP_VERSION_CODE = "_appVersion";

        static final String MIN_LBKEY_VERSION = "_minKeyVersion";

        static final String MAX_LBKEY_VERSION = "_maxKeyVersion";

        static final String LAST_CLOSE_TIME = "_lastClose";

        static final String TARGET_USER = "_targetUser";
        /**
         * Added by the version 7 upgrade through ALTER TABLE with the same type and default, so
         * new and upgraded databases end up with the same column.
         */
        static final String NETWORK_TYPE = "_nwtype";

        static final String TABLE = "adTbl";

        /**
         * The order here is a contract with populateEntry, which reads by position. Inserting a
         * name mid-array shifts every later index, so append new columns at the end and update
         * populateEntry with them.
         */
        static final String[] QUERY_PROJECTIONS = {
                AD_ID,
                KEYWORDS,
                STATUS,
                DISPLAY_TYPE,
                TYPE,
                URL,
                PRIORITY,
                TITLE,
                TARGET_APPS,
                START_TIME,
                END_TIME,
                DURATION,
                MAX_DISPLAY_PER_DAY,
                UPDATE_TIME,
                MAX_CLICK,
                APP_PACKAGE_NAME,
                APP_VERSION_CODE,
                VERSION_NAME,
                VERSION_CODE,
                MIN_LBKEY_VERSION,
                MAX_LBKEY_VERSION,
                LAST_CLOSE_TIME,
                TARGET_USER,
                NETWORK_TYPE
        };

        /**
         * The ad id is the primary key, so insertWithOnConflict with CONFLICT_REPLACE in
         * insertOrUpdateAdvertisement swaps out the whole row for an existing id. The columns from
         * _updateTime on may be NULL, and the last three default to 0.
         */
        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                AD_ID + " INTEGER PRIMARY KEY NOT NULL, " +
                KEYWORDS + " TEXT NOT NULL, " +
                STATUS + " INTEGER NOT NULL, " +
                DISPLAY_TYPE + " INTEGER NOT NULL, " +
                TYPE + " INTEGER NOT NULL, " +
                URL + " TEXT NOT NULL, " +
                PRIORITY + " INTEGER NOT NULL, " +
                TITLE + " TEXT NOT NULL, " +
                TARGET_APPS + " TEXT NOT NULL, " +
                START_TIME + " INTEGER NOT NULL, " +
                END_TIME + " INTEGER NOT NULL, " +
                DURATION + " INTEGER NOT NULL, " +
                MAX_DISPLAY_PER_DAY + " INTEGER NOT NULL, " +
                UPDATE_TIME + " INTEGER , " +
                MAX_CLICK + " INTEGER , " +
                APP_PACKAGE_NAME + " TEXT , " +
                APP_VERSION_CODE + " INTEGER , " +
                VERSION_NAME + " TEXT , " +
                VERSION_CODE + " INTEGER, " +
                MIN_LBKEY_VERSION + " INTEGER, " +
                MAX_LBKEY_VERSION + " INTEGER , " +
                LAST_CLOSE_TIME + " INTEGER DEFAULT 0, " +
                TARGET_USER + " INTEGER DEFAULT 0, " +
                NETWORK_TYPE + " INTEGER DEFAULT 0 " +
                ")";

        public AdContentContract() {
        }

        /**
         * Builds an Advertisement from a row read with AdContentContract.QUERY_PROJECTIONS. Every
         * index used below must match that array's order, for example index 10 is END_TIME.
         */
        static Advertisement populateEntry(Cursor cursor) {
            // Advertisement.create receives the display-type value from index 3 first, and every
            // later setter acts on the object it returns.
            Advertisement advertisement = Advertisement.create(cursor.getInt(3));
            advertisement.setId(cursor.getLong(0));
            advertisement.setKeywords(cursor.getString(1));
            advertisement.setStatus(cursor.getInt(2));
            advertisement.setType(cursor.getInt(4));
            advertisement.setUrl(cursor.getString(5));
            advertisement.setPriority(cursor.getInt(6));
            advertisement.setTitle(cursor.getString(7));
            advertisement.setTargetAppPackage(cursor.getString(8));
            advertisement.setStartTime(cursor.getLong(9));
            advertisement.setEndTime(cursor.getLong(10));
            advertisement.setDuration(cursor.getInt(11));
            advertisement.setDisplayPerDay(cursor.getInt(12));
            advertisement.setUpdateTime(cursor.getLong(13));
            advertisement.setMaxClick(cursor.getInt(14));
            // Indexes 15 to 18 (app package, app version, version name, version code) are not read
            // here. Instead the whole cursor is handed to setAdditionalInfo, which sits between
            // the reads of index 14 and index 19.
            advertisement.setAdditionalInfo(cursor);
            advertisement.setMinLbkeyVersion(cursor.getInt(19));
            advertisement.setMaxLbkeyVersion(cursor.getInt(20));
            advertisement.setLastCloseTime(cursor.getLong(21));
            advertisement.setTargetUser(cursor.getInt(22));
            advertisement.setNetworkType(cursor.getInt(23));
            return advertisement;
        }

        /**
         * Produces the values for insert, update and replace of one ad. The display type is stored
         * as getReactTypeInt, which populateEntry later passes back to Advertisement.create.
         */
        static ContentValues genValues(Advertisement advertisement) {
            ContentValues values = new ContentValues();
            values.put(AD_ID, advertisement.getId());
            values.put(KEYWORDS, advertisement.getKeywordsString());
            values.put(STATUS, advertisement.getStatus());
            values.put(DISPLAY_TYPE, advertisement.getDisplayType().getReactTypeInt());
            values.put(TYPE, advertisement.getType().getTypeInt());
            values.put(URL, advertisement.getUrl());
            values.put(PRIORITY, advertisement.getPriority());
            values.put(TITLE, advertisement.getTitle());
            values.put(TARGET_APPS, advertisement.getTargetAppsString());
            values.put(START_TIME, advertisement.getStartTime());
            values.put(END_TIME, advertisement.getEndTime());
            values.put(DURATION, advertisement.getDuration());
            values.put(MAX_DISPLAY_PER_DAY, advertisement.getDisplayPerDay());
            values.put(UPDATE_TIME, advertisement.getUpdateTime());
            values.put(MAX_CLICK, advertisement.getMaxClick());
            values.put(MIN_LBKEY_VERSION, advertisement.getMinLbkeyVersion());
            values.put(MAX_LBKEY_VERSION, advertisement.getMaxLbkeyVersion());
            values.put(LAST_CLOSE_TIME, advertisement.getLastCloseTime());
            values.put(TARGET_USER, advertisement.getTargetUser());
            values.put(NETWORK_TYPE, advertisement.getNetworkType().getNetworkTypeInt());
            // Columns not put above, such as the app package and version columns, come only from
            // addSpecificValueField. With CONFLICT_REPLACE, any column still missing from values
            // gets NULL or its DEFAULT in the new row.
            advertisement.addSpecificValueField(values);

            return values;
        }
    }

    /**
     * Describes adLTbl, the daily display, click and close counts of each ad, plus two flags
     * stored as 1 or 0.
     */
    private static class AdLogContract extends BaseAdContract {

        static final String DISPLAY_COUNT = "_dcount";

        static final String CLICK_COUNT = "_ccount";

        /**
         * DATE is an alias of the inherited TIME, so the column is "_time". That is why the raw
         * UPDATE statements in increaseDisplayCountOfAd and its siblings filter on _time rather
         * than _date.
         */
        static final String DATE = TIME;

        static final String COUNT_THROUGH_DAY = "_ctday";

        static final String CLOSE_COUNT = "_clcount";

        static final String REPORTED = "_rpt";

        /**
         * These two values encode both the count-through-day flag and the reported flag. For
         * example, REPORTED = 1 means a row has been marked by markReportedLogBeforeTime.
         */
        static final int LIMITATION_CLICK_AD_VALUE = 1;

        static final int NOT_LIMITATION_CLICK_AD_VALUE = 0;

        static final String TABLE = "adLTbl";

        static final String[] QUERY_PROJECTIONS = {
                AD_ID,
                DISPLAY_COUNT,
                CLICK_COUNT,
                DATE,
                COUNT_THROUGH_DAY,
                CLOSE_COUNT,
                REPORTED,
                VERSION_NAME,
                VERSION_CODE
        };

        /**
         * The composite key (ad id, date) allows one row per ad per date. A second insert for the
         * same pair is rejected under CONFLICT_ABORT.
         */
        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                AD_ID + " INTEGER NOT NULL, " +
                DISPLAY_COUNT + " INTEGER NOT NULL, " +
                CLICK_COUNT + " INTEGER NOT NULL, " +
                DATE + " INTEGER NOT NULL, " +
                COUNT_THROUGH_DAY + " INTEGER NOT NULL, " +
                CLOSE_COUNT + " INTEGER DEFAULT 0, " +
                REPORTED + " INTEGER DEFAULT 0, " +
                VERSION_NAME + " TEXT, " +
                VERSION_CODE + " INTEGER, " +
                " PRIMARY KEY ( " + AD_ID + " , " + DATE + " )" +
                ")";

        private AdLogContract() {
        }

        /**
         * Index 4 maps to the limit-click flag and index 6 to reported, each true when greater
         * than 0. The version columns at indexes 7 and 8 are projected but not read.
         */
        static AdLog populateEntry(Cursor cursor) {
            AdLog adLog = new AdLog();
            adLog.setAdId(cursor.getInt(0));
            adLog.setDisplayCount(cursor.getInt(1));
            adLog.setClickCount(cursor.getInt(2));
            adLog.setReportDate(cursor.getLong(3));
            adLog.setLimitClickAd(cursor.getInt(4) > NOT_LIMITATION_CLICK_AD_VALUE);
            adLog.setCloseCount(cursor.getInt(5));
            adLog.setReported(cursor.getInt(6) > NOT_LIMITATION_CLICK_AD_VALUE);
            return adLog;
        }

        /**
         * Unlike the other log contracts, the date is written exactly as getReportDate returns it.
         * Any rounding to a day must therefore happen before the AdLog reaches here. The version
         * columns are not put and stay NULL.
         */
        static ContentValues genValues(AdLog adLog) {
            ContentValues values = new ContentValues();
            values.put(AD_ID, adLog.getAdId());
            values.put(DISPLAY_COUNT, adLog.getDisplayCount());
            values.put(CLICK_COUNT, adLog.getClickCount());
            values.put(DATE, adLog.getReportDate());
            values.put(COUNT_THROUGH_DAY, adLog.isLimitClickAd() ? LIMITATION_CLICK_AD_VALUE : NOT_LIMITATION_CLICK_AD_VALUE);
            values.put(CLOSE_COUNT, adLog.getCloseCount());
            values.put(REPORTED, adLog.isReported() ? LIMITATION_CLICK_AD_VALUE : NOT_LIMITATION_CLICK_AD_VALUE);
            return values;
        }
    }

    /**
     * Describes adLKwTbl, the daily impression and click counts of an ad broken down by keyword.
     * The keyword travels in AdKeyPackageLog's reason field.
     */
    private static class AdLogKeyWordContract extends BaseAdContract {

        static final String AD_KEYWORD = "_kw";

        static final String CLICK_COUNT = "_clk";

        static final String DATE = "_date";

        static final String IMPRESSION_COUNT = "_imp";

        static final String TABLE = "adLKwTbl";

        static final String[] QUERY_PROJECTIONS = {
                AD_ID,
                AD_KEYWORD,
                IMPRESSION_COUNT,
                CLICK_COUNT,
                DATE
        };

        /**
         * The key (ad id, date, keyword) gives one row per keyword per ad per day. The date's
         * DEFAULT 0 is never used by genValues, which always writes a day key.
         */
        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                AD_ID + " INTEGER NOT NULL, " +
                AD_KEYWORD + " TEXT NOT NULL, " +
                IMPRESSION_COUNT + " INTEGER DEFAULT 0, " +
                CLICK_COUNT + " INTEGER DEFAULT 0, " +
                DATE + " INTEGER DEFAULT 0, " +
                " PRIMARY KEY ( " + AD_ID + " , " + DATE + ", " + AD_KEYWORD + " )" +
                ")";

        private AdLogKeyWordContract() {
        }

        static AdKeyPackageLog populateEntry(Cursor cursor) {
            AdKeyPackageLog adKeyLog = new AdKeyPackageLog();
            adKeyLog.setAdId(cursor.getInt(0));
            adKeyLog.setReason(cursor.getString(1));
            adKeyLog.setImpression(cursor.getInt(2));
            adKeyLog.setClick(cursor.getInt(3));
            adKeyLog.setTime(cursor.getLong(4));
            return adKeyLog;
        }

        /**
         * Converts the log's time to a day key before storing. Two logs with different times on
         * the same day therefore collide on the key, and the second insert fails.
         */
        static ContentValues genValues(AdKeyPackageLog adKeyPackageLog) {
            ContentValues values = new ContentValues();
            values.put(AD_ID, adKeyPackageLog.getAdId());
            values.put(AD_KEYWORD, adKeyPackageLog.getReason());
            values.put(IMPRESSION_COUNT, adKeyPackageLog.getImpression());
            values.put(CLICK_COUNT, adKeyPackageLog.getClick());
            values.put(DATE, AdLogUtils.getStartDateTimeOfDayInMillis(adKeyPackageLog.getTime()));
            return values;
        }
    }

    /**
     * Same layout and column names as the keyword table, but holding a package name in place of
     * the keyword, also taken from AdKeyPackageLog's reason.
     */
    private static class AdLogPackageContract extends BaseAdContract {

        static final String AD_PACKAGE = "_pkg";

        static final String CLICK_COUNT = "_clk";

        static final String DATE = "_date";

        static final String IMPRESSION_COUNT = "_imp";

        static final String TABLE = "adLPkgTbl";

        static final String[] QUERY_PROJECTIONS = {
                AD_ID,
                AD_PACKAGE,
                IMPRESSION_COUNT,
                CLICK_COUNT,
                DATE
        };

        /**
         * The key (ad id, date, package) gives one row per package per ad per day.
         */
        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                AD_ID + " INTEGER NOT NULL, " +
                AD_PACKAGE + " TEXT NOT NULL, " +
                IMPRESSION_COUNT + " INTEGER DEFAULT 0, " +
                CLICK_COUNT + " INTEGER DEFAULT 0, " +
                DATE + " INTEGER NOT NULL, " +
                " PRIMARY KEY ( " + AD_ID + " , " + DATE + ", " + AD_PACKAGE + " )" +
                ")";

        private AdLogPackageContract() {
        }

        static AdKeyPackageLog populateEntry(Cursor cursor) {
            AdKeyPackageLog adKeyLog = new AdKeyPackageLog();
            adKeyLog.setAdId(cursor.getInt(0));
            adKeyLog.setReason(cursor.getString(1));
            adKeyLog.setImpression(cursor.getInt(2));
            adKeyLog.setClick(cursor.getInt(3));
            adKeyLog.setTime(cursor.getLong(4));
            return adKeyLog;
        }

        /**
         * Like the keyword contract, this stores a day key rather than the raw time, so every row
         * written the same day matches the same date value in later WHERE clauses.
         */
        static ContentValues genValues(AdKeyPackageLog adKeyPackageLog) {
            ContentValues values = new ContentValues();
            values.put(AD_ID, adKeyPackageLog.getAdId());
            values.put(AD_PACKAGE, adKeyPackageLog.getReason());
            values.put(IMPRESSION_COUNT, adKeyPackageLog.getImpression());
            values.put(CLICK_COUNT, adKeyPackageLog.getClick());
            values.put(DATE, AdLogUtils.getStartDateTimeOfDayInMillis(adKeyPackageLog.getTime()));
            return values;
        }
    }

    /**
     * Describes adFrequencyTbl, one row per ad per day key with impression and click counts.
     * queryFrequencyTrackerOfAd reads it and insertOrUpdateAdFrequencyLog fills it.
     */
    private static class AdFrequencyTrackerContract extends BaseAdContract {

        static final String IMPRESSION_COUNT = "_imp";

        static final String CLICK_COUNT = "_clk";

        static final String DATE = "_date";

        /**
         * Orders rows newest day first. queryFrequencyTrackerOfAd uses it so index 0 of its result
         * is the latest day.
         */
        static final String DATE_DESC = DATE + " DESC ";

        static final String TABLE = "adFrequencyTbl";

        static final String[] QUERY_PROJECTIONS = {
                AD_ID,
                IMPRESSION_COUNT,
                CLICK_COUNT,
                DATE
        };

        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                AD_ID + " INTEGER NOT NULL, " +
                IMPRESSION_COUNT + " INTEGER DEFAULT 0, " +
                CLICK_COUNT + " INTEGER DEFAULT 0, " +
                DATE + " INTEGER NOT NULL, " +
                " PRIMARY KEY ( " + AD_ID + " , " + DATE + " )" +
                ")";

        private AdFrequencyTrackerContract() {
        }

        static AdFrequency populateEntry(Cursor cursor) {
            AdFrequency adFrequency = new AdFrequency();
            adFrequency.setAdId(cursor.getInt(0));
            adFrequency.setImpression(cursor.getInt(1));
            adFrequency.setClick(cursor.getInt(2));
            adFrequency.setTime(cursor.getLong(3));
            return adFrequency;
        }

        static ContentValues genValues(AdFrequency adFrequency) {
            ContentValues values = new ContentValues();
            values.put(AD_ID, adFrequency.getAdId());
            values.put(IMPRESSION_COUNT, adFrequency.getImpression());
            values.put(CLICK_COUNT, adFrequency.getClick());
            values.put(DATE, AdLogUtils.getStartDateTimeOfDayInMillis(adFrequency.getTime()));
            return values;
        }
    }

    /**
     * Describes adViewTbl, one row per ad per day key holding a view count and click counts split
     * by network state: wifi, mobile data or none.
     */
    private static class AdViewAbilityLogContract extends BaseAdContract {

        static final String TABLE = "adViewTbl";

        static final String DATE = "_date";

        static final String VIEW_ABILITY = "_avblt";

        static final String WIFI = "_wf";

        static final String MOBILE_DATA = "_mbd";

        static final String NO_NETWORK = "_nnw";

        static final String[] QUERY_PROJECTIONS = {
                AD_ID,
                VIEW_ABILITY,
                WIFI,
                MOBILE_DATA,
                NO_NETWORK,
                DATE
        };

        /**
         * Both insertOrUpdateAdViewAbilityLog and insertOrUpdateAdClickNetworkLog write into the
         * same row for an ad and day, each touching only its own columns when the row already
         * exists.
         */
        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                AD_ID + " INTEGER NOT NULL, " +
                VIEW_ABILITY + " INTEGER DEFAULT 0, " +
                WIFI + " INTEGER DEFAULT 0, " +
                MOBILE_DATA + " INTEGER DEFAULT 0, " +
                NO_NETWORK + " INTEGER DEFAULT 0, " +
                DATE + " INTEGER NOT NULL, " +
                " PRIMARY KEY ( " + AD_ID + " , " + DATE + " )" +
                ")";

        private AdViewAbilityLogContract() {
        }

        static AdViewAndNetworkLog populateEntry(Cursor cursor) {
            AdViewAndNetworkLog adLog = new AdViewAndNetworkLog();
            adLog.setAdId(cursor.getInt(0));
            adLog.setViewAbility(cursor.getInt(1));
            adLog.setWifiClick(cursor.getInt(2));
            adLog.setMobileDataClick(cursor.getInt(3));
            adLog.setNoNetWorkClick(cursor.getInt(4));
            adLog.setTime(cursor.getLong(5));
            return adLog;
        }

        static ContentValues genValues(AdViewAndNetworkLog adViewAndNetworkLog) {
            ContentValues values = new ContentValues();
            values.put(AD_ID, adViewAndNetworkLog.getAdId());
            values.put(VIEW_ABILITY, adViewAndNetworkLog.getViewAbility());
            values.put(WIFI, adViewAndNetworkLog.getWifiClick());
            values.put(MOBILE_DATA, adViewAndNetworkLog.getMobileDataClick());
            values.put(NO_NETWORK, adViewAndNetworkLog.getNoNetWorkClick());
            values.put(DATE, AdLogUtils.getStartDateTimeOfDayInMillis(adViewAndNetworkLog.getTime()));
            return values;
        }
    }

    /**
     * Opens the database file named below and creates or migrates its tables when the file's
     * stored version differs from sDbVersion.
     */
    private static class AdDbOpenHelper extends SQLiteOpenHelper {

        /**
         * Raising this number makes the next open call onUpgrade with the old number, so any
         * schema change needs a matching case in the switch below.
         */
        static final int sDbVersion = 8;

        static final String sDbName = "prefsa.db";

        public AdDbOpenHelper(Context context) {
            super(context, sDbName, null, sDbVersion);
        }

        /**
         * Runs only when the database file is new. Each CREATE uses IF NOT EXISTS, which is also
         * what lets onUpgrade call this method after dropping only some tables.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(AdContentContract.CREATE);
            db.execSQL(AdLogContract.CREATE);
            db.execSQL(AdLogKeyWordContract.CREATE);
            db.execSQL(AdLogPackageContract.CREATE);
            db.execSQL(AdFrequencyTrackerContract.CREATE);
            db.execSQL(AdViewAbilityLogContract.CREATE);
        }

        /**
         * For example, an upgrade from 3 falls through to the drop branch and loses all ads and
         * logs, while an upgrade from 7 keeps its rows and only adds the new column and tables.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:

                    // Only the four older tables are dropped. onCreate then rebuilds them, and IF
                    // NOT EXISTS leaves the frequency and view tables alone if they already exist.
                    db.execSQL("DROP TABLE IF EXISTS " + AdContentContract.TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + AdLogContract.TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + AdLogKeyWordContract.TABLE);
                    db.execSQL("DROP TABLE IF EXISTS " + AdLogPackageContract.TABLE);

                    onCreate(db);
                    break;
                // The last case has no break because nothing follows it. A version 9 would need
                // its own case placed after this one, and this case would need to fall through
                // into it.
                case 7:
                    db.execSQL("ALTER TABLE " + AdContentContract.TABLE + " ADD _nwtype " + " INTEGER DEFAULT 0; ");
                    db.execSQL(AdFrequencyTrackerContract.CREATE);
                    db.execSQL(AdViewAbilityLogContract.CREATE);
            }

        }
    }

    //
    //  Frequency tracker
    //

    public void deleteAdTrackerLogsExceptAdId(ArrayList<Long> adIds) {
        // A null or empty list returns without deleting anything, so an empty input never turns
        // into a delete of every row.
        if (adIds == null || adIds.isEmpty() || !isValidDbConnection()) {
            return;
        }
        // Builds a literal list such as "(3,7,12)" from [3, 7, 12]. The elements are Long values,
        // so each one appends as plain digits.
        StringBuilder adIdsBuilder = new StringBuilder();
        adIdsBuilder.append("(");
        int argsCount = adIds.size();
        for (int i = 0; i < argsCount; i++) {
            adIdsBuilder.append(adIds.get(i));
            if (i < argsCount - 1) {
                adIdsBuilder.append(",");
            }
        }
        adIdsBuilder.append(")");
        // Removes frequency rows of every ad missing from the list, across all days.
        mDb.delete(AdFrequencyTrackerContract.TABLE, AdFrequencyTrackerContract.AD_ID + " NOT IN " + adIdsBuilder.toString(), null);
    }

    /**
     * Returns the new row id, or -1 with no database. Under CONFLICT_ABORT, a row that already
     * exists for the same ad and day key makes insertWithOnConflict return -1 without changing
     * that row.
     */
    public long insertNewAdFrequencyLog(int adId, int impressionValue, int clickValue, long date) throws Exception {
        if (!isValidDbConnection()) {
            return -1;
        }
        AdFrequency adFrequency = new AdFrequency(adId, impressionValue, clickValue, date);
        return mDb.insertWithOnConflict(AdFrequencyTrackerContract.TABLE, null, AdFrequencyTrackerContract.genValues(adFrequency), SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * Same as the overload above, but takes a ready AdFrequency. genValues converts its time to a
     * day key.
     */
    public long insertNewAdFrequencyLog(AdFrequency adFrequency) throws Exception {
        if (!isValidDbConnection()) {
            return -1;
        }
        return mDb.insertWithOnConflict(AdFrequencyTrackerContract.TABLE, null, AdFrequencyTrackerContract.genValues(adFrequency), SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * The WHERE clause compares _date exactly, so startTimeOfDayInMillis must already be a day
     * key. When no row matches, the statement changes nothing and raises no error.
     */
    private void increaseImpressionOfAdFrequency(long adId, long startTimeOfDayInMillis, int impressionValue) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdFrequencyTrackerContract.TABLE + " SET " + AdFrequencyTrackerContract.IMPRESSION_COUNT + " = _imp + " + impressionValue + " WHERE _adId = " + adId + " AND _date = " + startTimeOfDayInMillis);
    }

    /**
     * Adds clickValue to the click count of the matching row. It follows the same day-key rule as
     * the impression method above.
     */
    private void increaseClickCountOfAdFrequency(long adId, long startTimeOfDayInMillis, int clickValue) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdFrequencyTrackerContract.TABLE + " SET " + AdFrequencyTrackerContract.CLICK_COUNT + " = _clk + " + clickValue + " WHERE _adId = " + adId + " AND _date = " + startTimeOfDayInMillis);
    }

    /**
     * Adds to the click count and resets the impression count to 0 in one statement. For example,
     * a row with 5 impressions and 1 click becomes 0 impressions and 2 clicks when clickValue is
     * 1.
     */
    public void updateClickCounterOfAdFrequency(long adId, long startTimeOfDayInMillis, int clickValue) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdFrequencyTrackerContract.TABLE + " SET " + AdFrequencyTrackerContract.CLICK_COUNT + " = _clk + " + clickValue + " , " + AdFrequencyTrackerContract.IMPRESSION_COUNT + " = 0 " + " WHERE _adId = " + adId + " AND _date = " + startTimeOfDayInMillis);
    }

    /**
     * Adds impressionValue to the impression count of the row for this ad and day key, leaving the
     * click count untouched.
     */
    public void updateImpressionCounterOfAdFrequency(long adId, long startTimeOfDayInMillis, int impressionValue) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdFrequencyTrackerContract.TABLE + " SET " + AdFrequencyTrackerContract.IMPRESSION_COUNT + " = _imp + " + impressionValue + " WHERE _adId = " + adId + " AND _date = " + startTimeOfDayInMillis);
    }

    /**
     * Records impressions and clicks for today's row of an ad, creating the row on the first call
     * of the day. Any exception is dropped, and the cursor is closed in finally.
     */
    public void insertOrUpdateAdFrequencyLog(long adId, int impressionValue, int clickValue) {
        if (!isValidDbConnection()) {
            return;
        }
        Cursor cur = null;
        try {
            // The current time is read once, so the lookup, the insert and the updates all use the
            // same day key, even if midnight passes during the call.
            long currentTime = System.currentTimeMillis();
            cur = mDb.query(AdFrequencyTrackerContract.TABLE,
                    AdFrequencyTrackerContract.QUERY_PROJECTIONS,
                    AdFrequencyTrackerContract.AD_ID + "= ? AND " + AdFrequencyTrackerContract.DATE + "= ? ",
                    new String[]{"" + adId, "" + AdLogUtils.getStartDateTimeOfDayInMillis(currentTime)}, null, null, null);
            // When there is no row, both values are inserted as given, including zero. Concurrent
            // first calls can race, in which case the loser's insert is rejected by
            // CONFLICT_ABORT.
            if (cur == null || !cur.moveToFirst() || cur.getCount() <= 0) {
                try {
                    AdFrequency adFrequency = new AdFrequency();
                    adFrequency.setAdId(adId);
                    adFrequency.setImpression(impressionValue);
                    adFrequency.setClick(clickValue);
                    adFrequency.setTime(AdLogUtils.getStartDateTimeOfDayInMillis(currentTime));
                    insertNewAdFrequencyLog(adFrequency);
                } catch (Exception e) {
                }
            } else {
                // On an existing row, only positive values are applied, impressions first. Because
                // the click update then zeroes impressions, a call with both values positive, such
                // as (1, 1) on a row with 4 impressions, ends at 0 impressions and one more click.
                if (impressionValue > 0) {
                    updateImpressionCounterOfAdFrequency(adId, AdLogUtils.getStartDateTimeOfDayInMillis(currentTime), impressionValue);
                }
                if (clickValue > 0) {
                    updateClickCounterOfAdFrequency(adId, AdLogUtils.getStartDateTimeOfDayInMillis(currentTime), clickValue);
                }
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cur);
        }
    }


    //
    //  Ad log
    //

    public long insertNewAdLog(int adId, boolean limitationClickDay, long date) throws Exception {

        // Returns the row id, -1 with no database, or -1 when a row with the same ad id and date
        // already exists, because of CONFLICT_ABORT.
        if (!isValidDbConnection()) {
            return -1;
        }
        AdLog log = new AdLog(adId, limitationClickDay, date);
        return mDb.insertWithOnConflict(AdLogContract.TABLE, null, AdLogContract.genValues(log), SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * Creates one log row per ad for the given date and returns how many rows were actually added.
     * It is synchronized on this instance, so two bulk inserts never interleave.
     */
    public synchronized int bulkInsertAdLog(List<Advertisement> advertisements, long date) {
        int insertCount = 0;
        if (!isValidDbConnection()) {
            return insertCount;
        }
        for (Advertisement advertisement : advertisements) {
            // The id is narrowed to int before storing. An id above Integer.MAX_VALUE would
            // therefore be stored as a different number.
            int adId = (int) advertisement.getId();
            long result;
            try {
                result = insertNewAdLog(adId, advertisement.isLimitationClickAd(), date);
            } catch (Exception e) {
                result = 0;
            }
            // Only positive row ids count. For example, with three ads of which one already has a
            // row for this date, the result is 2, because the duplicate returns -1.
            if (result > 0) {
                insertCount++;
            }
        }
        return insertCount;
    }

    /**
     * Matches _time exactly against date, with no rounding here. The caller must pass the same
     * value that was stored when the row was inserted, or nothing is updated.
     */
    public void increaseDisplayCountOfAd(long adId, long date, int value) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdLogContract.TABLE + " SET " + AdLogContract.DISPLAY_COUNT + " = _dcount + " + value + " WHERE _adId = " + adId + " AND _time = " + date);
    }

    /**
     * Adds value to the click count of the (ad, date) row. It follows the same exact-date rule as
     * increaseDisplayCountOfAd.
     */
    public void increaseClickCountOfAd(long adId, long date, int value) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdLogContract.TABLE + " SET " + AdLogContract.CLICK_COUNT + " = _ccount + " + value + " WHERE _adId = " + adId + " AND _time = " + date);
    }

    /**
     * Adds value to the close count of the (ad, date) row. The column defaults to 0, so rows
     * inserted without it still add correctly.
     */
    public void increaseCloseCountOfAd(long adId, long date, int value) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdLogContract.TABLE + " SET " + AdLogContract.CLOSE_COUNT + " = _clcount + " + value + " WHERE _adId = " + adId + " AND _time = " + date);
    }

    /**
     * Converts date to a day key before matching, so it finds only rows whose stored date equals
     * that key. It returns an empty list when none match or the database did not open.
     */
    public List<AdLog> queryAllAdLogOfDay(long date) {
        List<AdLog> adLogs = new ArrayList<>();
        if (!isValidDbConnection()) {
            return adLogs;
        }
        Cursor cursor = mDb.query(AdLogContract.TABLE, AdLogContract.QUERY_PROJECTIONS, AdLogContract.DATE + "=?", new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date)}, null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    adLogs.add(AdLogContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return adLogs;
    }

    public List<AdLog> queryAllAdLogOfDayExceptReportedLog(long date) {
        List<AdLog> adLogs = new ArrayList<>();
        if (!isValidDbConnection()) {
            return adLogs;
        }

        // The REPORTED != 1 filter keeps rows whose flag is still 0, leaving out rows already
        // marked by markReportedLogBeforeTime.
        Cursor cursor = mDb.query(AdLogContract.TABLE,
                AdLogContract.QUERY_PROJECTIONS,
                AdLogContract.DATE + "=? AND " + AdLogContract.REPORTED + " !=? ",
                new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date), "" + AdLogContract.LIMITATION_CLICK_AD_VALUE},
                null, null, null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    adLogs.add(AdLogContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return adLogs;
    }

    public List<AdLog> queryLogsOfLimitationClickAdBeforeTime(long date) {
        List<AdLog> adLogs = new ArrayList<>();
        if (!isValidDbConnection()) {

            return adLogs;
        }

        // Selects rows dated before the day key of date whose count-through-day flag is 1. These
        // are the rows that deleteAdLogsExceptLimitClickAllDayBeforeTime keeps.
        Cursor cursor = mDb.query(AdLogContract.TABLE,
                AdLogContract.QUERY_PROJECTIONS,
                AdLogContract.DATE + " < ? AND " + AdLogContract.COUNT_THROUGH_DAY + " =? ",
                new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date), "" + AdLogContract.LIMITATION_CLICK_AD_VALUE},
                null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    adLogs.add(AdLogContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return adLogs;
    }

    public void deleteAdLogsBeforeTime(long date) {
        if (!isValidDbConnection()) {
            return;
        }

        // Deletes every row before the day key of date, whatever its flags, unlike the flag-aware
        // delete below it.
        mDb.delete(AdLogContract.TABLE, AdLogContract.DATE + " < ? ", new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date)});
    }

    /**
     * Delete logs before the given day, except the logs of ads that are limited by click count through the day.
     */
    public void deleteAdLogsExceptLimitClickAllDayBeforeTime(long date) {
        if (!isValidDbConnection()) {
            return;
        }

        // The kept rows are exactly those that queryLogsOfLimitationClickAdBeforeTime returns and
        // markReportedLogBeforeTime marks.
        mDb.delete(AdLogContract.TABLE,
                AdLogContract.DATE + " < ? AND " + AdLogContract.COUNT_THROUGH_DAY + " != ?",
                new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date), "" + AdLogContract.LIMITATION_CLICK_AD_VALUE});
    }

    public void markReportedLogBeforeTime(long date) {
        if (!isValidDbConnection()) {
            return;
        }

        // Sets the reported flag to 1 on flagged rows older than the day key. Those rows are then
        // left out of queryAllAdLogOfDayExceptReportedLog when their day is queried.
        mDb.execSQL("UPDATE " + AdLogContract.TABLE + " SET " +
                AdLogContract.REPORTED + " = " + AdLogContract.LIMITATION_CLICK_AD_VALUE +
                " WHERE " + AdLogContract.COUNT_THROUGH_DAY + " = " + AdLogContract.LIMITATION_CLICK_AD_VALUE +
                " AND " + AdLogContract.DATE + " < " + AdLogUtils.getStartDateTimeOfDayInMillis(date));
    }

    /**
     * Removes log rows of ads missing from the list, across all dates. Like the other NOT IN
     * deletes, a null or empty list deletes nothing.
     */
    public void deleteAdLogsExceptAdId(ArrayList<Long> adIds) {
        if (adIds == null || adIds.isEmpty() || !isValidDbConnection()) {
            return;
        }
        StringBuilder adIdsBuilder = new StringBuilder();
        adIdsBuilder.append("(");
        int argsCount = adIds.size();
        for (int i = 0; i < argsCount; i++) {
            adIdsBuilder.append(adIds.get(i));
            if (i < argsCount - 1) {
                adIdsBuilder.append(",");
            }
        }
        adIdsBuilder.append(")");
        mDb.delete(AdLogContract.TABLE, AdLogContract.AD_ID + " NOT IN " + adIdsBuilder.toString(), null);
    }

    //
    // Ad Detail
    //

    public long insertOrUpdateAdvertisement(Advertisement advertisement) {
        if (!isValidDbConnection()) {
            return -1;
        }
        // CONFLICT_REPLACE deletes any row with the same ad id and inserts the new one, returning
        // its row id. Fields the model does not carry are reset to NULL or their default rather
        // than kept.
        return mDb.insertWithOnConflict(AdContentContract.TABLE, null, AdContentContract.genValues(advertisement), SQLiteDatabase.CONFLICT_REPLACE);
    }

    /**
     * Keeps only the ads whose ids are listed. For example, [4, 9] builds "(4,9)" and deletes
     * every other ad row, while an empty list returns without deleting.
     */
    public void deleteAdsExceptIds(List<Long> adIds) {
        if (adIds == null || adIds.isEmpty() || !isValidDbConnection()) {
            return;
        }
        StringBuilder adIdsBuilder = new StringBuilder();
        adIdsBuilder.append("(");
        int argsCount = adIds.size();
        for (int i = 0; i < argsCount; i++) {
            adIdsBuilder.append(adIds.get(i));
            if (i < argsCount - 1) {
                adIdsBuilder.append(",");
            }
        }
        adIdsBuilder.append(")");
        mDb.delete(AdContentContract.TABLE, AdContentContract.AD_ID + " NOT IN " + adIdsBuilder.toString(), null);
    }


    /**
     * Rewrites every column from genValues on the row with this ad id. It returns the number of
     * rows changed: 0 when the id is absent or the database did not open.
     */
    public int updateAdvertisement(Advertisement advertisement) {
        if (!isValidDbConnection()) {
            return 0;
        }
        return mDb.update(AdContentContract.TABLE, AdContentContract.genValues(advertisement), AdContentContract.AD_ID + "=?", new String[]{"" + advertisement.getId()});
    }

    /**
     * A plain insert. An id that already exists breaks the primary key, and insert then returns -1
     * instead of replacing the row.
     */
    public long insertAdvertisement(Advertisement advertisement) {
        if (!isValidDbConnection()) {
            return -1;
        }
        return mDb.insert(AdContentContract.TABLE, null, AdContentContract.genValues(advertisement));
    }

    /**
     * Returns the number of rows deleted, so 0 means no such id. The value -1 is used only when
     * the database did not open.
     */
    public int deleteAdvertisement(Advertisement advertisement) {
        if (!isValidDbConnection()) {
            return -1;
        }
        return mDb.delete(AdContentContract.TABLE, AdContentContract.AD_ID + "=?", new String[]{"" + advertisement.getId()});
    }

    /**
     * Deletes ads whose end time is at or before currentTime. An ad ending exactly at currentTime
     * is removed.
     */
    public int deleteAdvertisementInvalidAfterTime(long currentTime) {
        if (!isValidDbConnection()) {
            return -1;
        }
        return mDb.delete(AdContentContract.TABLE, AdContentContract.END_TIME + " <= ?", new String[]{"" + currentTime});
    }

    /**
     * Passing "1" as the where clause matches every row and makes delete report how many rows it
     * removed.
     */
    public int removeAllAds() {
        if (!isValidDbConnection()) {
            return -1;
        }
        return mDb.delete(AdContentContract.TABLE, "1", null);
    }

    /**
     * Returns null when the id is absent or the database did not open. The id is the primary key,
     * so at most one row matches and the ordering has no effect.
     */
    public Advertisement getAdById(long adId) {
        Advertisement advertisement = null;
        if (!isValidDbConnection()) {
            return advertisement;
        }
        Cursor cursor = mDb.query(AdContentContract.TABLE
                , AdContentContract.QUERY_PROJECTIONS
                , AdContentContract.AD_ID + " = ? "
                , new String[]{String.valueOf(adId)}
                , null
                , null
                , AdContentContract.ORDER_BY_ID_ASC);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                advertisement = AdContentContract.populateEntry(cursor);
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return advertisement;
    }

    public Advertisement getForcePriorityAd() {
        Advertisement advertisement = null;
        if (!isValidDbConnection()) {
            return advertisement;
        }
        // Compares end time with the exact current time, unlike the list queries, which use the
        // start of today. With no ORDER BY, if several ads match, the one returned is whichever
        // row SQLite yields first.
        long currentTime = System.currentTimeMillis();
        // priority 0 marks a forced ad
        Cursor cursor = mDb.query(AdContentContract.TABLE
                , AdContentContract.QUERY_PROJECTIONS
                , AdContentContract.PRIORITY + " = ? AND " + AdContentContract.END_TIME + " > ?"
                , new String[]{"0", currentTime + ""}, null, null, null);

        try {
            if (cursor != null && cursor.moveToFirst()) {
                advertisement = AdContentContract.populateEntry(cursor);
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return advertisement;

    }

    /**
     * Lists every ad whose end time is after today's day key, in ascending ad id order. Start time
     * is not checked, and an ad that ended earlier today is still listed until the day changes.
     */
    public List<Advertisement> queryAllActiveAds() {
        List<Advertisement> advertisements = new ArrayList<>();
        if (!isValidDbConnection()) {
            return advertisements;
        }

        Cursor cursor = mDb.query(AdContentContract.TABLE
                , AdContentContract.QUERY_PROJECTIONS
                , AdContentContract.END_TIME + " > ? "
                , new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis())}
                , null
                , null
                , AdContentContract.ORDER_BY_ID_ASC);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    advertisements.add(AdContentContract.populateEntry(cursor));
                }
                while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cursor);
        }

        return advertisements;
    }

    /**
     * Same day-key rule as queryAllActiveAds, restricted to ads of type 1 and ordered by ad id.
     */
    public List<Advertisement> queryAllKeyWordAds() {
        List<Advertisement> advertisements = new ArrayList<>();
        if (!isValidDbConnection()) {
            return advertisements;
        }

        // type 1: ads shown for keywords
        Cursor cursor = mDb.query(AdContentContract.TABLE
                , AdContentContract.QUERY_PROJECTIONS
                , AdContentContract.TYPE + "=? AND " + AdContentContract.END_TIME + " > ? "
                , new String[]{"1",
                        "" + AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis())},
                null,
                null,
                AdContentContract.ORDER_BY_ID_ASC
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    advertisements.add(AdContentContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cursor);
        }

        return advertisements;
    }

    /**
     * Same day-key rule as queryAllActiveAds, restricted to ads of type 0 and ordered by ad id.
     */
    public List<Advertisement> queryAllNoneKeywordAds() {
        List<Advertisement> advertisements = new ArrayList<>();
        if (!isValidDbConnection()) {
            return advertisements;
        }

        // type 0: ads without keywords
        Cursor cursor = mDb.query(AdContentContract.TABLE
                , AdContentContract.QUERY_PROJECTIONS
                , AdContentContract.TYPE + "=? AND " + AdContentContract.END_TIME + " > ? "
                , new String[]{"0",
                        "" + AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis())},
                null,
                null,
                AdContentContract.ORDER_BY_ID_ASC
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    advertisements.add(AdContentContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cursor);
        }

        return advertisements;
    }

    /**
     * Same day-key rule as queryAllActiveAds, restricted to ads of type 2 and ordered by ad id.
     */
    public List<Advertisement> queryAllStartInputAds() {
        List<Advertisement> advertisements = new ArrayList<>();
        if (!isValidDbConnection()) {
            return advertisements;
        }

        // type 2: ads shown when input starts
        Cursor cursor = mDb.query(AdContentContract.TABLE
                , AdContentContract.QUERY_PROJECTIONS
                , AdContentContract.TYPE + "=? AND " + AdContentContract.END_TIME + " > ? "
                , new String[]{"2",
                        "" + AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis())},
                null,
                null,
                AdContentContract.ORDER_BY_ID_ASC
        );

        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    advertisements.add(AdContentContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cursor);
        }

        return advertisements;
    }

    //
    //  Log keyword
    //

    public void deleteAdKeyWordLogsBeforeTime(long date) {
        // Removes keyword rows dated before the day key of date. Rows from that day itself are
        // kept.
        if (!isValidDbConnection()) {
            return;
        }

        mDb.delete(AdLogKeyWordContract.TABLE, AdLogKeyWordContract.DATE + " < ? ", new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date)});
    }

    /**
     * Removes package rows dated before the day key of date. Rows from that day itself are kept.
     */
    public void deleteAdPackageLogsBeforeTime(long date) {
        if (!isValidDbConnection()) {
            return;
        }

        mDb.delete(AdLogPackageContract.TABLE, AdLogPackageContract.DATE + " < ? ", new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date)});
    }

    /**
     * Inserts the row dated by the log's own time. A duplicate (ad, day, keyword) makes insert
     * return -1 without adding anything, and that result is not passed back to the caller.
     */
    public void insertAdKeywordLogCounter(AdKeyPackageLog adKeyLog) {
        if (!isValidDbConnection()) {
            return;
        }
        try {
            mDb.insert(AdLogKeyWordContract.TABLE, null, AdLogKeyWordContract.genValues(adKeyLog));
        } catch (Exception e) {
            // Only exceptions thrown out of genValues or insert reach here. They are reported to
            // CrashLogger instead of propagating.
            CrashLogger.logException(e);
        }

    }

    public void insertAdPackageLogCounter(AdKeyPackageLog adPkgLog) {
        if (!isValidDbConnection()) {
            return;
        }
        // Overwrites the caller's log time with today's day key, so package rows are always dated
        // today. The keyword insert above, by contrast, uses the log's own time.
        adPkgLog.setTime(AdLogUtils.getStartDateTimeOfDayInMillis(System.currentTimeMillis()));
        try {
            mDb.insert(AdLogPackageContract.TABLE, null, AdLogPackageContract.genValues(adPkgLog));
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }

    public void updateImpressionCounterOfAdKeyword(AdKeyPackageLog adKeyLog, int impressionValue) {
        if (!isValidDbConnection()) {
            return;
        }
        // Matches on the log's own time rounded to its day, the same day that
        // insertOrUpdateImpressionKeywordAdLog looks up. The keyword is
        // bound as an argument rather than spliced in, so quotes in it do not break the statement.
        long dateInMillis = AdLogUtils.getStartDateTimeOfDayInMillis(adKeyLog.getTime());
        // Adds impressionValue to the one row for this ad, day and keyword. When no row matches,
        // nothing changes and no error is raised.
        mDb.execSQL("UPDATE " + AdLogKeyWordContract.TABLE + " SET " +
                AdLogKeyWordContract.IMPRESSION_COUNT + " = _imp + " + impressionValue +
                " WHERE _adId = " + adKeyLog.getAdId() +
                " AND _date = " + dateInMillis +
                " AND " + AdLogKeyWordContract.AD_KEYWORD + "=?",
                new Object[]{adKeyLog.getReason()});
    }

    /**
     * Matches on the day key of the log's own time. insertOrUpdateImpressionPackageAdLog sets that
     * time to now before calling here, so the update lands on today's row.
     */
    public void updateImpressionCounterOfAdLogPackage(AdKeyPackageLog adPkgLog, int impressionValue) {
        if (!isValidDbConnection()) {
            return;
        }
        long dateInMillis = AdLogUtils.getStartDateTimeOfDayInMillis(adPkgLog.getTime());
        mDb.execSQL("UPDATE " + AdLogPackageContract.TABLE +
                " SET " + AdLogPackageContract.IMPRESSION_COUNT + " = _imp + " + impressionValue +
                " WHERE _adId = " + adPkgLog.getAdId() +
                " AND _date = " + dateInMillis +
                " AND " + AdLogPackageContract.AD_PACKAGE + "=?",
                new Object[]{adPkgLog.getReason()});
    }

    /**
     * Adds clickValue to the matching keyword row. A missing row changes nothing, and any SQL
     * failure is dropped without reporting.
     */
    public void increaseClickCounterOfAdKeyword(AdKeyPackageLog adKeyLog, int clickValue) {
        if (!isValidDbConnection()) {
            return;
        }
        long dateInMillis = AdLogUtils.getStartDateTimeOfDayInMillis(adKeyLog.getTime());
        try {
            mDb.execSQL("UPDATE " + AdLogKeyWordContract.TABLE + " SET " +
                    AdLogKeyWordContract.CLICK_COUNT + " = _clk + " + clickValue +
                    " WHERE _adId = " + adKeyLog.getAdId() +
                    " AND _date = " + dateInMillis +
                    " AND " + AdLogKeyWordContract.AD_KEYWORD + "=?",
                    new Object[]{adKeyLog.getReason()});
        } catch (Exception e) {

        }
    }

    /**
     * Adds clickValue to the matching package row. A missing row changes nothing, and any SQL
     * failure is dropped without reporting.
     */
    public void increaseClickCounterOfAdLogPackage(AdKeyPackageLog adPkgLog, int clickValue) {
        if (!isValidDbConnection()) {
            return;
        }
        long dateInMillis = AdLogUtils.getStartDateTimeOfDayInMillis(adPkgLog.getTime());
        try {
            mDb.execSQL("UPDATE " + AdLogPackageContract.TABLE +
                    " SET " + AdLogPackageContract.CLICK_COUNT + " = _clk + " + clickValue +
                    " WHERE _adId = " + adPkgLog.getAdId() +
                    " AND _date = " + dateInMillis +
                    " AND " + AdLogPackageContract.AD_PACKAGE + "=?",
                    new Object[]{adPkgLog.getReason()});
        } catch (Exception e) {

        }

    }

    /**
     * Records keyword impressions for the day of the log's time, creating the row on first use.
     * The stored count of a new row is impressionValue, whatever the log held before.
     */
    public void insertOrUpdateImpressionKeywordAdLog(AdKeyPackageLog adKeyLog, int impressionValue) {
        if (!isValidDbConnection()) {
            return;
        }
        Cursor cur = null;
        try {
            cur = mDb.query(AdLogKeyWordContract.TABLE,
                    AdLogKeyWordContract.QUERY_PROJECTIONS,
                    AdLogKeyWordContract.AD_ID + "= ? AND " + AdLogKeyWordContract.DATE + "= ? AND " + AdLogKeyWordContract.AD_KEYWORD + " =? ",
                    new String[]{"" + adKeyLog.getAdId(), "" + AdLogUtils.getStartDateTimeOfDayInMillis(adKeyLog.getTime()), adKeyLog.getReason()},
                    null,
                    null,
                    null);
            // The look-up uses the day of adKeyLog.getTime(), the same day the keyword insert and
            // the impression update use. The impression value is set on the caller's object
            // before inserting.
            if (cur == null || !cur.moveToFirst() || cur.getCount() <= 0) {
                adKeyLog.setImpression(impressionValue);
                insertAdKeywordLogCounter(adKeyLog);
            } else {
                // On an existing row, impressionValue is added to the stored count. For example, 3
                // stored plus 2 gives 5.
                updateImpressionCounterOfAdKeyword(adKeyLog, impressionValue);
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cur);
        }
    }

    /**
     * Records package impressions for today. The caller's log object is changed: its time becomes
     * now and, for a new row, its impression becomes impressionValue.
     */
    public void insertOrUpdateImpressionPackageAdLog(AdKeyPackageLog adPkgLog, int impressionValue) {
        if (!isValidDbConnection()) {
            return;
        }
        Cursor cur = null;
        try {
            long currentTime = System.currentTimeMillis();
            // Stamping the time before the query means the lookup, the update (which reads
            // getTime) and the insert (which re-stamps today) all use one day.
            adPkgLog.setTime(currentTime);
            cur = mDb.query(AdLogPackageContract.TABLE,
                    AdLogPackageContract.QUERY_PROJECTIONS,
                    AdLogPackageContract.AD_ID + "=? AND " + AdLogPackageContract.DATE + "=? AND " + AdLogPackageContract.AD_PACKAGE + " =? ",
                    new String[]{"" + adPkgLog.getAdId(), "" + AdLogUtils.getStartDateTimeOfDayInMillis(currentTime), adPkgLog.getReason()},
                    null,
                    null,
                    null);

            if (cur == null || !cur.moveToFirst() || cur.getCount() <= 0) {
                adPkgLog.setImpression(impressionValue);
                insertAdPackageLogCounter(adPkgLog);

            } else {
                updateImpressionCounterOfAdLogPackage(adPkgLog, impressionValue);
            }
        } catch (Exception e) {

        } finally {
            LoggerUtils.closeSilently(cur);
        }
    }

    /**
     * Lists all keyword rows of one ad for the day key of date, in no set order. It returns an
     * empty list when none exist or the database did not open.
     */
    public List<AdKeyPackageLog> queryAllAdLogKeywordOfDay(long date, long adId) {

        List<AdKeyPackageLog> adLogs = new ArrayList<>();
        if (!isValidDbConnection()) {
            return adLogs;
        }
        Cursor cursor = mDb.query(AdLogKeyWordContract.TABLE,
                AdLogKeyWordContract.QUERY_PROJECTIONS,
                AdLogKeyWordContract.DATE + "=? AND " + AdLogKeyWordContract.AD_ID + "=?",
                new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date), "" + adId},
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    adLogs.add(AdLogKeyWordContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return adLogs;
    }

    public List<AdKeyPackageLog> queryAllAdLogPkgOfDay(long date, long adId) {
        List<AdKeyPackageLog> adLogs = new ArrayList<>();
        if (!isValidDbConnection()) {
            return adLogs;
        }
        // AdLogKeyWordContract.AD_ID is the inherited "_adId", the same column name the package
        // table has, so it filters this table correctly.
        Cursor cursor = mDb.query(AdLogPackageContract.TABLE,
                AdLogPackageContract.QUERY_PROJECTIONS,
                AdLogPackageContract.DATE + "=? AND " + AdLogKeyWordContract.AD_ID + "=?",
                new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date), "" + adId},
                null,
                null,
                null);
        try {
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    adLogs.add(AdLogPackageContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return adLogs;
    }

    //
    //  View ability log
    //

    public List<AdViewAndNetworkLog> queryAllViewAbilityLogOfDay(long date, long adId) {
        // Lists the view and network row of one ad for the day key of date. With the (ad, date)
        // key, this list has at most one element.
        List<AdViewAndNetworkLog> adLogs = new ArrayList<>();
        if (!isValidDbConnection()) {
            return adLogs;
        }
        Cursor cursor = null;
        try {
            cursor = mDb.query(AdViewAbilityLogContract.TABLE,
                AdViewAbilityLogContract.QUERY_PROJECTIONS,
                AdViewAbilityLogContract.DATE + "=? AND " + AdLogKeyWordContract.AD_ID + "=?",
                new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date), "" + adId},
                null,
                null,
                null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    adLogs.add(AdViewAbilityLogContract.populateEntry(cursor));
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        return adLogs;
    }

    public void deleteAllAdViewAbilityLogBeforeTime(long date) {
        if (!isValidDbConnection()) {
            return;
        }

        // Removes view and network rows dated before the day key of date. Rows from that day
        // itself are kept.
        mDb.delete(AdViewAbilityLogContract.TABLE, AdViewAbilityLogContract.DATE + " < ? ", new String[]{"" + AdLogUtils.getStartDateTimeOfDayInMillis(date)});
    }


    /**
     * Inserts a new row under CONFLICT_ABORT. If the (ad, day) row already exists,
     * insertWithOnConflict returns -1 and the existing row is left unchanged, with nothing
     * reported.
     */
    private void insertViewAbilityOfAd(AdViewAndNetworkLog log) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.insertWithOnConflict(AdViewAbilityLogContract.TABLE, null, AdViewAbilityLogContract.genValues(log), SQLiteDatabase.CONFLICT_ABORT);
    }

    /**
     * Overwrites every counter of the matching row with the log's values and returns the number of
     * rows changed. The WHERE clause compares the raw getTime, while genValues writes a day key,
     * so the log's time must already be a day key for the row to match.
     */
    private int updateAdViewAbility(AdViewAndNetworkLog log)  {
        if (!isValidDbConnection()) {
            return -1;
        }
        return mDb.update(AdViewAbilityLogContract.TABLE, AdViewAbilityLogContract.genValues(log),
            AdViewAbilityLogContract.AD_ID + "=? AND " + AdViewAbilityLogContract.DATE + " = ? " ,
            new String[]{"" + log.getAdId(), "" + log.getTime()});
    }

    /**
     * Takes date before adId, the reverse of most methods here. Swapping the two arguments would
     * silently match no row.
     */
    private void increaseViewAbilityOfAd(long date, long adId, int value) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdViewAbilityLogContract.TABLE + " SET " + AdViewAbilityLogContract.VIEW_ABILITY + " = " + " _avblt " + " + " + value + " WHERE _adId = " + adId + " AND _date = " + date);
    }

    /**
     * Adds the three network counts in one statement. A zero argument leaves that column
     * unchanged.
     */
    private void increaseNetWorkCountOfAd(long date, long adId, int wifi, int mobileData, int noNetWork) {
        if (!isValidDbConnection()) {
            return;
        }
        mDb.execSQL("UPDATE " + AdViewAbilityLogContract.TABLE +
            " SET " + AdViewAbilityLogContract.WIFI + " = " + AdViewAbilityLogContract.WIFI + " + " + wifi +
            " , " + AdViewAbilityLogContract.MOBILE_DATA + " = " + AdViewAbilityLogContract.MOBILE_DATA + " + " + mobileData +
            " , " + AdViewAbilityLogContract.NO_NETWORK + " = " + AdViewAbilityLogContract.NO_NETWORK + " + " + noNetWork +
            " WHERE _adId = " + adId
            + " AND _date = " + date);
    }

    /**
     * Adds view counts to today's row of an ad, creating the row on the first call of the day.
     * Network columns on an existing row are left untouched.
     */
    public void insertOrUpdateAdViewAbilityLog(long adId, int viewValue) {
        if (!isValidDbConnection()) {
            return;
        }
        Cursor cur = null;
        try {
            long currentTime = System.currentTimeMillis();
            cur = mDb.query(AdViewAbilityLogContract.TABLE,
                AdViewAbilityLogContract.QUERY_PROJECTIONS,
                AdViewAbilityLogContract.AD_ID + "= ? AND " + AdViewAbilityLogContract.DATE + "= ? ",
                new String[]{"" + adId, "" + AdLogUtils.getStartDateTimeOfDayInMillis(currentTime)}, null, null, null);
            // A new row is given viewValue and the day key. The row is written through
            // insertViewAbilityOfAd, so a row created meanwhile by another caller makes this
            // insert do nothing.
            if (cur == null || !cur.moveToFirst() || cur.getCount() <= 0) {
                try {
                    AdViewAndNetworkLog adViewLog = new AdViewAndNetworkLog();
                    adViewLog.setAdId(adId);
                    adViewLog.setViewAbility(viewValue);
                    adViewLog.setTime(AdLogUtils.getStartDateTimeOfDayInMillis(currentTime));
                    insertViewAbilityOfAd(adViewLog);
                } catch (Exception e) {
                }
            } else {
                increaseViewAbilityOfAd(AdLogUtils.getStartDateTimeOfDayInMillis(currentTime), adId, viewValue);
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cur);
        }
    }

    /**
     * Adds click counts split by network to the same daily row that insertOrUpdateAdViewAbilityLog
     * uses. The view count of an existing row is left untouched.
     */
    public void insertOrUpdateAdClickNetworkLog(long adId, int wifi, int mobileData, int noNetWork) {
        if (!isValidDbConnection()) {
            return;
        }
        Cursor cur = null;
        try {
            long currentTime = System.currentTimeMillis();
            cur = mDb.query(AdViewAbilityLogContract.TABLE,
                AdViewAbilityLogContract.QUERY_PROJECTIONS,
                AdViewAbilityLogContract.AD_ID + "= ? AND " + AdViewAbilityLogContract.DATE + "= ? ",
                new String[]{"" + adId, "" + AdLogUtils.getStartDateTimeOfDayInMillis(currentTime)}, null, null, null);
            if (cur == null || !cur.moveToFirst() || cur.getCount() <= 0) {
                try {
                    AdViewAndNetworkLog adViewLog = new AdViewAndNetworkLog();
                    adViewLog.setAdId(adId);
                    adViewLog.setWifiClick(wifi);
                    adViewLog.setMobileDataClick(mobileData);
                    adViewLog.setNoNetWorkClick(noNetWork);
                    adViewLog.setTime(AdLogUtils.getStartDateTimeOfDayInMillis(currentTime));
                    insertViewAbilityOfAd(adViewLog);
                } catch (Exception e) {
                }
            } else {
                // Unlike the new-row branch, which stores the values as given, this branch adds
                // each argument to its column, including zeros, which change nothing.
                increaseNetWorkCountOfAd(AdLogUtils.getStartDateTimeOfDayInMillis(currentTime), adId, wifi, mobileData, noNetWork);
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cur);
        }
    }

    /**
     * Returns null when the database did not open, unlike the other list queries, which return an
     * empty list. Callers must check for null. When no rows exist, it returns an empty list.
     */
    public List<AdFrequency> queryFrequencyTrackerOfAd(long adId) {
        List<AdFrequency> adFrequencies = null;
        if (!isValidDbConnection()) {
            return adFrequencies;
        }
        adFrequencies = new ArrayList<>();
        Cursor cur = null;
        try {
            // Filters by ad id only, so every stored day is returned, newest first. "_adId" is the
            // same column name in every table, which is why the keyword contract's constant works
            // here.
            cur = mDb.query(AdFrequencyTrackerContract.TABLE,
                AdFrequencyTrackerContract.QUERY_PROJECTIONS,
                AdLogKeyWordContract.AD_ID + "= ? ",
                new String[]{"" + adId},
                null,
                null,
                AdFrequencyTrackerContract.DATE_DESC);
            if (cur != null && cur.moveToFirst()) {
                do {
                    adFrequencies.add(AdFrequencyTrackerContract.populateEntry(cur));
                } while (cur.moveToNext());
            }
        } catch (Exception e) {
        } finally {
            LoggerUtils.closeSilently(cur);
        }
        return adFrequencies;
    }
}
