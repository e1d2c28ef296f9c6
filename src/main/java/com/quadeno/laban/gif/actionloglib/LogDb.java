/*
 * Stores four kinds of log records (stat, setting, counter and app counter entries) in one SQLite
 * database, opened once through a process-wide singleton. Each nested contract class holds a
 * table's column names and its CREATE statement. Three of them also map between a row and its
 * model object through populateEntry and genValues, and the public methods build their selections
 * from those names. Every public method catches its own exceptions, reports them through
 * CrashLogger or falls back to an insert, and returns a default such as an empty list, 0 or -1, so
 * callers never see a database exception. The two insertOrUpdate methods merge a new count into an
 * existing row from the same calendar day instead of adding a row.
 */
package com.quadeno.laban.gif.actionloglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.laban.gif.actionloglib.app.AppCounterLog;
import com.quadeno.laban.gif.actionloglib.counter.CounterLog;
import com.quadeno.laban.gif.actionloglib.stat.StatLog;
import com.quadeno.labankey.CrashLogger;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class LogDb {
    /**
     * Created lazily by getInstance and kept for the life of the process; nothing in this class
     * resets or closes it.
     */
    private static LogDb sInstance = null;

    /**
     * Stays null if opening the database fails in the constructor; every later call then throws
     * inside its own try block and returns its default value.
     */
    private SQLiteDatabase mDb;

    /**
     * Synchronized so that concurrent first calls build only one instance; the application context
     * is kept instead of the caller's, so a short-lived context such as an activity is not
     * retained.
     */
    public static synchronized LogDb getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new LogDb(context.getApplicationContext());
        }
        return sInstance;
    }

    private LogDb (final Context context) {
        try {
            DbOpenHelper helper = new DbOpenHelper(context);
            // Opening for writing runs onCreate or onUpgrade when the file is missing or at an
            // older version, so schema work happens once, during the first getInstance.
            mDb = helper.getWritableDatabase();
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
    }
    /**
     * Binds the database file to schema version 3; raising sDbVersion is what makes
     * SQLiteOpenHelper call onUpgrade on existing installs.
     */
    private static class DbOpenHelper extends SQLiteOpenHelper {
        static final String sDbName = "prefs.db";
        static final int sDbVersion = 3;
        public DbOpenHelper(Context context) {
            super(context, sDbName, null, sDbVersion);
        }

        /**
         * New installs get all four tables at the current schema here, and onUpgrade is not run
         * for them.
         */
        @Override
        public void onCreate(SQLiteDatabase sqLiteDatabase) {
            sqLiteDatabase.execSQL(StatLogContract.CREATE);
            sqLiteDatabase.execSQL(SettingsLogContract.CREATE);
            sqLiteDatabase.execSQL(CounterLogContact.CREATE);
            sqLiteDatabase.execSQL(AppCounterLogContact.CREATE);
        }

        /**
         * Only databases at version 1 or 2 are changed: from 1 the app counter table is added, and
         * from 2 it is dropped and rebuilt, which loses any rows it held. The other three tables
         * keep their data on both paths, and any other old version gets no change.
         */
        @Override
        public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                    sqLiteDatabase.execSQL(AppCounterLogContact.CREATE);
                    break;
                case 2:
                    sqLiteDatabase.execSQL("DROP TABLE IF EXISTS " + AppCounterLogContact.TABLE);
                    sqLiteDatabase.execSQL(AppCounterLogContact.CREATE);
                    break;
            }
        }
    }

    /**
     * Reads every stat row, oldest first; an empty table or any failure gives an empty list, never
     * null.
     */
    public List<StatLog> queryAllStatLog() {
        List<StatLog> logList = new LinkedList<StatLog>();
        Cursor cur = null;
        try {
            cur = mDb.query(StatLogContract.TABLE, StatLogContract.QUERY_PROJECTIONS, null, null, null, null, StatLogContract.ORDER_BY_TIME_ASC);
            // moveToFirst is false on an empty result, which skips the do-while so that
            // populateEntry never reads a missing row.
            if (cur != null && cur.moveToFirst()) {
                do {
                    logList.add(StatLogContract.populateEntry(cur));
                } while (cur.moveToNext());
            }
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            LoggerUtils.closeSilently(cur);
        }
        return logList;
    }

    /**
     * Both bounds are inclusive: with fromDate 1000 and toDate 2000, rows whose _time is 1000,
     * 1500 or 2000 all match. Results come oldest first.
     */
    public List<StatLog> queryStatLogByTime(long fromDate, long toDate){
        List<StatLog> logList = new LinkedList<StatLog>();
        Cursor cur = null;
        try {
            String selection = StatLogContract.TIME + ">=? AND " + StatLogContract.TIME + "<=?";
            String[] selectionArgs = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
            cur = mDb.query(StatLogContract.TABLE, StatLogContract.QUERY_PROJECTIONS, selection, selectionArgs, null, null, StatLogContract.ORDER_BY_TIME_ASC);
            if (cur != null && cur.moveToFirst()) {
                do {
                    logList.add(StatLogContract.populateEntry(cur));
                } while (cur.moveToNext());
            }
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            LoggerUtils.closeSilently(cur);
        }
        return logList;
    }

    /**
     * Returns the new row id, or -1 both when SQLite rejects the row and when an exception is
     * caught. genValues leaves out the id, so SQLite assigns it.
     */
    public long insert(StatLog statLog) {
        try {
            return mDb.insert(StatLogContract.TABLE, null, StatLogContract.genValues(statLog));
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Deletes by row id only, so statLog must carry an id, as populateEntry sets it. Returns the
     * number of rows removed: 0 if none matched, -1 on failure.
     */
    public int delete(StatLog statLog) {
        try {
            return mDb.delete(StatLogContract.TABLE, StatLogContract._ID + "=?", new String[]{String.valueOf(statLog.id)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * The cutoff is inclusive, so a row stamped exactly at time is removed too.
     */
    public int deleteStatLogOlder(long time) {
        try {
            String whereClause = StatLogContract.TIME + "<=?";
            return mDb.delete(StatLogContract.TABLE, whereClause, new String[]{String.valueOf(time)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Asks SQLite for the smallest _time in the settings table. The column name is taken from
     * StatLogContract but is the same _time string that every contract inherits. min stays 0 when
     * the query throws or returns no row.
     */
    public long queryMinTimeLogSetting(){
        long min = 0;
        Cursor cursor = null;
        try {
            cursor = mDb.query(SettingsLogContract.TABLE, new String[]{"MIN(" + StatLogContract.TIME + ")"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                min =  cursor.getLong(0);
            }
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            LoggerUtils.closeSilently(cursor);
        }

        return min;
    }

    /**
     * Same inclusive cutoff rule as deleteStatLogOlder, applied to the settings table.
     */
    public int deleteSettingLogOlder(long time) {
        try {
            String whereClause = SettingsLogContract.TIME + "<=?";
            return mDb.delete(SettingsLogContract.TABLE, whereClause, new String[]{String.valueOf(time)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }



    /**
     * Same inclusive time bounds as the stat query, but the results come newest first.
     */
    public List<CounterLog> queryCounterLogByTime(long fromDate, long toDate){
        List<CounterLog> logList = new LinkedList<CounterLog>();
        Cursor cur = null;
        try {
            String selection = CounterLogContact.TIME + ">=? AND " + CounterLogContact.TIME + "<=?";
            String[] selectionArgs = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
            cur = mDb.query(CounterLogContact.TABLE, CounterLogContact.QUERY_PROJECTIONS, selection, selectionArgs, null, null, CounterLogContact.ORDER_BY_TIME_DESC);
            if (cur != null && cur.moveToFirst()) {
                do {
                    logList.add(CounterLogContact.populateEntry(cur));
                } while (cur.moveToNext());
            }
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            LoggerUtils.closeSilently(cur);
        }
        return logList;
    }

    /**
     * Same aggregate query as queryMinTimeLogSetting, run on the counter table.
     */
    public long queryMinTimeLogCounter(){
        long min = 0;
        Cursor cursor = null;
        try {
            cursor = mDb.query(CounterLogContact.TABLE, new String[]{"MIN(" + CounterLogContact.TIME + ")"}, null, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                min =  cursor.getLong(0);
            }
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            LoggerUtils.closeSilently(cursor);
        }

        return min;
    }

    public long insert(CounterLog counterLog) {
        try {
            return mDb.insert(CounterLogContact.TABLE, null, CounterLogContact.genValues(counterLog));
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Merges a count into the row with the same counterName from the same calendar day, or inserts
     * a new row when there is none. Example: a stored row holds 5, and logging 3 for that name
     * later the same day rewrites that row to 8, keeping its id, time and version. Logging 3 the
     * next day inserts a separate row holding 3. The merge path returns update's affected-row
     * count; the insert path returns a row id.
     */
    public long insertOrUpdate(CounterLog counterLog) {
        Cursor cursor = null;
        try {
            String selection = CounterLogContact.COUNTER_NAME + "=?";
            String[] selectionArgs = new String[] {
                    counterLog.counterName
            };
            // Rows come newest first, so a same-day row is usually met early; the loop still scans
            // older rows and stops at the first match.
            cursor = mDb.query(CounterLogContact.TABLE, CounterLogContact.QUERY_PROJECTIONS, selection, selectionArgs, null, null, CounterLogContact.ORDER_BY_TIME_DESC);
            if (cursor != null && cursor.moveToFirst()) {
                CounterLog lastCounterLog;
                Calendar logTime = Calendar.getInstance();
                logTime.setTimeInMillis(counterLog.time);
                Calendar lastTime = Calendar.getInstance();
                do {
                    lastCounterLog = CounterLogContact.populateEntry(cursor);
                    lastTime.setTimeInMillis(lastCounterLog.time);
                    // Year and day of year are compared, in the default time zone.
                    if (logTime.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR)
                            && logTime.get(Calendar.DAY_OF_YEAR) == lastTime.get(Calendar.DAY_OF_YEAR)) {
                        lastCounterLog.countValue += counterLog.countValue;
                        // Returning from inside the loop still runs the finally block, which
                        // closes the cursor.
                        return update(lastCounterLog);
                    }

                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            // If the lookup fails in any way, the record is inserted as a new row with no crash
            // report. The cursor is closed before the insert, and closeSilently absorbs the second
            // close in finally.
            LoggerUtils.closeSilently(cursor);
            return insert(counterLog);
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        // Reached when no row exists for the name, or when none of its rows is from the same day.
        return insert(counterLog);
    }

    /**
     * Writes every column from genValues over the row whose id is counterLog.id. Returns the
     * number of rows changed: 0 if the id is absent, -1 on failure.
     */
    public long update(CounterLog counterLog) {
        try {
            return mDb.update(CounterLogContact.TABLE, CounterLogContact.genValues(counterLog), CounterLogContact._ID + "=?", new String[]{String.valueOf(counterLog.id)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Deletes by row id, as for stat rows.
     */
    public int delete(CounterLog counterLog){
        try {
            return mDb.delete(CounterLogContact.TABLE, CounterLogContact._ID + "=?", new String[]{String.valueOf(counterLog.id)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Inclusive cutoff on _time, as for the other tables.
     */
    public int deleteCounterLogOlder(long time){
        try {
            String whereClause = CounterLogContact.TIME + "<=?";
            return mDb.delete(CounterLogContact.TABLE, whereClause, new String[]{String.valueOf(time)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }



    /**
     * Returns at most limit rows in the inclusive time range, highest _ctValue first, which gives
     * the top counts; with limit 3 over five matches it returns the three largest. The limit is
     * checked only after a row is added, so a non-empty match yields at least one row even when
     * limit is 0 or negative.
     */
    public List<AppCounterLog> queryAppCounterLogByTime(long fromDate, long toDate, int limit) {
        List<AppCounterLog> logList = new LinkedList<AppCounterLog>();
        Cursor cur = null;
        try {
            String selection = AppCounterLogContact.TIME + ">=? AND " + AppCounterLogContact.TIME + "<=?";
            String[] selectionArgs = new String[]{String.valueOf(fromDate), String.valueOf(toDate)};
            cur = mDb.query(AppCounterLogContact.TABLE, AppCounterLogContact.QUERY_PROJECTIONS, selection, selectionArgs, null, null, AppCounterLogContact.ORDER_BY_COUNT_DESC);
            int i = 0;
            if (cur != null && cur.moveToFirst()) {
                do {
                    logList.add(AppCounterLogContact.populateEntry(cur));
                    i++;
                } while (i < limit && cur.moveToNext());
            }
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        } finally {
            if (cur != null) {
                LoggerUtils.closeSilently(cur);
            }
        }
        return logList;
    }

    /**
     * Inserts the record as given; unlike insertOrUpdateAppCounterLog, it does not call
     * increasePartTimeCounter first.
     */
    public long insertAppCounterLog(AppCounterLog appCounterLog) {
        try {
            return mDb.insert(AppCounterLogContact.TABLE, null, AppCounterLogContact.genValues(appCounterLog));
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Same merge rule as insertOrUpdate, including the same-day comparison, keyed on the
     * package name.
     */
    public long insertOrUpdateAppCounterLog(AppCounterLog appCounterLog) {
        // On every path, including the failure path, increasePartTimeCounter is applied with the
        // incoming event's time and count before the write. It is applied to the matched row when
        // merging and to the new record when inserting.
        Cursor cursor = null;
        try {
            String selection = AppCounterLogContact.APP_COUNTER_NAME + "=?";
            String[] selectionArgs = new String[] {
                    appCounterLog.appCounterPackageName
            };
            cursor = mDb.query(AppCounterLogContact.TABLE, AppCounterLogContact.QUERY_PROJECTIONS, selection, selectionArgs, null, null, AppCounterLogContact.ORDER_BY_TIME_DESC);
            if (cursor != null && cursor.moveToFirst()) {
                AppCounterLog lastAppCounterLog;
                Calendar logTime = Calendar.getInstance();
                logTime.setTimeInMillis(appCounterLog.time);
                Calendar lastTime = Calendar.getInstance();
                do {
                    lastAppCounterLog = AppCounterLogContact.populateEntry(cursor);
                    lastTime.setTimeInMillis(lastAppCounterLog.time);
                    if (logTime.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR)
                            && logTime.get(Calendar.DAY_OF_YEAR) == lastTime.get(Calendar.DAY_OF_YEAR)) {
                        lastAppCounterLog.countValue += appCounterLog.countValue;
                        // Called on the stored row but with the incoming event's time and count,
                        // so the new event is recorded rather than the row's original time.
                        lastAppCounterLog.increasePartTimeCounter(appCounterLog.time, appCounterLog.countValue);
                        return updateAppCounterLog(lastAppCounterLog);
                    }
                } while (cursor.moveToNext());
            }
        } catch (Exception e) {
            LoggerUtils.closeSilently(cursor);
            // The failure path mirrors the no-match path: the record is prepared the same way and
            // inserted, with no crash report.
            appCounterLog.increasePartTimeCounter(appCounterLog.time, appCounterLog.countValue);
            return insertAppCounterLog(appCounterLog);
        } finally {
            LoggerUtils.closeSilently(cursor);
        }
        appCounterLog.increasePartTimeCounter(appCounterLog.time, appCounterLog.countValue);
        return insertAppCounterLog(appCounterLog);
    }

    /**
     * Overwrites every column of the row with the given id, including the five part-time values.
     */
    public long updateAppCounterLog(AppCounterLog appCounterLog) {
        try {
            return mDb.update(AppCounterLogContact.TABLE, AppCounterLogContact.genValues(appCounterLog), AppCounterLogContact._ID + "=?", new String[]{String.valueOf(appCounterLog.id)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    public int deleteAppCounterLog(AppCounterLog appCounterLog){
        try {
            return mDb.delete(AppCounterLogContact.TABLE, AppCounterLogContact._ID + "=?", new String[]{String.valueOf(appCounterLog.id)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }

    /**
     * Inclusive cutoff on _time, as for the other tables.
     */
    public int deleteAppCounterLogOlder(long time){
        try {
            String whereClause = AppCounterLogContact.TIME + "<=?";
            return mDb.delete(AppCounterLogContact.TABLE, whereClause, new String[]{String.valueOf(time)});
        }
        catch (Exception e) {
            CrashLogger.logException(e);
        }
        return -1;
    }




    /**
     * Holds the column names that every table uses; each contract inherits them, so changing a
     * name here changes the SQL for all four tables.
     */
    private static class BaseLogContract implements BaseColumns {
        static final String VERSION_NAME = "_versionName";
        static final String VERSION_CODE = "_versionCode";
        static final String TIME = "_time";

        static final String ACTION = "_acCode";
        static final String SETTING_NAME = "_stName";
        static final String COUNTER_NAME = "_ctName";
        static final String ACTION_RESULT = "_acResult";

        /**
         * Column order matches the indexes read in StatLogContract.populateEntry. The other
         * contracts declare their own QUERY_PROJECTIONS, which hide this one.
         */
        static final String[] QUERY_PROJECTIONS = {
                _ID,
                ACTION,
                VERSION_NAME,
                VERSION_CODE,
                TIME,
                ACTION_RESULT,
        };

        static final String SETTING_VALUE = "_stValue";
        static final String COUNT_VALUE = "_ctValue";

        /**
         * Ready-made orderBy clauses; ORDER_BY_COUNT_DESC ranks app counter rows for
         * queryAppCounterLogByTime.
         */
        static final String ORDER_BY_TIME_ASC = TIME + " ASC";
        static final String ORDER_BY_TIME_DESC = TIME + " DESC";
        static final String ORDER_BY_COUNT_DESC = COUNT_VALUE + " DESC";
    }

    private static class StatLogContract extends BaseLogContract {
        static final String TABLE = "staTbl";

        static final String CREATE;
        static {
            // AUTOINCREMENT stops SQLite from reusing the id of a deleted row, and IF NOT EXISTS
            // lets the statement run again without error.
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(ACTION).append(" TEXT NOT NULL, ");
            sb.append(VERSION_NAME).append(" TEXT NOT NULL, ");
            sb.append(VERSION_CODE).append(" INTEGER NOT NULL, ");
            sb.append(TIME).append(" INTEGER NOT NULL, ");
            sb.append(ACTION_RESULT).append(" INTEGER NOT NULL");
            sb.append(")");
            CREATE = sb.toString();
        }

        /**
         * Reads columns by position, not by name, so it only works on cursors built with
         * QUERY_PROJECTIONS in its declared order. _acResult maps to true only when it is exactly
         * 1.
         */
        public static StatLog populateEntry(final Cursor cursor) {
            final StatLog log = new StatLog();
            log.id = cursor.getLong(0);
            log.action = cursor.getString(1);
            log.versionName = cursor.getString(2);
            log.versionCode = cursor.getInt(3);
            log.time = cursor.getLong(4);
            log.actionResult = cursor.getInt(5) == 1;
            return log;
        }


        /**
         * Omits _ID so that SQLite assigns it; the boolean is stored as 1 or 0 to match the read
         * in populateEntry.
         */
        static ContentValues genValues(StatLog statLog) {
            ContentValues values = new ContentValues();
            values.put(StatLogContract.ACTION, statLog.action);
            values.put(StatLogContract.VERSION_CODE, statLog.versionCode);
            values.put(StatLogContract.VERSION_NAME, statLog.versionName);
            values.put(StatLogContract.TIME, statLog.time);
            values.put(StatLogContract.ACTION_RESULT, statLog.actionResult ? 1 : 0);
            return values;
        }

        // not instantiable
        private StatLogContract() {}
    }

    /**
     * Defines only the settings table; no row mapping exists for it, and this class touches it
     * only for the minimum time and the age-based delete.
     */
    private static class SettingsLogContract extends BaseLogContract {
        static final String TABLE = "setTbl";
        static final String CREATE;
        static final String[] QUERY_PROJECTIONS = {
                _ID,
                VERSION_NAME,
                VERSION_CODE,
                TIME,
                SETTING_NAME,
                SETTING_VALUE,
        };
        static {
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(VERSION_NAME).append(" TEXT NOT NULL, ");
            sb.append(VERSION_CODE).append(" INTEGER NOT NULL, ");
            sb.append(TIME).append(" INTEGER NOT NULL, ");
            sb.append(SETTING_NAME).append(" TEXT NOT NULL,");
            sb.append(SETTING_VALUE).append(" TEXT NOT NULL");
            sb.append(")");
            CREATE = sb.toString();
        }

        private SettingsLogContract() {}
    }

    /**
     * Holds counter rows, one per counter name per day when they are written through
     * insertOrUpdate.
     */
    private static class CounterLogContact extends BaseLogContract {
        static final String TABLE = "ctTbl";

        static final String CREATE;
        static final String[] QUERY_PROJECTIONS = {
                _ID,
                VERSION_NAME,
                VERSION_CODE,
                TIME,
                COUNTER_NAME,
                COUNT_VALUE
        };
        static {
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(VERSION_NAME).append(" TEXT NOT NULL, ");
            sb.append(VERSION_CODE).append(" INTEGER NOT NULL, ");
            sb.append(TIME).append(" INTEGER NOT NULL, ");
            sb.append(COUNTER_NAME).append(" TEXT NOT NULL,");
            sb.append(COUNT_VALUE).append(" INTEGER NOT NULL");
            sb.append(")");
            CREATE = sb.toString();
        }

        /**
         * Indexes follow this class's QUERY_PROJECTIONS, whose order differs from the stat order:
         * time is at 3 and the counter name at 4.
         */
        public static CounterLog populateEntry(final Cursor cursor) {
            final CounterLog log = new CounterLog();
            log.id = cursor.getLong(0);
            log.versionName = cursor.getString(1);
            log.versionCode = cursor.getInt(2);
            log.time = cursor.getLong(3);
            log.counterName = cursor.getString(4);
            log.countValue = cursor.getInt(5);
            return log;
        }


        /**
         * Omits _ID, so an update keeps the row's id and an insert gets a new one.
         */
        static ContentValues genValues(CounterLog counterLog) {
            ContentValues values = new ContentValues();
            values.put(CounterLogContact.VERSION_CODE, counterLog.versionCode);
            values.put(CounterLogContact.VERSION_NAME, counterLog.versionName);
            values.put(CounterLogContact.TIME, counterLog.time);
            values.put(CounterLogContact.COUNTER_NAME, counterLog.counterName);
            values.put(CounterLogContact.COUNT_VALUE, counterLog.countValue);
            return values;
        }

        private CounterLogContact() {
        }
    }

    /**
     * APP_COUNTER_NAME reuses the _ctName column name, so both counter tables key rows by the same
     * column name; here it holds a package name.
     */
    private static class AppCounterLogContact extends BaseLogContract {
        static final String TABLE = "appCtTbl";
        static final String CREATE;
        static final String APP_COUNTER_NAME = "_ctName";

        /**
         * Five extra per-row counters, each defaulting to 0, read and written through the
         * AppCounterLog part-time fields and getters.
         */
        static final String PART_TIME_0 = "_p0";
        static final String PART_TIME_1 = "_p1";
        static final String PART_TIME_2 = "_p2";
        static final String PART_TIME_3 = "_p3";
        static final String PART_TIME_4 = "_p4";

        static final String[] QUERY_PROJECTIONS = {
                _ID,
                VERSION_NAME,
                VERSION_CODE,
                TIME,
                APP_COUNTER_NAME,
                COUNT_VALUE,
                PART_TIME_0,
                PART_TIME_1,
                PART_TIME_2,
                PART_TIME_3,
                PART_TIME_4
        };

        static {
            final StringBuilder sb = new StringBuilder();
            sb.append("CREATE TABLE IF NOT EXISTS ").append(TABLE);
            sb.append(" (");
            sb.append(_ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
            sb.append(VERSION_NAME).append(" TEXT NOT NULL, ");
            sb.append(VERSION_CODE).append(" INTEGER NOT NULL, ");
            sb.append(TIME).append(" INTEGER NOT NULL, ");
            sb.append(APP_COUNTER_NAME).append(" TEXT NOT NULL,");
            sb.append(COUNT_VALUE).append(" INTEGER NOT NULL, ");
            sb.append(PART_TIME_0).append(" INTEGER DEFAULT 0, ");
            sb.append(PART_TIME_1).append(" INTEGER DEFAULT 0, ");
            sb.append(PART_TIME_2).append(" INTEGER DEFAULT 0, ");
            sb.append(PART_TIME_3).append(" INTEGER DEFAULT 0, ");
            sb.append(PART_TIME_4).append(" INTEGER DEFAULT 0 ");
            sb.append(")");
            CREATE = sb.toString();
        }

        /**
         * Positions 6 to 10 fill the five part-time fields directly, while genValues reads them
         * through getters; both sides must keep the same five-column order.
         */
        public static AppCounterLog populateEntry(final Cursor cursor) {
            final AppCounterLog log = new AppCounterLog();
            log.id = cursor.getLong(0);
            log.versionName = cursor.getString(1);
            log.versionCode = cursor.getInt(2);
            log.time = cursor.getLong(3);
            log.appCounterPackageName = cursor.getString(4);
            log.countValue = cursor.getInt(5);
            log.mPartTime0 = cursor.getInt(6);
            log.mPartTime1 = cursor.getInt(7);
            log.mPartTime2 = cursor.getInt(8);
            log.mPartTime3 = cursor.getInt(9);
            log.mPartTime4 = cursor.getInt(10);
            return log;
        }


        static ContentValues genValues(AppCounterLog appCounterLog) {
            ContentValues values = new ContentValues();
            values.put(AppCounterLogContact.VERSION_CODE, appCounterLog.versionCode);
            values.put(AppCounterLogContact.VERSION_NAME, appCounterLog.versionName);
            values.put(AppCounterLogContact.TIME, appCounterLog.time);
            values.put(AppCounterLogContact.APP_COUNTER_NAME, appCounterLog.appCounterPackageName);
            values.put(AppCounterLogContact.COUNT_VALUE, appCounterLog.countValue);
            values.put(AppCounterLogContact.PART_TIME_0, appCounterLog.getPartTime0());
            values.put(AppCounterLogContact.PART_TIME_1, appCounterLog.getPartTime1());
            values.put(AppCounterLogContact.PART_TIME_2, appCounterLog.getPartTime2());
            values.put(AppCounterLogContact.PART_TIME_3, appCounterLog.getPartTime3());
            values.put(AppCounterLogContact.PART_TIME_4, appCounterLog.getPartTime4());
            return values;
        }

        private AppCounterLogContact() {
        }
    }
}
