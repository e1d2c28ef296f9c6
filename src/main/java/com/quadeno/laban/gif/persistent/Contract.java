/*
 * Defines the SQLite schema and row mapping for packs, stickers and faces, plus two open helpers
 * that build these tables in separate database files. Each nested contract gives a table name,
 * column names, a CREATE statement and a pair of converters. populate reads a Cursor row into a
 * model object by column position, and toValues turns the object back into ContentValues for
 * insert or update. Callers select ALL_COLUMNS so that the positions populate reads line up with
 * the columns the cursor holds.
 */
package com.quadeno.laban.gif.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.BaseColumns;

import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;

public class Contract {

    /**
     * Passing null for selection, grouping, having and order returns every row of the table, in
     * whatever order SQLite yields.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns) {
        return db.query(table, columns, null, null, null, null, null);
    }

    /**
     * The selection uses ? placeholders that SQLite binds to args in order, so "_pack_id=?" with
     * one arg matches the rows whose pack id equals that string.
     */
    public static Cursor query(SQLiteDatabase db, String table, String[] columns, final String query, final String... args) {
        return db.query(table, columns, query, args, null, null, null);
    }

    /**
     * Opens stickers.db. onCreate runs only when the file has no schema yet, and it creates all
     * three tables there.
     */
    public static class DatabaseOpenHelper extends SQLiteOpenHelper {

        public static final String NAME = "stickers.db";

        private static final int VERSION = 1;

        public DatabaseOpenHelper(final Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(PackContract.CREATE_DATABASE);
            db.execSQL(StickerContract.CREATE_DATABASE);
            db.execSQL(FaceContract.CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // XXX: What about version check?
        }
    }

    /**
     * Opens promoted.db, which gets only the pack and sticker tables; no face table is created in
     * this file.
     */
    public static class PromotedDatabaseOpenHelper extends SQLiteOpenHelper {

        public static final String NAME = "promoted.db";

        private static final int VERSION = 1;

        public PromotedDatabaseOpenHelper(final Context context) {
            super(context, NAME, null, VERSION);
        }

        @Override
        public void onCreate(final SQLiteDatabase db) {
            db.execSQL(PackContract.CREATE_DATABASE);
            db.execSQL(StickerContract.CREATE_DATABASE);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            // XXX: What about version check?
        }
    }

    public static class PackContract implements BaseColumns {

        public static final String TABLE = "packTbl";

        public static final String NAME = "_name";

        public static final String ICON = "_icon_path";

        /**
         * The column order here fixes the indices populate reads: 0 is the id, 1 the name and 2
         * the icon URL.
         */
        public static final String[] ALL_COLUMNS = {
                _ID, NAME, ICON
        };

        /**
         * Every table keys its rows on a text _ID, so a second insert with an id that already
         * exists is rejected instead of adding a row.
         */
        public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + _ID + " TEXT UNIQUE PRIMARY KEY"
                + ", " + NAME + " TEXT"
                + ", " + ICON + " TEXT"
                + ")";

        /**
         * Expects the cursor to sit on a row selected with ALL_COLUMNS. The icon string is wrapped
         * as a UrlImage whatever it holds.
         */
        public static Pack populate(final Cursor cr) {
            final Pack pack = new Pack();
            pack.id = cr.getString(0);
            pack.name = cr.getString(1);
            pack.image = new Image.UrlImage(cr.getString(2));
            return pack;
        }

        public static ContentValues toValues(final Pack pack) {
            final ContentValues values = new ContentValues();
            values.put(_ID, pack.id);
            values.put(NAME, pack.name);
            // The cast requires pack.image to be a UrlImage; a pack holding any other Image
            // subtype throws ClassCastException here.
            values.put(ICON, ((Image.UrlImage) pack.image).url);
            return values;
        }
    }

    public static class StickerContract implements BaseColumns {

        public static final String TABLE = "stickerTbl";

        public static final String TEMPLATE_ID = "_template_id";

        public static final String PATH = "_path";

        public static final String PACK_ID = "_pack_id";

        public static final String[] ALL_COLUMNS = {
                _ID, TEMPLATE_ID, PATH, PACK_ID
        };

        /**
         * The pack id column links each sticker to its pack. It has no foreign-key constraint, so
         * sticker rows can exist without a matching pack row.
         */
        public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + _ID + " TEXT UNIQUE PRIMARY KEY"
                + ", " + TEMPLATE_ID + " TEXT"
                + ", " + PATH + " TEXT"
                + ", " + PACK_ID + " TEXT"
                + ")";

        /**
         * Reads only positions 0 to 2, so the pack id at position 3 is selected but never copied
         * into the Sticker.
         */
        public static Sticker populate(final Cursor cr) {
            final Sticker sticker = new Sticker();
            sticker.id = cr.getString(0);
            sticker.templateId = cr.getString(1);
            sticker.image = new Image.UrlImage(cr.getString(2));
            return sticker;
        }

        /**
         * Leaves out the pack id. The inserters add it afterwards, and an update built from these
         * values keeps the row's existing pack id.
         */
        public static ContentValues toValues(final Sticker sticker) {
            final ContentValues values = new ContentValues();
            values.put(_ID, sticker.id);
            values.put(TEMPLATE_ID, sticker.templateId);
            values.put(PATH, sticker.image.url);
            return values;
        }
    }

    public static class FaceContract implements BaseColumns {

        public static final String TABLE = "faceTbl";

        public static final String PATH = "_path";

        public static final String[] ALL_COLUMNS = {
                _ID, PATH
        };

        public static final String CREATE_DATABASE = "CREATE TABLE IF NOT EXISTS " + TABLE + " ("
                + _ID + " TEXT UNIQUE PRIMARY KEY"
                + ", " + PATH + " TEXT"
                + ")";

        /**
         * Position 1 is the image path, matching the two-entry ALL_COLUMNS.
         */
        public static Face populate(final Cursor cr) {
            final Face face = new Face();
            face.id = cr.getString(0);
            face.image = new Image.UrlImage(cr.getString(1));
            return face;
        }

        public static ContentValues toValues(final Face face) {
            final ContentValues values = new ContentValues();
            values.put(_ID, face.id);
            values.put(PATH, face.image.url);
            return values;
        }
    }
}
