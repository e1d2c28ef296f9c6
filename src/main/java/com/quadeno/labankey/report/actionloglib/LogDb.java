/*
 * Keeps one shared SQLite database holding four log tables (stat, setting, counter and app
 * counter) and offers query, insert, update and delete methods for each. Every method goes through
 * the single writable handle opened in the constructor. Rows are mapped to log objects and back by
 * the nested contracts' populateEntry and genValues. Most methods catch exceptions, report them
 * through CrashLogger and return a default: an empty or partial list, -1 or 0. The counter and app
 * counter tables also have insertOrUpdate paths, which add a log's count to an existing same-day
 * row of the same name instead of adding a new row.
 */
package com.quadeno.labankey.report.actionloglib;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.actionloglib.app.AppCounterLog;
import com.quadeno.labankey.report.actionloglib.counter.CounterLog;
import com.quadeno.labankey.report.actionloglib.setting.SettingLog;
import com.quadeno.labankey.report.actionloglib.stat.StatLog;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

public class LogDb {

	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	private static LogDb sInstance = null;
	/**
	 * Stays null if opening the database failed. Every later call then throws inside its own try
	 * block and falls back to its default result.
	 */
	private SQLiteDatabase mDb;

	/**
	 * getWritableDatabase in the LogDb constructor is what triggers onCreate or onUpgrade here.
	 */
	private static class DbOpenHelper extends SQLiteOpenHelper {

		static final String sDbName = "prefs.db";
        /**
         * Raising this makes onUpgrade run on devices that already have the file, but it only acts
         * on the old versions it has a case for.
         */
        static final int sDbVersion = 3;

		public DbOpenHelper(Context context) {
			super(context, sDbName, null, sDbVersion);
		}

		/**
		 * New installs get all four tables at once. IF NOT EXISTS in each CREATE means an existing
		 * table is left alone.
		 */
		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(StatLogContract.CREATE);
			db.execSQL(SettingsLogContract.CREATE);
			db.execSQL(CounterLogContact.CREATE);
			db.execSQL(AppCounterLogContact.CREATE);
		}

		/**
		 * Each case handles one old version and then breaks. From version 1 the app counter table
		 * is only created. From version 2 it is dropped and recreated, which discards its rows.
		 * The other three tables are never touched here.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			switch (oldVersion){
			case 1:
				db.execSQL(AppCounterLogContact.CREATE);
				break;
			case 2:
				db.execSQL("DROP TABLE IF EXISTS " + AppCounterLogContact.TABLE);
				db.execSQL(AppCounterLogContact.CREATE);
				break;
			}
		}
	}

	/**
	 * synchronized so two threads calling at once cannot each build an instance. After the first
	 * call the context argument is ignored. The application context is used so the database does
	 * not keep a short-lived Activity alive.
	 */
	public static synchronized LogDb getInstance(Context context){
		if (sInstance == null){
			sInstance = new LogDb(context.getApplicationContext());
		}

		return sInstance;
	}

	/**
	 * Opening failures are reported and swallowed, so construction always completes even when mDb
	 * stays null.
	 */
	private LogDb(Context context){
        try {
            DbOpenHelper helper = new DbOpenHelper(context);
            mDb = helper.getWritableDatabase();
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
	}

	/**
	 * Returns every stat row, oldest first. If reading a row throws, the rows already added are
	 * still returned.
	 */
	public List<StatLog> queryAllStatLog(){
		List<StatLog> list = new LinkedList<>();
		Cursor cur = null;
		try {
			cur = mDb.query(StatLogContract.TABLE, StatLogContract.QUERY_PROJECTIONS,
					null, null, null, null, StatLogContract.ORDER_BY_TIME_ASC);
			// moveToFirst returns false on an empty result, which skips the loop and leaves the
			// list empty. The do-while reads the current row before advancing.
			if (cur != null && cur.moveToFirst()) {
				do {
					list.add(StatLogContract.populateEntry(cur));
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			LoggerUtils.closeSilently(cur);
		}

		return list;
	}

	/**
	 * Both bounds are inclusive: fromDate 1000 and toDate 2000 return rows stamped 1000 through
	 * 2000, oldest first.
	 */
	public List<StatLog> queryStatLogByTime(long fromDate, long toDate){
		List<StatLog> list = new LinkedList<>();
		Cursor cur = null;
		try {
			cur = mDb.query(StatLogContract.TABLE, StatLogContract.QUERY_PROJECTIONS,
					StatLogContract.TIME + ">=? AND " + StatLogContract.TIME + "<=?",
                    new String[]{String.valueOf(fromDate), String.valueOf(toDate)},
                    null, null, StatLogContract.ORDER_BY_TIME_ASC);
			if (cur != null && cur.moveToFirst()) {
				do {
					list.add(StatLogContract.populateEntry(cur));
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			LoggerUtils.closeSilently(cur);
		}

		return list;
    }
    
	/**
	 * Returns the new row id, or -1 when insert reports failure or an exception is caught.
	 */
	public long insert(StatLog log) {
		long id = -1;
		try {
			ContentValues values = StatLogContract.genValues(log);
			id = mDb.insert(StatLogContract.TABLE, null, values);
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return id;
    }
    
	/**
	 * Matches on log.id only; the other fields are ignored. Returns the number of rows removed (0
	 * if the id is absent) or -1 on exception.
	 */
	public int delete(StatLog log) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(StatLogContract.TABLE,
					StatLogContract._ID + "=?",
                    new String[]{String.valueOf(log.id)});
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return deleteRows;
	}

	/**
	 * The cutoff is inclusive: a row stamped exactly timeInMilliseconds is deleted too. Returns -1
	 * on failure.
	 */
	public int deleteStatLogOlder(long timeInMilliseconds) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(StatLogContract.TABLE,
					StatLogContract.TIME + "<=?",
                    new String[]{String.valueOf(timeInMilliseconds)});
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return deleteRows;
	}

	/**
	 * Grouping by setting name returns at most one row per setting within the inclusive time
	 * range. SQLite chooses which row of each group supplies the other columns. The grouped rows
	 * are then ordered newest first.
	 */
	public List<SettingLog> querySettingLogByTime(long fromDate, long toDate){
		List<SettingLog> list = new LinkedList<>();
		Cursor cur = null;
		try {
			cur = mDb.query(SettingsLogContract.TABLE, SettingsLogContract.QUERY_PROJECTIONS,
					SettingsLogContract.TIME + ">=? AND " + SettingsLogContract.TIME + "<=?",
                    new String[]{String.valueOf(fromDate), String.valueOf(toDate)},
                    SettingsLogContract.SETTING_NAME, null, SettingsLogContract.ORDER_BY_TIME_DESC);
			if (cur != null && cur.moveToFirst()) {
				do {
					list.add(SettingsLogContract.populateEntry(cur));
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			LoggerUtils.closeSilently(cur);
		}

		return list;
	}

	public long queryMinTimeLogSetting() {
		long result = 0;
		Cursor cur = null;
		try {
			// An aggregate MIN over the whole table yields a single row, so only column 0 is read.
			// result stays 0 if the query throws or the cursor is null or empty.
			cur = mDb.query(SettingsLogContract.TABLE, new String[]{"MIN(" + SettingsLogContract.TIME + ")"},
					null, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				result = cur.getLong(0);
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			LoggerUtils.closeSilently(cur);
		}

		return result;
	}

	/**
	 * Same contract as the stat insert: the new row id, or -1.
	 */
	public long insert(SettingLog log) {
		long id = -1;
		try {
			ContentValues values = SettingsLogContract.genValues(log);
			id = mDb.insert(SettingsLogContract.TABLE, null, values);
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return id;
	}

	/**
	 * Deletes by id only; returns the rows removed or -1.
	 */
	public int delete(SettingLog log) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(SettingsLogContract.TABLE,
					SettingsLogContract._ID + "=?",
					new String[]{String.valueOf(log.id)});
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return deleteRows;
	}

	/**
	 * Removes settings stamped at or before the cutoff. For example, a cutoff of 5000 removes a
	 * row at 5000 but keeps one at 5001.
	 */
	public int deleteSettingLogOlder(long timeInMilliseconds) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(SettingsLogContract.TABLE,
					SettingsLogContract.TIME + "<=?",
					new String[]{String.valueOf(timeInMilliseconds)});
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return deleteRows;
	}

	/**
	 * Unlike the setting query, rows are not grouped and come back newest first, so one counter
	 * name can appear several times.
	 */
	public List<CounterLog> queryCounterLogByTime(long fromDate, long toDate){
		List<CounterLog> list = new LinkedList<>();
		Cursor cur = null;
		try {
			cur = mDb.query(CounterLogContact.TABLE, CounterLogContact.QUERY_PROJECTIONS,
					CounterLogContact.TIME + ">=? AND " + CounterLogContact.TIME + "<=?",
                    new String[]{String.valueOf(fromDate), String.valueOf(toDate)},
                    null, null, CounterLogContact.ORDER_BY_TIME_DESC);
			if (cur != null && cur.moveToFirst()) {
				do {
					list.add(CounterLogContact.populateEntry(cur));
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			LoggerUtils.closeSilently(cur);
		}

		return list;
	}

	/**
	 * The same single-row MIN read as for settings, applied to the counter table.
	 */
	public long queryMinTimeLogCounter() {
		long result = 0;
		Cursor cur = null;
		try {
			cur = mDb.query(CounterLogContact.TABLE, new String[]{"MIN(" + CounterLogContact.TIME + ")"},
					null, null, null, null, null);
			if (cur != null && cur.moveToFirst()) {
				result = cur.getLong(0);
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			LoggerUtils.closeSilently(cur);
		}

		return result;
	}

	/**
	 * Always adds a new row, even when a same-day row for that counter name already exists;
	 * insertOrUpdate is the merging path.
	 */
	public long insert(CounterLog log) {
		long id = -1;
		try {
			ContentValues values = CounterLogContact.genValues(log);
			id = mDb.insert(CounterLogContact.TABLE, null, values);
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return id;
	}

	/**
	 * Adds the count to the existing counter row of the same day, or inserts a new row
	 * @param log: counter
	 * @return: result of the update or the insert
	 */
	public long insertOrUpdate(CounterLog log) {
		Cursor cur = null;
		long result = -1;
		try {
			// Only rows with the same counter name are candidates, and they are scanned newest
			// first.
			String[] selectionArgs = {log.counterName};
			cur = mDb.query(CounterLogContact.TABLE, CounterLogContact.QUERY_PROJECTIONS,
					CounterLogContact.COUNTER_NAME + "=?", selectionArgs,
					null, null, CounterLogContact.ORDER_BY_TIME_DESC);

			if (cur != null && cur.moveToFirst()) {
				// Days are compared with Calendar in the default time zone. Both YEAR and
				// DAY_OF_YEAR must match, so the same date in different years is not merged.
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(log.time);
				Calendar lastTime = Calendar.getInstance();

				do {
					CounterLog counterLog = CounterLogContact.populateEntry(cur);
					lastTime.setTimeInMillis(counterLog.time);
					if (cal.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR)
							&& cal.get(Calendar.DAY_OF_YEAR) == lastTime.get(Calendar.DAY_OF_YEAR)) {
						// For example, a stored 09:00 row with count 3 and a log at 17:00 the same
						// day with count 2 leave one row with count 5, still stamped 09:00. The
						// value returned is update's changed-row count, not a row id.
						counterLog.countValue += log.countValue;
						result = update(counterLog);
						return result;
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// Any failure during the lookup closes the cursor and inserts the log as a new row,
			// without reporting the exception.
			LoggerUtils.closeSilently(cur);
			return insert(log);
		} finally {
            LoggerUtils.closeSilently(cur);
		}
		// Reached when no row shares the name or none falls on the same day. Returns the new row
		// id or -1.
		result = insert(log);
		return result;
	}

	/**
	 * Rewrites all non-id columns of the row whose _ID equals log.id. Returns the number of rows
	 * changed (0 or 1, since _ID is the primary key) or -1 on exception.
	 */
	public long update(CounterLog log) {
		long _rowId = -1;
		try {
			ContentValues values = CounterLogContact.genValues(log);
			_rowId = mDb.update(CounterLogContact.TABLE,
                    values,
					CounterLogContact._ID + "=?",
					new String[] { String.valueOf(log.id) });
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return _rowId;
    }
    
	/**
	 * Deletes by id only; returns the rows removed or -1.
	 */
	public int delete(CounterLog log) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(CounterLogContact.TABLE,
					CounterLogContact._ID + "=?",
					new String[] { String.valueOf(log.id) });
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return deleteRows;
	}

	/**
	 * Same inclusive cutoff as the other tables; returns the rows removed or -1.
	 */
	public int deleteCounterLogOlder(long timeInMilliseconds) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(CounterLogContact.TABLE,
					CounterLogContact.TIME + "<=?",
					new String[]{String.valueOf(timeInMilliseconds)});
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
		return deleteRows;
	}

	/**
	 * Returns rows in the inclusive time range with the highest counts first, capped at maxItem.
	 */
	public List<AppCounterLog> queryAppCounterLogByTime(long fromDate, long toDate, int maxItem){
		List<AppCounterLog> list = new LinkedList<>();
		Cursor cur = null;
		try {
			cur = mDb.query(AppCounterLogContact.TABLE, AppCounterLogContact.QUERY_PROJECTIONS,
					AppCounterLogContact.TIME + ">=? AND " + AppCounterLogContact.TIME + "<=?",
                    new String[]{String.valueOf(fromDate), String.valueOf(toDate)},
                    null, null, AppCounterLogContact.ORDER_BY_COUNT_DESC);
			if (cur != null && cur.moveToFirst()) {
				int count = 0;
				do {
					list.add(AppCounterLogContact.populateEntry(cur));
					// count is incremented before the comparison, so a maxItem of 0 or less still
					// returns one row when any row matches.
					if(++count >= maxItem) break;
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			CrashLogger.logException(e);
		} finally {
			if(cur != null){
				LoggerUtils.closeSilently(cur);
			}
		}

		return list;
	}

	/**
	 * A plain insert, including the five part-time values taken from the log's getters.
	 */
	public long insertAppCounterLog(AppCounterLog log) {
		long id = -1;
		try {
			final ContentValues values = AppCounterLogContact.genValues(log);
			id = mDb.insert(AppCounterLogContact.TABLE, null, values);
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return id;
	}

	/**
	 * Merges the log into the newest same-day row whose counter-name column equals the log's
	 * package name, or otherwise inserts it. Unlike insertOrUpdate, a failed lookup also ends in
	 * an insert, through the code after the try.
	 */
	public long insertOrUpdateAppCounterLog(AppCounterLog log){
		Cursor cur = null;
		try {
			String[] selectionArgs = {log.appCounterPackageName};
			cur = mDb.query(AppCounterLogContact.TABLE, AppCounterLogContact.QUERY_PROJECTIONS,
					AppCounterLogContact.COUNTER_NAME + "=?", selectionArgs,
					null, null, AppCounterLogContact.ORDER_BY_TIME_DESC);

			if (cur != null && cur.moveToFirst()) {
				Calendar cal = Calendar.getInstance();
				cal.setTimeInMillis(log.time);
				Calendar lastTime = Calendar.getInstance();

				do {
					AppCounterLog counterLog = AppCounterLogContact.populateEntry(cur);
					lastTime.setTimeInMillis(counterLog.time);
					if (cal.get(Calendar.YEAR) == lastTime.get(Calendar.YEAR)
							&& cal.get(Calendar.DAY_OF_YEAR) == lastTime.get(Calendar.DAY_OF_YEAR)) {
						counterLog.countValue += log.countValue;
                        // The stored row's total and its part-time counters are both advanced with
                        // the new log's time and count before the whole row is rewritten.
                        counterLog.increasePartTimeCounter(log.time, log.countValue);
						return updateAppCounterLog(counterLog);
					}
				} while (cur.moveToNext());
			}
		} catch (Exception e) {
			// fall back to inserting a new row below
		} finally {
            LoggerUtils.closeSilently(cur);
		}
        // increasePartTimeCounter is called on the new log with its own time and count before
        // insertion, just as the merge path does for the stored row.
        log.increasePartTimeCounter(log.time, log.countValue);
		return insertAppCounterLog(log);
	}

	/**
	 * Updates by id like update(CounterLog), and also writes the five part-time columns.
	 */
	public long updateAppCounterLog(AppCounterLog log){
		long _rowId = -1;
		try {
			ContentValues values = AppCounterLogContact.genValues(log);
			_rowId = mDb.update(AppCounterLogContact.TABLE,
                    values,
					AppCounterLogContact._ID + "=?",
					new String[] { String.valueOf(log.id) });
		} catch (Exception e) {
			CrashLogger.logException(e);
		}

		return _rowId;
	}

	/**
	 * Deletes by id only; returns the rows removed or -1.
	 */
	public int deleteAppCounterLog(AppCounterLog log){
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(AppCounterLogContact.TABLE,
					AppCounterLogContact._ID + "=?",
					new String[] { String.valueOf(log.id) });
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
		return deleteRows;
	}

	/**
	 * Inclusive cutoff on the app counter time; returns the rows removed or -1.
	 */
	public int deleteAppCounterLogOlder(long timeInMilliseconds) {
		int deleteRows = -1;
		try {
			deleteRows = mDb.delete(AppCounterLogContact.TABLE,
					AppCounterLogContact.TIME + "<=?",
					new String[]{String.valueOf(timeInMilliseconds)});
		} catch (Exception e) {
			CrashLogger.logException(e);
		}
		return deleteRows;
	}

	/**
	 * Column names shared by all tables; each contract's CREATE picks the ones its table has.
	 */
	private static class BaseLogContract implements BaseColumns {
		static final String VERSION_NAME = "_versionName";
		static final String VERSION_CODE = "_versionCode";
		static final String TIME = "_time";
		static final String ACTION = "_acCode";
		static final String ACTION_RESULT = "_acResult";

		static final String SETTING_NAME = "_stName";
		static final String SETTING_VALUE = "_stValue";

		static final String COUNTER_NAME = "_ctName";
		static final String COUNT_VALUE = "_ctValue";

		/**
		 * This order is the stat table's layout, which StatLogContract.populateEntry reads by
		 * index 0 to 5. Reordering it would put values in the wrong fields. The other contracts
		 * hide this array with their own.
		 */
		static final String[] QUERY_PROJECTIONS = {
				_ID,
				ACTION,
				VERSION_NAME,
				VERSION_CODE,
				TIME,
				ACTION_RESULT
		};

		static final String ORDER_BY_TIME_ASC = TIME + " ASC";
		static final String ORDER_BY_TIME_DESC = TIME + " DESC";
		/**
		 * Only usable on tables that have the count column.
		 */
		static final String ORDER_BY_COUNT_DESC = COUNT_VALUE + " DESC";
	}

	private static class StatLogContract extends BaseLogContract {
		final static String TABLE = "staTbl";

		/**
		 * Each stat row stores one action, its version name and code, its time, and its result.
		 */
		static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE +
                " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                ACTION + " TEXT NOT NULL, " +
                VERSION_NAME + " TEXT NOT NULL, " +
                VERSION_CODE + " INTEGER NOT NULL, " +
                TIME + " INTEGER NOT NULL, " +
                ACTION_RESULT + " INTEGER NOT NULL" +
                ")";

		static StatLog populateEntry(Cursor cur) {
			StatLog log = new StatLog();
			log.id = cur.getLong(0);
			log.action = cur.getString(1);
			log.versionName = cur.getString(2);
			log.versionCode = cur.getInt(3);
			log.time = cur.getLong(4);
			// genValues stores the result as 1 or 0; any stored value other than 1 reads back as
			// false.
			log.actionResult = cur.getInt(5) == 1;
			return log;
		}

		static ContentValues genValues(StatLog log) {
			// _ID is left out, so AUTOINCREMENT assigns a new id on insert.
			ContentValues values = new ContentValues();
			values.put(ACTION, log.action);
			values.put(VERSION_CODE, log.versionCode);
			values.put(VERSION_NAME, log.versionName);
			values.put(TIME, log.time);
			values.put(ACTION_RESULT, log.actionResult ? 1 : 0);
			return values;
		}
	}

	private static class SettingsLogContract extends BaseLogContract {
		final static String TABLE = "setTbl";

		static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE +
                " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                VERSION_NAME + " TEXT NOT NULL, " +
                VERSION_CODE + " INTEGER NOT NULL, " +
                TIME + " INTEGER NOT NULL, " +
                SETTING_NAME + " TEXT NOT NULL," +
                SETTING_VALUE + " TEXT NOT NULL" +
                ")";

		/**
		 * This order must match the indexes read in populateEntry below.
		 */
		static final String[] QUERY_PROJECTIONS = {
				_ID,
				VERSION_NAME,
				VERSION_CODE,
				TIME,
				SETTING_NAME,
				SETTING_VALUE
		};

		static SettingLog populateEntry(Cursor cur) {
			SettingLog log = new SettingLog();
			log.id = cur.getLong(0);
			log.versionName = cur.getString(1);
			log.versionCode = cur.getInt(2);
			log.time = cur.getLong(3);
			log.settingName = cur.getString(4);
			log.settingValue = cur.getString(5);
			return log;
		}

		static ContentValues genValues(SettingLog log) {
			ContentValues values = new ContentValues();
			values.put(VERSION_CODE, log.versionCode);
			values.put(VERSION_NAME, log.versionName);
			values.put(TIME, log.time);
			values.put(SETTING_NAME, log.settingName);
			values.put(SETTING_VALUE, log.settingValue);
			return values;
		}
	}

	private static class CounterLogContact extends BaseLogContract {
		final static String TABLE = "ctTbl";

		/**
		 * The same layout as the setting table, but with an integer count in place of the setting
		 * value.
		 */
		static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE +
                " (" +
                _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                VERSION_NAME + " TEXT NOT NULL, " +
                VERSION_CODE + " INTEGER NOT NULL, " +
                TIME + " INTEGER NOT NULL, " +
                COUNTER_NAME + " TEXT NOT NULL," +
                COUNT_VALUE + " INTEGER NOT NULL" +
                ")";

		static final String[] QUERY_PROJECTIONS = {
				_ID,
				VERSION_NAME,
				VERSION_CODE,
				TIME,
				COUNTER_NAME,
				COUNT_VALUE
		};

		static CounterLog populateEntry(Cursor cur) {
			CounterLog log = new CounterLog();
			log.id = cur.getLong(0);
			log.versionName = cur.getString(1);
			log.versionCode = cur.getInt(2);
			log.time = cur.getLong(3);
			log.counterName = cur.getString(4);
			log.countValue = cur.getInt(5);
			return log;
		}

		static ContentValues genValues(CounterLog log) {
			// Leaving _ID out lets update reuse these values without changing the row's id.
			ContentValues values = new ContentValues();
			values.put(VERSION_CODE, log.versionCode);
			values.put(VERSION_NAME, log.versionName);
			values.put(TIME, log.time);
			values.put(COUNTER_NAME, log.counterName);
			values.put(COUNT_VALUE, log.countValue);
			return values;
		}
	}

	/**
	 * Like the counter table, except that the counter-name column holds the package name and there
	 * are five extra part-time integer columns.
	 */
	private static class AppCounterLogContact extends BaseLogContract {
		static final String PART_TIME_0 = "_p0";
		static final String PART_TIME_1 = "_p1";
		static final String PART_TIME_2 = "_p2";
		static final String PART_TIME_3 = "_p3";
		static final String PART_TIME_4 = "_p4";

		final static String TABLE = "appCtTbl";

		/**
		 * The part-time columns default to 0. This is the table onUpgrade drops and recreates when
		 * coming from version 2.
		 */
		static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE +
				" (" +
				_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
				VERSION_NAME + " TEXT NOT NULL, " +
				VERSION_CODE + " INTEGER NOT NULL, " +
				TIME + " INTEGER NOT NULL, " +
				COUNTER_NAME + " TEXT NOT NULL," +
				COUNT_VALUE + " INTEGER NOT NULL, " +
				PART_TIME_0 + " INTEGER DEFAULT 0, " +
				PART_TIME_1 + " INTEGER DEFAULT 0, " +
				PART_TIME_2 + " INTEGER DEFAULT 0, " +
				PART_TIME_3 + " INTEGER DEFAULT 0, " +
				PART_TIME_4 + " INTEGER DEFAULT 0 " +
				")";

		/**
		 * Eleven columns, which populateEntry reads by position 0 to 10.
		 */
		static final String[] QUERY_PROJECTIONS = {
				_ID,
				BaseLogContract.VERSION_NAME,
				BaseLogContract.VERSION_CODE,
				BaseLogContract.TIME,
				BaseLogContract.COUNTER_NAME,
				BaseLogContract.COUNT_VALUE,
				PART_TIME_0,
				PART_TIME_1,
				PART_TIME_2,
				PART_TIME_3,
				PART_TIME_4
		};

		/**
		 * Only static members are used, and the private constructor prevents instances.
		 */
		private AppCounterLogContact() {
		}

		/**
		 * Part-time fields are assigned directly here, while genValues reads them back through
		 * getters.
		 */
		static AppCounterLog populateEntry(Cursor cur) {
			AppCounterLog log = new AppCounterLog();
			log.id = cur.getLong(0);
			log.versionName = cur.getString(1);
			log.versionCode = cur.getInt(2);
			log.time = cur.getLong(3);
			log.appCounterPackageName = cur.getString(4);
			log.countValue = cur.getInt(5);
			log.mPartTime0 = cur.getInt(6);
			log.mPartTime1 = cur.getInt(7);
			log.mPartTime2 = cur.getInt(8);
			log.mPartTime3 = cur.getInt(9);
			log.mPartTime4 = cur.getInt(10);
			return log;
		}

		static ContentValues genValues(AppCounterLog log) {
			ContentValues values = new ContentValues();
			values.put(VERSION_CODE, log.versionCode);
			values.put(VERSION_NAME, log.versionName);
			values.put(TIME, log.time);
			values.put(COUNTER_NAME, log.appCounterPackageName);
			values.put(COUNT_VALUE, log.countValue);
			values.put(PART_TIME_0, log.getPartTime0());
			values.put(PART_TIME_1, log.getPartTime1());
			values.put(PART_TIME_2, log.getPartTime2());
			values.put(PART_TIME_3, log.getPartTime3());
			values.put(PART_TIME_4, log.getPartTime4());
			return values;
		}
	}
}
