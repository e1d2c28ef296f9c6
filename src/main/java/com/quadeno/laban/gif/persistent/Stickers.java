/*
 * Stores the user's sticker packs, stickers and faces in stickers.db through a singleton that is
 * created on first use and opens the database writable once. A pack is written as one pack row
 * plus sticker rows tagged with the pack id, and it is read back by querying each pack's stickers
 * in turn. getStickerPacks also puts the recent-stickers pack first. getByTemplateId serves
 * RecentStickerProvider when it restores that pack from template ids.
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

public class Stickers {

    private static Stickers sInstance;

    public static Stickers getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new Stickers(context.getApplicationContext());
        }
        return sInstance;
    }
    
   
	private Context mContext;

    private SQLiteDatabase mDb;

    private Stickers(final Context context) {
		mContext = context;
        mDb = new Contract.DatabaseOpenHelper(context).getWritableDatabase();
    }

    /**
     * Returns null when no row has that id. The finally block closes the cursor on both the found
     * and the not-found path.
     */
    public Sticker getSticker(final String id) {
        Cursor cr =  Contract.query(mDb, Contract.StickerContract.TABLE,
                Contract.StickerContract.ALL_COLUMNS, Contract.StickerContract._ID + "=?",
                id);
        try {
            return cr.moveToFirst() ? Contract.StickerContract.populate(cr) : null;
        } finally {
            if (cr != null) {
                cr.close();
            }
        }
    }

    /**
     * Builds each pack with a separate sticker query on its pack id. The in-memory recent pack is
     * put first only when at least one stored pack exists, so an empty database yields an empty
     * list without the recent pack.
     */
    public List<Pack> getStickerPacks() {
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
        if(!packs.isEmpty())
        	packs.add(0, RecentStickerProvider.getInstance(mContext).getStickers());
        return packs;
    }
    
    /**
     * Builds one placeholder per id, so the values are bound rather than spliced into the SQL. For
     * example, three ids give "_template_id IN (?,?,?)" with the ids as args. Rows come back in
     * database order, and the caller reorders them.
     */
    List<Sticker> getByTemplateId(final String... templateIds) {
        
    	StringBuilder WHERE = new StringBuilder();
        WHERE.append(Contract.StickerContract.TEMPLATE_ID + " IN (");
        boolean first = true;
        for (final String id : templateIds) {
            if (first) {
                first = false;
            } else {
                WHERE.append(',');
            }
            WHERE.append('?');
        }
        WHERE.append(')');

        final List<Sticker> stickers = new ArrayList<>();
        Cursor cr =  Contract.query(mDb, Contract.StickerContract.TABLE,
                Contract.StickerContract.ALL_COLUMNS, WHERE.toString(), templateIds);
        if (cr.moveToFirst()) {
            do {
                stickers.add(Contract.StickerContract.populate(cr));
            } while (cr.moveToNext());
        }
        cr.close();
        return stickers;
    }
    

    /**
     * Performs the same lookup as getSticker and also returns null when the id is absent.
     */
    public Sticker getById(final String id) {
        Cursor cr =  Contract.query(mDb, Contract.StickerContract.TABLE,
                Contract.StickerContract.ALL_COLUMNS, Contract.StickerContract._ID + " =?",
                id);
        try {
            return cr.moveToFirst() ? Contract.StickerContract.populate(cr) : null;
        } finally {
            if (cr != null) {
            	
                cr.close();
            }
        }
    }

    /**
     * Reads this database's pack and sticker tables the same way getStickerPacks does, but without
     * adding the recent pack.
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
     * The row is found by the id argument, while the values carry s.id as the new _ID. Passing an
     * old id with a sticker that holds a new id therefore rekeys the row. The pack id column is
     * not in the values, so it keeps its value.
     */
    public void update(final Sticker s, String id) {
        mDb.update(Contract.StickerContract.TABLE, Contract.StickerContract.toValues(s),
                Contract.StickerContract._ID + "=?", new String[] {
                    id
                });
    }

    /**
     * The pack row goes in first, then one row per sticker with the pack id added. A rejected
     * duplicate id does not stop the remaining inserts.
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
     * Deletes the pack row, then each sticker that the Pack object holds, matched by sticker id.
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
    
    /**
     * Rewrites the name and icon of the row keyed by pack.id. The pack's image must be a UrlImage
     * for toValues to succeed.
     */
    public void update(final Pack pack) {
        mDb.update(Contract.PackContract.TABLE, Contract.PackContract.toValues(pack),
                Contract.PackContract._ID + "=?", new String[] {
                    pack.id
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
	 * Clears both fetch-time preferences and empties the pack and sticker tables. The face table
	 * keeps its rows.
	 */
	public void cleanCache() {
		PrefUtils.clearPref(mContext, "LAST_FETCH_DATA");
		PrefUtils.clearPref(mContext, "LAST_GET_PROMOTE_DATA");
		mDb.delete(Contract.PackContract.TABLE, null, null);
        mDb.delete(Contract.StickerContract.TABLE, null, null);
	}
}
