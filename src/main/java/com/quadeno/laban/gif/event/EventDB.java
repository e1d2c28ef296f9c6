/*
 * Stores sticker promotion events in one SQLite table behind a lazily created singleton. If
 * opening the database fails, mDb stays null and each public method checks isValidDbConnection
 * first, returning -1, 0, false, null or an empty list instead of touching it. EventContract maps
 * between rows and StickerPromoteEvent: genValues builds rows, and populateEntry reads them by
 * position in QUERY_PROJECTIONS order. An event's lifecycle lives in three integer columns,
 * _clicked, _eStatus and _eShow, which the mark/hide setters change and the query methods filter
 * on.
 */
package com.quadeno.laban.gif.event;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import java.util.ArrayList;

public class EventDB {
    private static volatile EventDB sInstance = null;
    private SQLiteDatabase mDb;

    /**
     * Double-checked locking on a volatile field creates one instance even under concurrent first
     * calls; it keeps the application context, not the caller's.
     */
    public static EventDB getInstance(Context context) {
        if (sInstance == null) {
            synchronized (EventDB.class) {
                if (sInstance == null) {
                    sInstance = new EventDB(context.getApplicationContext());
                }
            }
        }

        return sInstance;
    }

    /**
     * getWritableDatabase can throw, for example on a full or unreadable disk; the instance then
     * stays usable but every operation becomes a no-op.
     */
    private EventDB(Context context) {
        try {
            mDb = new EventDBOpenHelper(context.getApplicationContext()).getWritableDatabase();
        } catch (Exception ignored) {
            mDb = null;
        }
    }

    /**
     * Setting _clicked to 1 removes the event from queryActiveEvents and getAcviteEvents.
     */
    public void setEventClicked(long eventId) {
        if (isValidDbConnection()) {
            mDb.execSQL("UPDATE EventsTbl SET _clicked=1 WHERE _id=" + eventId);
        }
    }


    /**
     * Loads the whole row; a missing row or no database gives false.
     */
    public boolean isClicked(long eventId) {
        boolean stt = false;
        if (isValidDbConnection()) {
            StickerPromoteEvent event = queryEventById(eventId);
            if (event != null) {
                stt = event.isClicked();
            }
        }
        return stt;
    }

    /**
     * A missing row or no database also yields 0, the same number the column uses for already
     * read.
     */
    public int getStatus(long eventId) {
        int stt = 0;
        if (isValidDbConnection()) {
            StickerPromoteEvent event = queryEventById(eventId);
            if (event != null) {
                stt = event.getmStatus();
            }
        }
        return stt;
    }

    /**
     * Status 0 means already read; active queries only match status 1.
     */
    public void markEventAsRead(long eventId) {
        if (isValidDbConnection()) {
            mDb.execSQL("UPDATE EventsTbl SET _eStatus=" +  String.valueOf(0) + " WHERE _id=" + eventId);
        }
    }

    /**
     * genValues includes _ID, so every column of the row with the event's id is rewritten.
     */
    public void updateEventContent(StickerPromoteEvent event) {
        if (isValidDbConnection()) {
            mDb.update(EventContract.TABLE, EventContract.genValues(event), BaseColumns._ID + "=?", new String[]{"" + event.getId()});
        }
    }

    /**
     * eventId is placed into the WHERE text as given; returns the number of rows changed, or -1
     * with no database.
     */
    public int updateEventContent(ContentValues values, String eventId) {
        return !isValidDbConnection() ? -1 : mDb.update(EventContract.TABLE, values, BaseColumns._ID + "=" + eventId, null);
    }

    /**
     * selectionArgs bind only placeholders inside selection, which is joined to the id test with
     * AND.
     */
    public int updateEventContentWithSelection(ContentValues values, String eventId, String selection, String[] selectionArgs) {
        return !isValidDbConnection() ? -1 : mDb.update(EventContract.TABLE, values, BaseColumns._ID + "=" + eventId + " and " + selection, selectionArgs);
    }

    public int updateEvent(ContentValues values, String where, String[] whereArgs) {
        return isValidDbConnection() ? mDb.update(EventContract.TABLE, values, where, whereArgs) : -1;
    }

    /**
     * Exceptions are swallowed, so a failed query yields the rows gathered so far, possibly none;
     * the cursor is closed in every case.
     */
    public ArrayList<StickerPromoteEvent> queryAlreadyReadEvent() {
        ArrayList<StickerPromoteEvent> retResult = new ArrayList<>();
        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(EventContract.TABLE
                        , EventContract.QUERY_PROJECTIONS
                        , EventContract.EVENT_STATUS + " = ?"
                        , new String[]{String.valueOf(0)} //0 == already read
                        , null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        StickerPromoteEvent entry = EventContract.populateEntry(cursor);
                        retResult.add(entry);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return retResult;
    }

    /**
     * Matches _eShow 0, which the column comment defines as visible, not hidden.
     */
    public ArrayList<StickerPromoteEvent> queryShownEvent() {
        ArrayList<StickerPromoteEvent> alreadyshownEvents = new ArrayList<>();
        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(EventContract.TABLE
                        , EventContract.QUERY_PROJECTIONS
                        , EventContract.EVENT_SHOW + " = ?"
                        , new String[]{String.valueOf(0)}
                        , null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        StickerPromoteEvent entry = EventContract.populateEntry(cursor);
                        alreadyshownEvents.add(entry);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return alreadyshownEvents;
    }

    /**
     * _eShow 1 marks the event hidden, excluding it from the active and shown queries.
     */
    public void updateHideEvent(long eventId) {
        if (isValidDbConnection()) {
            mDb.execSQL("UPDATE EventsTbl SET _eShow=" +  String.valueOf(1) + " WHERE _id=" + eventId);
        }
    }

    /**
     * Rows must have status 1, be visible and unclicked; they are sorted by _prio ascending, so
     * the lowest number comes first. Each row is then filtered by its own shouldShow, keeping that
     * order.
     */
    public ArrayList<StickerPromoteEvent> queryActiveEvents() {
        ArrayList<StickerPromoteEvent> retResult = new ArrayList<>();
        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(EventContract.TABLE
                        , EventContract.QUERY_PROJECTIONS
                        , EventContract.EVENT_STATUS + " = ? AND " + EventContract.EVENT_SHOW  + " = ? AND " + EventContract.CLICKED  + " = ? "
                        , new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(0)}
                        , null, null, EventContract.ORDER_BY_PRIORITY);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        StickerPromoteEvent entry = EventContract.populateEntry(cursor);
                        if (entry.shouldShow()) {
                            retResult.add(entry);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return retResult;
    }

    /**
     * Same selection and order as queryActiveEvents but without the shouldShow filter; the caller
     * must close the cursor, and gets null with no database or a failed query.
     */
    public Cursor getAcviteEvents() {
        Cursor cursor = null;
        if (isValidDbConnection()) {
            try {
                cursor = mDb.query(EventContract.TABLE
                                , EventContract.QUERY_PROJECTIONS
                                , EventContract.EVENT_STATUS + " = ? AND " + EventContract.EVENT_SHOW  + " = ? AND " + EventContract.CLICKED  + " = ? "
                                , new String[]{String.valueOf(1), String.valueOf(0), String.valueOf(0)}
                                , null, null, EventContract.ORDER_BY_PRIORITY);

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return cursor;
    }

    public ArrayList<StickerPromoteEvent> queryAllEvents() {
        ArrayList<StickerPromoteEvent> retResult = new ArrayList<>();
        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(EventContract.TABLE
                        , EventContract.QUERY_PROJECTIONS
                        , null
                        , null
                        , null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        StickerPromoteEvent entry = EventContract.populateEntry(cursor);
                        retResult.add(entry);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return retResult;
    }

    /**
     * Returns the first matching row, or null when none matches, the query fails or there is no
     * database.
     */
    public StickerPromoteEvent queryEventById(long id) {
        if (!isValidDbConnection()) {
            return null;
        }
        StickerPromoteEvent retEvent = null;
        Cursor cursor = null;
        try {
            cursor = mDb.query(
                    EventContract.TABLE
                    , EventContract.QUERY_PROJECTIONS
                    , BaseColumns._ID + "=?"
                    , new String[]{String.valueOf(id)}
                    , null, null, null);

            if (cursor != null && cursor.moveToFirst()) {
                retEvent = EventContract.populateEntry(cursor);

            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return retEvent;
    }

    /**
     * Returns the new row id, or -1 with no database or when insertion fails, for example on an
     * existing _id, since genValues supplies the event's own id.
     */
    public long insertEvent(StickerPromoteEvent event) {
        long stt = -1;
        if (!isValidDbConnection()) {
            return stt;
        }

        try {
            ContentValues cv = EventContract.genValues(event);
            stt = mDb.insert(EventContract.TABLE, null, cv);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return stt;
    }

    /**
     * Removes every row of the table; -1 with no database.
     */
    public int deleteEvent() {
        return !isValidDbConnection() ? -1 : mDb.delete(EventContract.TABLE, null, null);
    }

    private boolean isValidDbConnection() {
        return mDb != null;
    }

    /**
     * EventContract declares its own QUERY_PROJECTIONS, which hides this one wherever
     * EventContract.QUERY_PROJECTIONS is used.
     */
    private static class BaseContract implements BaseColumns {
        static final String TIME = "_time";
        static final String VERSION_CODE = "_versionCode";
        static final String VERSION_NAME = "_versionName";

        static final String[] QUERY_PROJECTIONS = new String[]{
                _ID, VERSION_CODE, VERSION_NAME, TIME
        };
        static final String ORDER_BY_ID_DESC = _ID + " DESC";
        static final String ORDER_BY_ID_ASC = _ID + " ASC";
    }

    private static class EventContract extends BaseContract {
        static final String TABLE = "EventsTbl";
        private static final String SHOW_IN_KEYBOARD = "_showInKeyboard";
        private static final String START_TIME = "_startTime";
        private static final String END_TIME = "_endTime";
        private static final String PRIORITY = "_prio";
        private static final String PACK_ID = "_packId";
        private static final String EVENT_ICON_URL = "_iUrl";
        private static final String CLICKED = "_clicked";
        private static final String EVENT_STATUS = "_eStatus"; // 0: already read, 4: initial value
        private static final String EVENT_SHOW = "_eShow"; // 0: visible, 1: hidden
        /**
         * _ID as INTEGER PRIMARY KEY is the row id; defaults apply only to columns an insert
         * leaves out, and genValues sets all of them.
         */
        static final String CREATE =
                "CREATE TABLE IF NOT EXISTS " + TABLE
                        + " ("
                        + BaseColumns._ID + " INTEGER PRIMARY KEY, "
                        + SHOW_IN_KEYBOARD + " INTEGER NOT NULL, "
                        + START_TIME + " INTEGER NOT NULL, "
                        + END_TIME + " INTEGER NOT NULL, "
                        + PRIORITY + " INTEGER NOT NULL, "
                        + PACK_ID + " INTEGER NOT NULL, "
                        + EVENT_ICON_URL + " TEXT, "
                        + CLICKED + " INTEGER DEFAULT 0, "
                        + EVENT_STATUS + " INTEGER DEFAULT 4, "
                        + EVENT_SHOW + " INTEGER DEFAULT 0"
                        + ")";

        /**
         * The order must match the index sequence in populateEntry, which reads columns by
         * position.
         */
        static final String[] QUERY_PROJECTIONS = new String[]{
                BaseColumns._ID, SHOW_IN_KEYBOARD, START_TIME, END_TIME, PRIORITY, PACK_ID, EVENT_ICON_URL, CLICKED, EVENT_STATUS, EVENT_SHOW
        };
        private static final String ORDER_BY_PRIORITY = PRIORITY + " ASC";

        private EventContract() {
        }

        /**
         * Reads the ten columns in projection order; integer flags above 0 become true.
         */
        static StickerPromoteEvent populateEntry(Cursor c) {
            StickerPromoteEvent entry = new StickerPromoteEvent();
            if (entry != null) {
                int idx = 0;
                entry.setId(c.getInt(idx++));
                entry.setShownOnKeyboard(c.getInt(idx++) > 0);
                entry.setStart(c.getLong(idx++));
                entry.setEnd(c.getLong(idx++));
                entry.setPriority(c.getInt(idx++));
                entry.setPackId(c.getInt(idx++));
                entry.setKeyboardIconImageUrl(c.getString(idx++));
                entry.setClicked(c.getInt(idx++) > 0);
                entry.setmStatus(c.getInt(idx++));
                entry.setIsShow(c.getInt(idx++));
            }

            return entry;
        }

        /**
         * CLICKED is converted to 1 or 0 explicitly.
         */
        static ContentValues genValues(StickerPromoteEvent event) {
            ContentValues cv = new ContentValues();
            cv.put(BaseColumns._ID, event.getId());
            cv.put(SHOW_IN_KEYBOARD, event.isShownOnKeyboard());
            cv.put(START_TIME, event.getStart());
            cv.put(END_TIME, event.getEnd());
            cv.put(PRIORITY, event.getPriority());
            cv.put(PACK_ID, event.getPackId());
            cv.put(EVENT_ICON_URL, event.getKeyboardIconImageUrl());
            cv.put(CLICKED, event.isClicked() ? 1 : 0);
            cv.put(EVENT_STATUS, event.getmStatus());
            cv.put(EVENT_SHOW, event.getIsShow());

            return cv;
        }
    }

    /**
     * End time 0 means no end and is excluded. Example: timeStart 1000 includes a row ending at
     * 900 but not one ending at 0 or 1000.
     */
    public ArrayList<StickerPromoteEvent> queryOutDateEvent(long timeStart) {
        ArrayList<StickerPromoteEvent> retResult = new ArrayList<>();
        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(EventContract.TABLE
                        , EventContract.QUERY_PROJECTIONS
                        , EventContract.END_TIME + "<? AND " + EventContract.END_TIME + " != 0"
                        , new String[]{String.valueOf(timeStart)}
                        , null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        StickerPromoteEvent entry = EventContract.populateEntry(cursor);
                        retResult.add(entry);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignored) {
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }

        }
        return retResult;
    }

    /**
     * selection is used as written, without arguments; the caller closes the cursor, which is null
     * on failure or with no database.
     */
    public Cursor queryEvents(String selection, String orderByAsc) {
        Cursor cursor = null;
        if (isValidDbConnection()) {
            try {
                cursor = mDb.query(EventContract.TABLE
                        , EventContract.QUERY_PROJECTIONS
                        , selection
                        , null
                        , null, null, orderByAsc);

            } catch (Exception ignored) {
            }
        }
        return cursor;
    }

    private static class EventDBOpenHelper extends SQLiteOpenHelper {
        static final String sDbName = "StickerPromoteEvents.db";
        static final int sDbVersion = 1;

        public EventDBOpenHelper(Context context) {
            super(context, sDbName, null, sDbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(EventContract.CREATE);
        }

        /**
         * Runs only when the stored version is below sDbVersion. From version 1 it reruns CREATE,
         * and IF NOT EXISTS makes that a no-op when the table already exists.
         */
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            switch (oldVersion) {
                case 1:
                    db.execSQL(EventContract.CREATE);
                    break;
            }
        }
    }
}
