/*
 * Reads sticker packs and their stickers from local SQLite tables and turns them into the IPack
 * and ISticker values that the provider interface returns. One lazily created instance, built from
 * the application context, opens a writable database once in its constructor and keeps it.
 * getPacks reads every pack row, and getStickers reads only the rows whose pack id equals the
 * argument.
 */
package com.quadeno.laban.sticker.provider;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadeno.laban.gif.persistent.Contract;
import com.quadeno.laban.gif.sticker.Image;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;

import java.util.ArrayList;
import java.util.List;

class IPacks {
    private SQLiteDatabase mDb;

    private static IPacks sInstance;

    static IPacks getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new IPacks(context.getApplicationContext());
        }
        return sInstance;
    }

    private IPacks(Context context) {
        Contract.DatabaseOpenHelper openHelper = new Contract.DatabaseOpenHelper(context);
        mDb = openHelper.getWritableDatabase();
    }

    List<IPack> getPacks() {
        Cursor cursor = Contract.query(mDb, "packTbl", Contract.PackContract.ALL_COLUMNS);
        List<IPack> packs = new ArrayList<>();

        if (cursor.moveToFirst()) {
            do {
                Pack pack = Contract.PackContract.populate(cursor);
                // Each pack row's image must be a URL image; any other kind makes this cast throw
                // ClassCastException.
                packs.add(new IPack(pack.id, ((Image.UrlImage) pack.image).url));
            } while (cursor.moveToNext());
        }

        cursor.close();
        return packs;
    }

    ISticker[] getStickers(String packId) {
        Cursor cursor = Contract.query(mDb, "stickerTbl", Contract.StickerContract.ALL_COLUMNS, "_pack_id=?", packId);
        // The array is sized from the row count up front, so an unknown pack id gives an empty
        // array, not null.
        ISticker[] stickers = new ISticker[cursor.getCount()];

        int i = 0;
        if (cursor.moveToFirst()) {
            do {
                Sticker sticker = Contract.StickerContract.populate(cursor);
                stickers[i++] = new ISticker(sticker.id, sticker.image.url);
            } while (cursor.moveToNext());
        }

        cursor.close();
        return stickers;
    }
}
