/*
 * Gives the rest of the app one shared handle on an SQLite table of notices and maps its rows to
 * and from Notice objects. Every public method first checks that the database opened. If it did
 * not, reads return an empty list, null or false, and writes return -1 or do nothing. Reads go
 * through NoticeContract.QUERY_PROJECTIONS and populateEntry, which depend on the same column
 * order, and whole-row writes go through genValues. Query errors are caught and dropped, so a
 * caller may get a partial or empty list. insertWhatNewsNotice rebuilds the single what's-new
 * notice from two bundled HTML assets.
 */
package com.quadeno.labankey.notice.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.labankey.notice.event.NoticeEventIcon;
import com.quadeno.labankey.report.actionloglib.LoggerUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;

public class NoticeDb {
    public final static int MAX_NOTICE = 200;
    /**
     * Volatile so that the double-checked locking in getInstance never hands out a half-built
     * instance.
     */
    private static volatile NoticeDb sInstance = null;
    private SQLiteDatabase mDb;

    /**
     * Only the application context is kept, so an activity passed in is not held by the singleton
     * for the life of the process.
     */
    public static NoticeDb getInstance(Context context) {
        if (sInstance == null) {
            synchronized (NoticeDb.class) {
                if (sInstance == null) {
                    sInstance = new NoticeDb(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    /**
     * If opening or creating the database throws, mDb stays null and every method then takes its
     * "no database" path.
     */
    private NoticeDb(Context context) {
        try {
            mDb = new NoticeDbOpenHelper(context.getApplicationContext()).getWritableDatabase();
        } catch (Exception e) {
            mDb = null;
        }

    }

    /**
     * set value to be 1 which means this event is already be clicked
     */
    public void setEventClicked(long eventId) {
        if (isValidDbConnection()) {
            // The id is a long concatenated into the SQL, so it cannot carry quoting.
            String updateStatement = "UPDATE " + NoticeContract.TABLE + " SET " + NoticeContract.CLICKED + "=1"
                    + " WHERE " + NoticeContract._ID + "=" + eventId;
            mDb.execSQL(updateStatement);
        }
    }

    /**
     * Return the status of the clicked event in storage
     *
     * @return true if the checked event is clicked.
     */
    public boolean isClicked(long eventId) {
        // Reads the whole row through queryNoticeEventById and returns false both for a missing
        // row and for a missing database.
        boolean isClicked = false;

        if (isValidDbConnection()) {
            Notice noticeEvent = queryNoticeEventById(eventId);

            if (noticeEvent != null) {
                isClicked = noticeEvent.isClicked();
            }
        }

        return isClicked;
    }

    public void markNoticeAsRead(long noticeId) {
        if (isValidDbConnection()) {
            String updateStatement = "UPDATE " + NoticeContract.TABLE + " SET " + NoticeContract.EVENT_STATUS + "=" + String.valueOf(Notice.NOTE_READ)
                    + " WHERE " + NoticeContract._ID + "=" + noticeId;
            mDb.execSQL(updateStatement);
        }
    }

    public void updateNoticeContent(Notice notice){
        if (isValidDbConnection()){
            // Overwrites every column of the row whose _id matches, including the id itself, with
            // the values from genValues. Nothing changes if no row has that id.
            mDb.update(NoticeContract.TABLE, NoticeContract.genValues(notice), NoticeContract._ID + "=?", new String[] {""+ notice.getId()});
        }
    }

    public ArrayList<Notice> queryAlreadyReadEvent() {
        ArrayList<Notice> eventList = new ArrayList<Notice>();

        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                // Selects rows whose status equals NOTE_READ, in the database's default order.
                cursor = mDb.query(NoticeContract.TABLE, NoticeContract.QUERY_PROJECTIONS,
                        NoticeContract.EVENT_STATUS + " = ?",
                        new String[]{String.valueOf(Notice.NOTE_READ)},
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Notice item = NoticeContract.populateEntry(cursor);
                        eventList.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignore) {
            } finally {
                LoggerUtils.closeSilently(cursor);
            }

        }

        return eventList;
    }

    public ArrayList<Notice> queryShownNotice() {
        ArrayList<Notice> eventList = new ArrayList<Notice>();

        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                // Selects rows whose show flag equals NOTE_SHOW, whatever their status or expiry.
                cursor = mDb.query(NoticeContract.TABLE, NoticeContract.QUERY_PROJECTIONS,
                        NoticeContract.EVENT_SHOW + " = ?",
                        new String[]{String.valueOf(Notice.NOTE_SHOW)},
                        null, null, null);

                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Notice item = NoticeContract.populateEntry(cursor);
                        eventList.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignore) {
            } finally {
                LoggerUtils.closeSilently(cursor);
            }

        }

        return eventList;
    }

    /**
     * An event will be not be shown if it have been hide by user.
     */
    public void updateHideNotice(long eventId) {
        if (isValidDbConnection()) {
            // Sets the show flag to NOTE_HIDE, which keeps the row out of queryShownNotice and
            // queryActiveEvents.
            String updateStatement = "UPDATE " + NoticeContract.TABLE + " SET " + NoticeContract.EVENT_SHOW + "=" + String.valueOf(Notice.NOTE_HIDE)
                    + " WHERE " + NoticeContract._ID + "=" + eventId;
            mDb.execSQL(updateStatement);
        }
    }

    public ArrayList<Notice> queryActiveEvents(long currentTime) {
        ArrayList<Notice> eventList = new ArrayList<Notice>();

        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                // The SQL keeps unread, shown and unclicked rows, newest update first. Expiry is
                // then checked in Java.
                cursor = mDb.query(NoticeContract.TABLE, NoticeContract.QUERY_PROJECTIONS,
                        NoticeContract.EVENT_STATUS + " = ? AND " + NoticeContract.EVENT_SHOW + " = ? AND " +
                                NoticeContract.CLICKED + " = ? ", new String[] {
                        String.valueOf(Notice.NOTE_UNREAD), String.valueOf(Notice.NOTE_SHOW), "0" }, null, null,
                        NoticeContract.ORDER_BY_UPDATE_TIME);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Notice item = NoticeContract.populateEntry(cursor);
                        // An expire time of 0 means the notice never expires. Example with
                        // currentTime 1000: expire 0 and expire 1500 are kept, while expire 900
                        // and expire 1000 are dropped.
                        if (item.getExpireTime() == 0 || item.getExpireTime() > currentTime) {
                            eventList.add(item);
                        }
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignore) {
            } finally {
                LoggerUtils.closeSilently(cursor);
            }
        }

        return eventList;
    }

    public ArrayList<Notice> queryAllNoticeEvents() {
        ArrayList<Notice> noticeEvents = new ArrayList<Notice>();

        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                // No filter and no order, so the list holds every row, including hidden, read and
                // expired ones.
                cursor = mDb.query(NoticeContract.TABLE, NoticeContract.QUERY_PROJECTIONS, null, null, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Notice item = NoticeContract.populateEntry(cursor);
                        noticeEvents.add(item);
                    }
                    while (cursor.moveToNext());
                }
            } catch (Exception ignore) {
            } finally {
                LoggerUtils.closeSilently(cursor);
            }

        }

        return noticeEvents;
    }

    public Notice queryNoticeEventById(long noticeEventId) {
        Notice result = null;

        if (isValidDbConnection()) {
            Cursor cursor = null;
            try {
                cursor = mDb.query(NoticeContract.TABLE, NoticeContract.QUERY_PROJECTIONS,
                        NoticeContract._ID + "=?",
                        new String[]{String.valueOf(noticeEventId)},
                        null,
                        null,
                        null);
                // _id is the primary key, so at most one row matches and only the first is read.
                if (cursor != null && cursor.moveToFirst()) {
                    result = NoticeContract.populateEntry(cursor);
                }
            } catch (Exception ignore) {
            } finally {
                LoggerUtils.closeSilently(cursor);
            }

        }

        return result;
    }

    /**
     * @return -1 if failed to insert this event, else return row ID.
     */
    public long insertNotice(Notice noticeEvent) {
        long rowId = -1;

        if (isValidDbConnection()) {
            ContentValues values = NoticeContract.genValues(noticeEvent);
            // genValues supplies an explicit _id. An insert whose id is already in the table, or
            // whose NOT NULL text is null, fails and returns -1.
            rowId = mDb.insert(NoticeContract.TABLE, null, values);
        }
        return rowId;
    }

    public int deleteWhatNewsNotice(){
        int rowId = -1;

        if (isValidDbConnection()) {
            String whereClause = NoticeContract.EVENT_TYPE + "=?";
            String[] whereArgs = new String[]{String.valueOf(Notice.NOTE_WHATS_NEW)};
            // Removes every row of type NOTE_WHATS_NEW and returns how many went, or -1 when there
            // is no database.
            rowId = mDb.delete(NoticeContract.TABLE, whereClause, whereArgs);
        }

        return rowId;
    }

    /**
     * remove a noticeEvent record from database
     *
     * @return number of deleted rows, or -1 if the database is unavailable
     */
    public int deleteNoticeEvent(long noticeEventId) {
        int rowId = -1;

        if (isValidDbConnection()) {
            String whereClause = NoticeContract._ID + "=?";
            String[] whereArgs = new String[]{"" + noticeEventId};
            rowId = mDb.delete(NoticeContract.TABLE, whereClause, whereArgs);
        }

        return rowId;
    }

    /**
     * check whether the database is valid for interacting.
     *
     * @return true if could access th database, else return false.
     */
    private boolean isValidDbConnection() {
        return mDb != null;
    }

    public ArrayList<Notice> queryOutDateNoticeEvent(long currentTime) {
        ArrayList<Notice> expiredEventlist = new ArrayList<Notice>();

        if (isValidDbConnection()) {
            Cursor cursor = null;
            long clearTime = currentTime;

            try {
                // Keeps rows whose end time is non-zero and earlier than currentTime. An end time
                // of 0 marks a notice that never expires, as in queryActiveEvents. Example: with
                // currentTime 1000, end times 999 and 5 are returned, while 0 and 1000 are not.
                cursor = mDb.query(NoticeContract.TABLE, NoticeContract.QUERY_PROJECTIONS,
                        NoticeContract.END_TIME + "<? AND " + NoticeContract.END_TIME + " != 0",
                        new String[] {String.valueOf(clearTime)}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        Notice item = NoticeContract.populateEntry(cursor);
                        expiredEventlist.add(item);
                    } while (cursor.moveToNext());
                }
            } catch (Exception ignore) {
            } finally {
                LoggerUtils.closeSilently(cursor);
            }

        }
        return expiredEventlist;
    }

    /**
     * Replaces the what's new notice with the content of the bundled html assets
     */
    public void insertWhatNewsNotice(Context context) {
        // Both asset names are built from the same fixed number, so the English and Vietnamese
        // files always come as a matching pair.
        String fileNameEn = "whats_new_en_" + String.valueOf(172) + ".html";
        String fileNameVi = "whats_new_vi_" + String.valueOf(172) + ".html";
        BufferedReader reader = null;

        try{
            //read content whats new from html file and translate to string
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileNameEn)));

            String line = null;
            StringBuilder stringBuffer = new StringBuilder();
            // readLine drops line breaks, so each line gets a newline appended to keep the HTML's
            // line structure.
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line).append("\n");
            }
            String contentEn = stringBuffer.toString();

            //clear stringBuilder for reading vi string
            stringBuffer.delete(0, stringBuffer.length());
            // The English reader is closed before the variable is reused, because the finally
            // block can only close whichever reader the variable holds last.
            reader.close();
            reader = new BufferedReader(new InputStreamReader(context.getAssets().open(fileNameVi)));
            line = null;
            while ((line = reader.readLine()) != null) {
                stringBuffer.append(line).append("\n");
            }
            String contentVi = stringBuffer.toString();

            // The what's-new notice always uses id 0, with unread status, an empty icon URL and an
            // expire time of 0, so it never expires.
            long noticeId = 0;
            long createdTime = System.currentTimeMillis();
            Notice whatsNewNotice = new Notice(context, noticeId, Notice.NOTE_WHATS_NEW, Notice.NOTE_UNREAD,
                    "What's new", "Nội dung cập nhật", contentEn, contentVi, createdTime);
            whatsNewNotice.setIconUrl("");
            whatsNewNotice.setExpireTime(0);
            whatsNewNotice.setUpdatedTime(System.currentTimeMillis());

            // The delete runs only after both files were read, so an IOException leaves any
            // earlier what's-new notice in place. Deleting first also frees id 0, which
            // insertNotice would otherwise fail on as a duplicate key.
            deleteWhatNewsNotice();
            insertNotice(whatsNewNotice);

        }
        catch (IOException e) {
            e.printStackTrace();

        }
        finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Creates the notice table on a fresh install and upgrades older schemas up to version 4.
     */
    private static class NoticeDbOpenHelper extends SQLiteOpenHelper {
        static final int sDbVersion = 4;
        static final String sDbName = "notice.db";

        public NoticeDbOpenHelper(Context context) {
            super(context, sDbName, null, sDbVersion);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            db.execSQL(NoticeContract.CREATE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // Cases 2 and 3 fall through on purpose. From version 2 both the show column and the
            // action id column are added, and from version 3 only the action id column is added.
            // Version 1 runs the create statement and stops.
            switch (oldVersion) {
                case 1:
                    db.execSQL(NoticeContract.CREATE);
                    break;
                case 2:
                    db.execSQL("ALTER TABLE " + NoticeContract.TABLE
                            + " ADD COLUMN " + NoticeContract.EVENT_SHOW + " INTEGER DEFAULT 0;");

                case 3:
                    db.execSQL("ALTER TABLE " + NoticeContract.TABLE
                            + " ADD COLUMN " + NoticeContract.EVENT_ACTION_ID + " INTEGER DEFAULT 0;");
                default:
                    break;
            }

        }
    }

    /**
     * NoticeContract declares its own QUERY_PROJECTIONS, which hides this one. So every
     * NoticeContract.QUERY_PROJECTIONS used in this class is the notice column list.
     */
    private static class BaseContract implements BaseColumns {
        static final String TIME = "_time";
        static final String VERSION_CODE = "_versionCode";
        static final String VERSION_NAME = "_versionName";
        static final String ORDER_BY_ID_DESC = _ID + " DESC";
        static final String ORDER_BY_ID_ASC = _ID + " ASC";

        static final String[] QUERY_PROJECTIONS = new String[] {
                _ID, VERSION_CODE, VERSION_NAME, TIME
        };
    }

    private static class NoticeContract extends BaseContract {
        // id is  _id for notice.db
        static final String TABLE = "noticeTbl";
        private static final String EVENT_TITLE_EN = "_eventTitleEn";
        private static final String EVENT_TITLE_VI = "_eventTitleVi";
        private static final String EVENT_CONTENT_EN = "_eventContentEn";
        private static final String EVENT_CONTENT_VI = "_eventContentVi";
        private static final String UPDATE_TIME = "_updateTime";
        private static final String EVENT_TYPE = "_eType";
        private static final String START_TIME = "_startTime";
        private static final String END_TIME = "_endTime";
        private static final String EVENT_ICON_URL = "_iUrl";
        private static final String EVENT_ICON_MD5 = "_iMd5";
        private static final String CLICKED = "_clicked";
        private static final String EVENT_STATUS = "_eStatus";
        private static final String EVENT_SHOW = "_eShow";
        private static final String EVENT_ACTION_ID = "_eventActionId";

        private static final String ORDER_BY_UPDATE_TIME = UPDATE_TIME + " DESC";

        /**
         * The text columns are NOT NULL, so titles, contents, the icon URL and the icon MD5 must
         * be non-null for inserts and updates to succeed. Status defaults to 4 (NOTE_UNREAD) and
         * the show flag to 0 (NOTE_SHOW).
         */
        static final String CREATE = "CREATE TABLE IF NOT EXISTS " + TABLE
                + " ("
                + _ID + " INTEGER PRIMARY KEY, "
                + EVENT_TITLE_VI + " TEXT NOT NULL, "
                + EVENT_TITLE_EN + " TEXT NOT NULL, "
                + EVENT_CONTENT_VI + " TEXT NOT NULL, "
                + EVENT_CONTENT_EN + " TEXT NOT NULL, "
                + UPDATE_TIME + " INTEGER NOT NULL, "
                + EVENT_TYPE + " INTEGER DEFAULT 1, "
                + START_TIME + " INTEGER NOT NULL, "
                + END_TIME + " INTEGER NOT NULL, "
                + EVENT_ICON_URL + " TEXT NOT NULL, "
                + EVENT_ICON_MD5 + " TEXT NOT NULL, "
                + CLICKED + " INTEGER DEFAULT 0, "
                + EVENT_STATUS + " INTEGER DEFAULT 4, "
                + EVENT_SHOW + " INTEGER DEFAULT 0, "
                + EVENT_ACTION_ID + " INTEGER DEFAULT 0"
                + ")";

        /**
         * populateEntry reads columns by position, so this order must stay in step with the
         * indexes 0 to 14 used there.
         */
        static final String[] QUERY_PROJECTIONS = new String[] {
                _ID, EVENT_TITLE_VI, EVENT_TITLE_EN,
                EVENT_CONTENT_VI, EVENT_CONTENT_EN, UPDATE_TIME,
                EVENT_TYPE, START_TIME, END_TIME,
                EVENT_ICON_URL, EVENT_ICON_MD5, CLICKED,
                EVENT_STATUS, EVENT_SHOW, EVENT_ACTION_ID
        };

        private NoticeContract() {}

        /**
         * populate entity from database record
         *
         * @param cursor
         *            pointing to a database record containing all information for a
         *            Notice object.
         * @return an entity containing all information of a Notice
         */
        static Notice populateEntry(Cursor cursor) {
            // Uses the no-argument constructor, so the version fields and mIconUrl stay unset and
            // the icon is supplied below with setIcon.
            Notice noticeEvent = new Notice();

            if (noticeEvent != null) {
                noticeEvent.setId(cursor.getInt(0));
                noticeEvent.setTitleVi(cursor.getString(1));
                noticeEvent.setTitleEn(cursor.getString(2));
                noticeEvent.setContentVi(cursor.getString(3));
                noticeEvent.setContentEn(cursor.getString(4));
                noticeEvent.setUpdatedTime(cursor.getLong(5));
                noticeEvent.setType(cursor.getInt(6));
                noticeEvent.setCreatedTime(cursor.getLong(7));
                noticeEvent.setExpireTime(cursor.getLong(8));
                // Passes the id, then column 10 (the icon MD5), then column 9 (the icon URL), in
                // that order, to the icon constructor.
                noticeEvent.setIcon(new NoticeEventIcon(
                        noticeEvent.getId(),
                        cursor.getString(10),
                        cursor.getString(9))
                );
                // Any positive stored value counts as clicked; setEventClicked writes 1.
                noticeEvent.setClicked(cursor.getInt(11) > 0);
                noticeEvent.setStatus(cursor.getInt(12));
                noticeEvent.setIsShow(cursor.getInt(13));
                noticeEvent.setActionId(cursor.getInt(14));
            }

            return noticeEvent;
        }

        /**
         * generate prepared ContentValues from an entity.
         *
         * @return prepared ContentValues
         */
        static ContentValues genValues(Notice noticeEvent) {
            ContentValues values = new ContentValues();

            values.put(_ID, noticeEvent.getId());
            values.put(EVENT_TITLE_VI, noticeEvent.getTitleVi());
            values.put(EVENT_TITLE_EN, noticeEvent.getTitleEn());
            values.put(EVENT_CONTENT_VI, noticeEvent.getContentVi());
            values.put(EVENT_CONTENT_EN, noticeEvent.getContentEn());
            values.put(UPDATE_TIME, noticeEvent.getUpdatedTime());
            values.put(EVENT_TYPE, noticeEvent.getType());
            values.put(START_TIME, noticeEvent.getCreatedTime());
            values.put(END_TIME, noticeEvent.getExpireTime());
            values.put(EVENT_ICON_URL, noticeEvent.getEventIcon().getDownloadUrl());
            values.put(EVENT_ICON_MD5, noticeEvent.getEventIcon().getImageMd5());
            values.put(CLICKED, noticeEvent.isClicked() ? 1 : 0);
            values.put(EVENT_STATUS, noticeEvent.getStatus());
            values.put(EVENT_SHOW, noticeEvent.getIsShow());
            values.put(EVENT_ACTION_ID, noticeEvent.getActionId());
            return values;
        }

    }


}
