/*
 * A single per-process instance owns one writable SQLite database and exposes theme storage
 * through its customThemes member. Each query builds its selection from Contract fragments and
 * closes its cursor in a finally block. The listing methods read the signed-in user's email from
 * UserInfo on every call, so the split between the user's own themes and community themes follows
 * the current sign-in. OpenHelper creates the table on first open and brings older schemas up to
 * date one step at a time.
 */
package com.quadeno.inputmethod.labankey.customization.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;
import com.quadeno.inputmethod.labankey.user.model.UserInfo;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.util.ArrayList;
import java.util.List;

public class CustomizationDb {

    /**
     * This is double-checked locking on the volatile sInstance. The first caller's context is
     * reduced to the application context, so no activity is retained, and later callers' contexts
     * are ignored.
     */
    public static CustomizationDb getIntance(Context context) {
        if (sInstance == null) {
            synchronized (CustomizationDb.class) {
                if (sInstance == null) {
                    sInstance = new CustomizationDb(context.getApplicationContext());
                }
            }
        }
        return sInstance;
    }

    private final SQLiteDatabase mDb;
    private final Context mContext;
    public final CustomThemes customThemes;
    private static volatile CustomizationDb sInstance;

    private CustomizationDb(Context context) {
        // Opening the writable database here runs onCreate or onUpgrade when needed, so the first
        // getIntance call does disk work on the calling thread.
        mDb = new OpenHelper(context).getWritableDatabase();
        mContext = context;
        customThemes = new CustomThemes();
    }

    public class CustomThemes {
        private CustomThemes() {}

        /**
         * Returns custom-type, non-deleted rows that belong to the user, newest id first. When
         * signed in as user A, rows with sharing user "" or A are returned and a row shared by B
         * is not; when signed out, only rows with "" are returned.
         */
        public List<CustomizationInfo> loadAll() {
            String userEmail = UserInfo.getInstance(mContext).getEmail();
            boolean hasUserEmail = !TextUtils.isEmpty(userEmail);
            Cursor cursor = mDb.query(
                    Contract.TABLE, Contract.ALL_COLUMNS,
                    Contract.IS_CUSTOM_THEME + " AND " + Contract.NOT_DELETED + " AND "
                            + (hasUserEmail? Contract.IS_MY_THEME_SIGNED_IN : Contract.IS_MY_THEME),
                    hasUserEmail ? new String[]{userEmail} : null,
                    null, null, Contract.NEW_TO_OLD);
            List<CustomizationInfo> customizations = new ArrayList<>();
            try {
                // A null or empty cursor gives an empty list; the result is never null.
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        customizations.add(Contract.populate(cursor));
                    } while (cursor.moveToNext());
                }
            } finally {
                closeSilently(cursor);
            }
            return customizations;
        }

        /**
         * The opposite split to loadAll. When signed in, themes shared by the current user are
         * excluded, and the deleted flag is not part of this selection, so flagged rows are listed
         * as well.
         */
        public List<SharedCustomizationInfo> loadAllFromCommunity() {
            String userEmail = UserInfo.getInstance(mContext).getEmail();
            boolean hasUserEmail = !TextUtils.isEmpty(userEmail);
            Cursor cursor = mDb.query(
                    Contract.TABLE, Contract.ALL_COLUMNS_COMMUNITY_THEMES,
                    Contract.IS_CUSTOM_THEME + " AND "
                            + (hasUserEmail? Contract.IS_COMMUNITY_THEME_SIGNED_IN : Contract.IS_COMMUNITY_THEME),
                    hasUserEmail ? new String[]{userEmail} : null,
                    null, null, Contract.NEW_TO_OLD);
            List<SharedCustomizationInfo> communityThemes = new ArrayList<>();
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    do {
                        SharedCustomizationInfo customization = Contract.populateCommunityTheme(cursor);
                        communityThemes.add(customization);
                    } while (cursor.moveToNext());
                }
            } finally {
                closeSilently(cursor);
            }
            return communityThemes;
        }

        /**
         * This overload applies no deleted filter, so a row flagged in IS_DELETED is still
         * returned.
         */
        public CustomizationInfo loadById(long id) {
            return loadById(id, false);
        }

        /**
         * Returns null when no row matches. A sound equal to the configured default sound value is
         * cleared to null before returning, so callers only see an explicitly chosen sound.
         */
        public CustomizationInfo loadById(long id, boolean excludeDeleted) {
            String selection = Contract._ID + "=?";
            selection += excludeDeleted ? " AND " + Contract.NOT_DELETED : "";
            String[] selectionArgs = {String.valueOf(id)};
            Cursor cursor = mDb.query(Contract.TABLE, Contract.ALL_COLUMNS, selection, selectionArgs, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    CustomizationInfo customization = Contract.populate(cursor);
                    if (mContext.getString(R.string.config_default_keyboard_sound_value).equals(customization.sound)) {
                        // regarded as no sound
                        customization.sound = null;
                    }
                    return customization;
                }
            } finally {
                closeSilently(cursor);
            }
            return null;
        }

        /**
         * Looks up by id with the sharing columns filled in, and does not apply the deleted
         * filter. Returns null when no row matches.
         */
        public SharedCustomizationInfo loadByIdWithSharingInfo(long id) {
            String selection = Contract._ID + "=?";
            String[] selectionArgs = {String.valueOf(id)};
            Cursor cursor = mDb.query(Contract.TABLE, Contract.ALL_COLUMNS_COMMUNITY_THEMES, selection, selectionArgs, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    SharedCustomizationInfo sharedThemeInfo = Contract.populateCommunityTheme(cursor);
                    return sharedThemeInfo;
                }
            } finally {
                closeSilently(cursor);
            }
            return null;
        }

        /**
         * Returns the first non-deleted row carrying this shared id, or null. With duplicates,
         * which row comes first is not defined because the query has no ordering.
         */
        public SharedCustomizationInfo checkCustomThemeInstalled(String sharedId) {
            String selection = Contract.SHARED_ID + "=? AND " + Contract.NOT_DELETED;
            String[] selectionArgs = {sharedId};
            Cursor cursor = mDb.query(Contract.TABLE, Contract.ALL_COLUMNS_COMMUNITY_THEMES, selection, selectionArgs, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return Contract.populateCommunityTheme(cursor);
                }
            } finally {
                closeSilently(cursor);
            }
            return null;
        }

        /**
         * Same lookup as checkCustomThemeInstalled but without the deleted filter, so flagged rows
         * are found too.
         */
        public SharedCustomizationInfo loadBySharedIdWithSharingInfo(String sharedId) {
            String selection = Contract.SHARED_ID + "=?";
            String[] selectionArgs = {sharedId};
            Cursor cursor = mDb.query(Contract.TABLE, Contract.ALL_COLUMNS_COMMUNITY_THEMES, selection, selectionArgs, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    return Contract.populateCommunityTheme(cursor);
                }
            } finally {
                closeSilently(cursor);
            }
            return null;
        }

        /**
         * The row builder is chosen by runtime type, so a SharedCustomizationInfo also stores its
         * sharing columns. The result is the new row id, or -1 if SQLite rejects the insert.
         */
        public long insert(CustomizationInfo customizationInfo) {
            if (customizationInfo instanceof SharedCustomizationInfo) {
                SharedCustomizationInfo sharedThemeInfo = ((SharedCustomizationInfo) customizationInfo);
                return mDb.insert(Contract.TABLE, null, Contract.toValuesFromCommunity(sharedThemeInfo));
            } else {
                return mDb.insert(Contract.TABLE, null, Contract.toValues(customizationInfo));
            }
        }

        /**
         * The row is matched by customizationInfo.id, so an info still at -1, as returned by
         * ThemeImporter, updates nothing. A SharedCustomizationInfo overwrites every sharing
         * column.
         */
        public void update(CustomizationInfo customizationInfo) {
            ContentValues values;
            if (customizationInfo instanceof SharedCustomizationInfo) {
                SharedCustomizationInfo sharedThemeInfo = ((SharedCustomizationInfo) customizationInfo);
                values = Contract.toValuesFromCommunity(sharedThemeInfo);
            } else {
                values = Contract.toValues(customizationInfo);
            }
            values.put(Contract.MODIFY_AT, System.currentTimeMillis());
            update(customizationInfo, values);
        }

        /**
         * Every row with this shared id gets emptied sharing columns and version 0. Its empty
         * sharing user id then moves it from the community list into the user's own themes.
         */
        public void clearSharingInfo(String sharedId) {
            ContentValues values = new ContentValues();
            values.put(Contract.SHARED_ID, "");
            values.put(Contract.SHARED_NAME, "");
            values.put(Contract.SHARING_USER_ID, "");
            values.put(Contract.SHARED_SOCIAL_LINK, "");
            values.put(Contract.VERSION, 0);
            String whereClause = Contract.SHARED_ID + "=?";
            String[] whereArgs = {sharedId};
            CustomizationDb.this.mDb.update(Contract.TABLE, values, whereClause, whereArgs);
        }

        /**
         * Removes every row with this shared id outright, deleted-flagged or not.
         */
        public void deleteBySharedId(String sharedId) {
            mDb.delete(Contract.TABLE, Contract.SHARED_ID + "=?", new String[]{sharedId});
        }

        /**
         * Physically removes the row with the info's id rather than setting IS_DELETED, so no
         * later query, including ones without the deleted filter, can return it.
         */
        public void deleteForeverAndEver(CustomizationInfo customizationInfo) {
            mDb.delete(Contract.TABLE, Contract._ID + "=?", new String[]{String.valueOf(customizationInfo.id)});
        }

        /**
         * Logs a usage counter and then removes the row outright by id, for shared and plain
         * themes alike.
         */
        public void delete(CustomizationInfo customizationInfo) {
            CounterLogger.log(mContext, "lbk_dct");
            if (customizationInfo instanceof SharedCustomizationInfo) {
                deleteForeverAndEver(customizationInfo);
            }
            deleteForeverAndEver(customizationInfo);
        }

        private void update(CustomizationInfo customizationInfo, ContentValues values) {
            mDb.update(Contract.TABLE, values, Contract._ID + "=?", new String[]{String.valueOf(customizationInfo.id)});
        }
    }

    /**
     * Cursors from query may be null, and both the loops and this helper tolerate that.
     */
    private static void closeSilently(Cursor cursor) {
        if (cursor != null) {
            cursor.close();
        }
    }

    private static class OpenHelper extends SQLiteOpenHelper {
        static final String sName = "customization.db";
        /**
         * Raising this number makes onUpgrade run for existing databases, so any new schema step
         * needs a matching case there.
         */
        static final int sVersion = 5;

        public OpenHelper(Context context) {
            super(context, sName, null, sVersion);
        }

        /**
         * A failure to create the table is printed and not rethrown, so opening the database still
         * completes.
         */
        @Override
        public void onCreate(SQLiteDatabase db) {
            try {
                db.execSQL(Contract.CREATE_TABLE);
            }
            catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // The cases deliberately have no break statements, so an old version runs every later
            // step through case 4. For example, oldVersion 2 adds the sharing columns, then the
            // social link column, then the type column with its backfill.
            switch (oldVersion) {
                case 1:
                    // Version 1 databases lose their deleted-flagged rows outright and have their
                    // backup destination and time reset before the backup name column is added.
                    db.delete(Contract.TABLE, Contract.IS_DELETED + "=1", null);
                    ContentValues cvs = new ContentValues();
                    cvs.put(Contract.BACKUP_DESTINATION, "");
                    cvs.put(Contract.BACKUP_AT, 0);
                    db.update(Contract.TABLE, cvs, null, null);
                    String sql = "ALTER TABLE " + Contract.TABLE + " ADD " + Contract.BACKUP_NAME + " TEXT";
                    db.execSQL(sql);

                case 2:
                    // The variable sql is declared under case 1 but shares the switch's scope, so
                    // it is assigned afresh here, where entry may begin.
                    sql = "ALTER TABLE " + Contract.TABLE + " ADD " + Contract.SHARED_ID + " TEXT";
                    db.execSQL(sql);
                    sql = "ALTER TABLE " + Contract.TABLE + " ADD " + Contract.SHARED_NAME + " TEXT";
                    db.execSQL(sql);
                    // The default "" puts existing rows in the user's own themes under
                    // IS_MY_THEME. This upgraded column lacks the NOT NULL constraint that
                    // CREATE_TABLE gives new installs.
                    sql = "ALTER TABLE " + Contract.TABLE + " ADD " + Contract.SHARING_USER_ID + " TEXT DEFAULT \"\"";
                    db.execSQL(sql);
                    sql = "ALTER TABLE " + Contract.TABLE + " ADD " + Contract.VERSION + " INTEGER DEFAULT 0";
                    db.execSQL(sql);
                case 3:
                    sql = "ALTER TABLE " + Contract.TABLE + " ADD " + Contract.SHARED_SOCIAL_LINK + " TEXT";
                    db.execSQL(sql);
                case 4:
                    sql = "ALTER TABLE " + Contract.TABLE +" ADD "+ Contract.TYPE +" TEXT";
                    db.execSQL(sql);
                    // Backfilling every existing row with the customization type keeps them
                    // matching IS_CUSTOM_THEME. Without it their type would be null and loadAll
                    // would no longer return them.
                    sql = "UPDATE "+Contract.TABLE+" SET "+Contract.TYPE+"='"+CustomizationThemeObject.PKG_CUSTOMIZATION+"'";
                    db.execSQL(sql);
                // A version already at 5 or any value not listed performs no upgrade steps.
                default:
                    break;
            }
        }
    }

}
