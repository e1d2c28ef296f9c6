/*
 * Stores theme-store state in three SQLite tables: favorite themes keyed by package and name,
 * liked theme ids, and downloaded theme ids, each row stamped with the current time in
 * milliseconds as text. getInstance hands out one shared helper whose constructor opens the
 * writable database, so SQLiteOpenHelper runs onCreate or onUpgrade before any other method. All
 * later reads and writes use that one handle. Each read catches exceptions, closes its cursor and
 * falls back to zero, false or an empty collection.
 */
package com.quadeno.inputmethod.labankey.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.themestore.ThemeInfo;
import com.quadeno.inputmethod.labankey.themestore.model.DownloadableTheme;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class DBHelper extends SQLiteOpenHelper {
    private static final String DATABASE_NAME = "labankey.db";
    /**
     * Raising this makes SQLiteOpenHelper call onUpgrade with the stored version on the next open,
     * and onUpgrade only acts on an old version of 1.
     */
    private static final int VERSION = 2;

    private SQLiteDatabase mDB;

    private static final String TABLE_FAVORITE_THEME = "favoriteThemeTb";
    private static final String THEME_NAME = "themeName";
    private static final String THEME_PACKAGE = "themePackage";
    private static final String FAVORITE_AT = "favoriteAt";
    private static final String ID = "id";

    private static final String TABLE_LIKED = "likedTb";
    private static final String THEME_ID = "themeId";
    private static final String LIKE_AT = "likeAt";

    private static final String TABLE_DOWNLOADED = "downloadTb";
    private static final String DOWNLOAD_AT = "downloadAt";

    public DBHelper(Context context) {
        super(context, DATABASE_NAME, null, VERSION);
        // Opening the database here creates or upgrades the tables at construction time, so every
        // method below can assume they exist.
        mDB = getWritableDatabase();
    }

    /**
     * Swallows anything thrown by close, so a failure in a finally block cannot replace the value
     * a read method returns.
     */
    private static void closeSilently(Cursor cur) {
        try {
            if (cur != null) {
                cur.close();
            }
        } catch (Throwable t) {
        }
    }

    private static DBHelper sInstance;

    /**
     * Synchronized so that concurrent first calls build only one helper; it keeps the application
     * context rather than whatever context the first caller passed.
     */
    public static synchronized DBHelper getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DBHelper(context.getApplicationContext());
        }
        return sInstance;
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        createFavoriteTable(db);
        createLikedTable(db);
        createDownloadedTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Each case creates the tables that the old version lacked. Coming from version 1, the
        // favorites table already exists, so only the liked and downloaded tables are added. Any
        // other old version changes nothing. IF NOT EXISTS keeps a repeated create harmless.
        switch (oldVersion) {
            case 1:
                createLikedTable(db);
                createDownloadedTable(db);
                break;
            default:
                break;
        }
    }

    /**
     * The timestamp column is TEXT, so readers turn it back into a number with Long.parseLong.
     */
    private void createFavoriteTable(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_FAVORITE_THEME).append(" ");
        sb.append('(');
        sb.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(THEME_PACKAGE).append(" TEXT, ");
        sb.append(THEME_NAME).append(" TEXT, ");
        sb.append(FAVORITE_AT).append(" TEXT ");
        sb.append(')');

        db.execSQL(sb.toString());
    }

    private void createLikedTable(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_LIKED).append(" ");
        sb.append('(');
        sb.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(THEME_ID).append(" TEXT, ");
        sb.append(LIKE_AT).append(" TEXT ");
        sb.append(')');

        db.execSQL(sb.toString());
    }

    private void createDownloadedTable(SQLiteDatabase db) {
        final StringBuilder sb = new StringBuilder();
        sb.append("CREATE TABLE IF NOT EXISTS ");
        sb.append(TABLE_DOWNLOADED).append(" ");
        sb.append('(');
        sb.append(ID).append(" INTEGER PRIMARY KEY AUTOINCREMENT, ");
        sb.append(THEME_ID).append(" TEXT, ");
        sb.append(DOWNLOAD_AT).append(" TEXT ");
        sb.append(')');

        db.execSQL(sb.toString());
    }

    /**
     * No duplicate check is made, so favoriting the same theme twice adds two rows. An empty or
     * null package is stored as an empty string, which is the value the delete and exists lookups
     * substitute, so they match these rows.
     */
    public void insertFavoriteTheme(ThemeInfo themeInfo) {
        ContentValues row = new ContentValues();
        row.put(THEME_PACKAGE, TextUtils.isEmpty(themeInfo.packageName) ? "" : themeInfo.packageName);
        row.put(THEME_NAME, themeInfo.themeName);
        row.put(FAVORITE_AT, String.valueOf(System.currentTimeMillis()));
        mDB.insert(TABLE_FAVORITE_THEME, null, row);
    }

    public void deleteFavoriteTheme(ThemeInfo themeInfo) {
        deleteFavoriteTheme(themeInfo.packageName, themeInfo.themeName);
    }

    /**
     * An empty or null name removes every favorite of the package whatever its name; otherwise
     * only rows matching both columns go. For example, pkgName null with name "Dark" deletes rows
     * whose package is "" and whose name is Dark.
     */
    public void deleteFavoriteTheme(String pkgName, String name) {
        if (TextUtils.isEmpty(name)) {
            mDB.delete(TABLE_FAVORITE_THEME, " " + THEME_PACKAGE + " = ? ",
                    new String[]{TextUtils.isEmpty(pkgName) ? "" : pkgName});
        } else {
            mDB.delete(TABLE_FAVORITE_THEME, " " + THEME_PACKAGE + " = ? AND " + THEME_NAME + " = ? ",
                    new String[]{TextUtils.isEmpty(pkgName) ? "" : pkgName, name});
        }
    }

    /**
     * Counts by loading every row into a cursor; a failed query yields 0.
     */
    public int getCountFavoriteThemes() {
        int result = 0;
        Cursor cursor = null;
        try {
            cursor = mDB.query(TABLE_FAVORITE_THEME, null, null, null, null, null, null);
            if (cursor != null) {
                result = cursor.getCount();
            }
        } catch (Exception ignored) {
        } finally {
            closeSilently(cursor);
        }
        return result;
    }

    /**
     * True when at least one row matches both package and name; an exception during the query
     * yields false.
     */
    public boolean isExistsFavoriteTheme(String pkgName, String name) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = mDB.query(TABLE_FAVORITE_THEME, new String[]{THEME_PACKAGE},
                    " " + THEME_PACKAGE + " = ? AND " + THEME_NAME + " =? ",
                    new String[]{TextUtils.isEmpty(pkgName) ? "" : pkgName, name}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ignored) {
        } finally {
            closeSilently(cursor);
        }
        return result;
    }

    /**
     * A key is package + "_" + name, or just the name when the package is empty: package com.a
     * with name Dark gives com.a_Dark. When keys repeat, the last row read wins. A timestamp that
     * Long.parseLong rejects ends the loop, leaving only the rows read before it.
     */
    public HashMap<String, Long> getHashFavoriteThemes() {
        final HashMap<String, Long> hashAllFavorites = new HashMap<>();
        Cursor cursor = null;
        try {
            cursor = mDB.query(TABLE_FAVORITE_THEME, new String[]{THEME_PACKAGE,
                    THEME_NAME, FAVORITE_AT}, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    final String pkg = cursor.getString(0);
                    String name = cursor.getString(1);
                    final long timestamp = Long.parseLong(cursor.getString(2));
                    if (!TextUtils.isEmpty(pkg)) {
                        name = pkg + "_" + name;
                    }

                    hashAllFavorites.put(name, timestamp);
                }
            }
        } catch (Exception e) {
        } finally {
            closeSilently(cursor);
        }

        return hashAllFavorites;
    }

    /**
     * Nothing checks isLiked first, so repeated likes add extra rows. unLikeTheme deletes every
     * row for the id, and isLiked stays true while any row remains.
     */
    public void likeTheme(String themeId) {
        ContentValues row = new ContentValues();
        row.put(THEME_ID, themeId);
        row.put(LIKE_AT, String.valueOf(System.currentTimeMillis()));
        mDB.insert(TABLE_LIKED, null, row);
    }

    public void unLikeTheme(String id) {
        mDB.delete(TABLE_LIKED, " " + THEME_ID + " = ? ",
                new String[]{id});
    }

    public boolean isLiked(String themeId) {
        boolean result = false;
        Cursor cursor = null;
        try {
            cursor = mDB.query(TABLE_LIKED, new String[]{THEME_ID},
                    " " + THEME_ID + " = ? ",
                    new String[]{themeId}, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                result = true;
            }
        } catch (Exception ignored) {
        } finally {
            closeSilently(cursor);
        }
        return result;
    }

    /**
     * Each call appends a row, so getDownloadedIds can list an id more than once;
     * deleteDownloadedTheme removes all rows with that id.
     */
    public void insertDownloadedTheme(DownloadableTheme theme) {
        ContentValues row = new ContentValues();
        row.put(THEME_ID, theme.id);
        row.put(DOWNLOAD_AT, String.valueOf(System.currentTimeMillis()));
        mDB.insert(TABLE_DOWNLOADED, null, row);
    }

    public void deleteDownloadedTheme(String id) {
        mDB.delete(TABLE_DOWNLOADED, " " + THEME_ID + " = ? ",
                new String[]{id});
    }

    /**
     * A failing query gives an empty list, or only the ids read before the failure.
     */
    public List<String> getDownloadedIds() {
        List<String> downloadedIds = new ArrayList<>();
        Cursor cursor = null;
        try {
            cursor = mDB.query(TABLE_DOWNLOADED, new String[]{THEME_ID}, null, null, null, null, null);
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String id = cursor.getString(0);
                    downloadedIds.add(id);
                }
            }
        } catch (Exception ignored) {
        } finally {
            closeSilently(cursor);
        }
        return downloadedIds;
    }
}
