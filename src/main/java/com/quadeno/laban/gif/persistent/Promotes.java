/*
 * Stores promoted sticker packs in promoted.db, apart from the main sticker database. A singleton,
 * created on first use, opens the database writable once in its constructor, and every method then
 * uses that handle. A pack goes in as one pack row plus one sticker row per sticker, each tagged
 * with the pack id. Packs come back by querying each pack's stickers in Java.
 */
package com.quadeno.laban.gif.persistent;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.laban.gif.sticker.Face;
import com.quadeno.laban.gif.sticker.Pack;
import com.quadeno.laban.gif.sticker.Sticker;

import java.util.ArrayList;
import java.util.List;

public class Promotes {

    private static Promotes sInstance;

    /**
     * Keeps the application context rather than the caller's, so the long-lived singleton does not
     * hold a shorter-lived context.
     */
    public static Promotes getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new Promotes(context.getApplicationContext());
        }
        return sInstance;
    }

    private Context mContext;

    private SQLiteDatabase mDb;
    
    private Promotes(final Context context) {
    	mContext = context;
    	mDb = new Contract.PromotedDatabaseOpenHelper(context).getWritableDatabase();
    }
    
    /**
     * Runs one sticker query per pack row, selecting the stickers whose pack id equals that pack's
     * id, and closes each inner cursor before moving on. A pack with no stickers is still
     * returned, empty.
     */
    public List<Pack> getPromotedStickers()
    {
    	final List<Pack> packs = new ArrayList<Pack>();
    	Cursor cr =Contract.query(mDb, Contract.PackContract.TABLE, Contract.PackContract.ALL_COLUMNS);
    	if (cr.moveToFirst()) {
			do {
				Pack pk = Contract.PackContract.populate(cr);
				Cursor c = Contract.query(mDb, Contract.StickerContract.TABLE,
						Contract.StickerContract.ALL_COLUMNS, Contract.StickerContract.PACK_ID + "=?", pk.id);
				if (c.moveToFirst()) {
					do {
						pk.add(Contract.StickerContract.populate(c));
					} while (c.moveToNext());
				}
				c.close();
				packs.add(pk);
			} while (cr.moveToNext());
		}
    	cr.close();
    	return packs;
    }
    
    /**
     * Inserts the pack row first, then one row per sticker with the pack id added.
     */
    public void insert(final Pack pack) {
        mDb.insert(Contract.PackContract.TABLE, null, Contract.PackContract.toValues(pack));
        for (final Sticker sticker : pack) {
            insert(sticker, pack);
        }
    }

    private void insert(final Sticker sticker, final Pack pack) {
        final ContentValues values = Contract.StickerContract.toValues(sticker);
        values.put(Contract.StickerContract.PACK_ID, pack.id);
        mDb.insert(Contract.StickerContract.TABLE, null, values);
    }

    /**
     * Deletes only the sticker ids that the given Pack object holds. Rows tagged with the pack id
     * but not held by the object remain.
     */
    public void remove(final Pack pack) {
        mDb.delete(Contract.PackContract.TABLE, Contract.PackContract._ID + "=?", new String[] {
            pack.id
        });
        for (final Sticker sticker : pack) {
            remove(sticker);
        }
    }

    private void remove(final Sticker sticker) {
        mDb.delete(Contract.StickerContract.TABLE, Contract.StickerContract._ID + "=?",
                new String[] {
                    sticker.id
                });
    }
    
    public void insert(final Face face) {
		mDb.insert(Contract.FaceContract.TABLE, null, Contract.FaceContract.toValues(face));
	}

	public void remove(final Face face) {
		mDb.delete(Contract.FaceContract.TABLE, Contract.StickerContract._ID
				+ "=?", new String[] { face.id });
	}
	
	/**
	 * Empties the pack and sticker tables and clears the LAST_GET_PROMOTE_DATA preference.
	 */
	public void cleanCache() {
		PrefUtils.clearPref(mContext, "LAST_GET_PROMOTE_DATA");
		mDb.delete(Contract.PackContract.TABLE, null, null);
        mDb.delete(Contract.StickerContract.TABLE, null, null);
	}

}
