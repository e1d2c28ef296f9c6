/*
 * Holds the schema of the user theme table, its column names and SQL selection fragments, and
 * converts between theme objects and rows. The whole theme JSON is kept in one description column,
 * with sharing data in separate columns. The toValues and toValuesFromCommunity methods build
 * ContentValues for inserts and updates. The populate and populateCommunityTheme methods read
 * cursors by column index, so they depend on the query projecting ALL_COLUMNS or
 * ALL_COLUMNS_COMMUNITY_THEMES in exactly the declared order.
 */
package com.quadeno.inputmethod.labankey.customization.persistent;

import android.content.ContentValues;
import android.database.Cursor;
import android.provider.BaseColumns;

import com.quadeno.inputmethod.labankey.customization.CustomizationInfo;
import com.quadeno.inputmethod.labankey.customization.CustomizationThemeObject;
import com.quadeno.inputmethod.labankey.customization.SharedCustomizationInfo;

import org.json.JSONException;
import org.json.JSONObject;

class Contract implements BaseColumns {
    // columns to order by
    static final String NEW_TO_OLD = _ID + " DESC";

    // flags
    static final String IS_DELETED = "_is_deleted";
    /**
     * Rows flagged through IS_DELETED stay in the table; this fragment is what hides them from
     * queries that add it.
     */
    static final String NOT_DELETED = IS_DELETED + "=0";

    // timestamp of the last modification
    static final String MODIFY_AT = "_modify_at";

    // table's name
    static final String TABLE = "userThemeTbl";

    // theme's JSON description
    static final String DESCRIPTION = "_description";

    // theme type
    static final String TYPE = "_type";
    /**
     * The type constant is pasted into the SQL inside single quotes, so this fragment selects only
     * rows whose type equals that package constant.
     */
    static final String IS_CUSTOM_THEME = TYPE + "='" + CustomizationThemeObject.PKG_CUSTOMIZATION + "'";

    // Backup fields
    static final String BACKUP_NAME = "_backup_name";
    static final String BACKUP_AT = "_backup_at";
    static final String BACKUP_DESTINATION = "_backup_destination";

    // version of a shared theme
    static final String VERSION = "_version";

    // identifier of a shared theme in the community
    static final String SHARED_ID = "_shared_id";

    // name of a shared theme
    static final String SHARED_NAME = "_shared_name";

    // email of the user who shared the theme
    static final String SHARING_USER_ID = "_sharing_user_id";

    // social link of the shared theme
    static final String SHARED_SOCIAL_LINK = "_shared_social_link";

    /**
     * A row counts as a community theme when its sharing user id is non-empty. The column defaults
     * to "", so rows inserted without sharing data never match.
     */
    static final String IS_COMMUNITY_THEME = SHARING_USER_ID + " <> \"\"";

    // themes shared by someone other than the signed-in user
    static final String IS_COMMUNITY_THEME_SIGNED_IN = "(" + SHARING_USER_ID + "<>? AND " + SHARING_USER_ID + "<>\"\")";

    /**
     * The complement of IS_COMMUNITY_THEME: rows whose sharing user id is the default empty
     * string.
     */
    static final String IS_MY_THEME = SHARING_USER_ID + "=\"\"";

    /**
     * Its one placeholder is bound to the signed-in email. Themes that user shared match, as do
     * unshared ones, while rows shared by anyone else do not.
     */
    static final String IS_MY_THEME_SIGNED_IN = "(" + SHARING_USER_ID + "=? OR +" + SHARING_USER_ID + "=\"\")";

    // table's structure
    static final String CREATE_TABLE =
            "CREATE TABLE IF NOT EXISTS " + TABLE + " (" +
                    _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    DESCRIPTION + " TEXT, " +
                    TYPE + " TEXT, " +
                    MODIFY_AT + " INTEGER DEFAULT 0, " +
                    BACKUP_NAME + " TEXT, " +
                    BACKUP_AT + " INTEGER DEFAULT 0, " +
                    BACKUP_DESTINATION + " TEXT, " +
                    IS_DELETED + " INTEGER DEFAULT 0, " +
                    SHARED_ID + " TEXT, " +
                    SHARED_NAME + " TEXT, " +
                    SHARING_USER_ID + " TEXT NOT NULL DEFAULT \"\", " +
                    SHARED_SOCIAL_LINK + " TEXT, " +
                    VERSION + " INTEGER DEFAULT 0" +
                    " )";

    // columns in use
    static final String[] ALL_COLUMNS = {_ID, DESCRIPTION, BACKUP_NAME, MODIFY_AT, BACKUP_AT, BACKUP_DESTINATION, IS_DELETED};

    /**
     * Index order here is fixed by populateCommunityTheme: 0 id, 1 description, 2 shared id, 3
     * shared name, 4 sharing user, 5 social link, 6 version.
     */
    static final String[] ALL_COLUMNS_COMMUNITY_THEMES = {_ID, DESCRIPTION, SHARED_ID, SHARED_NAME,
            SHARING_USER_ID, SHARED_SOCIAL_LINK, VERSION};

    /**
     * Besides the JSON, type and modify time that toValues writes, this also writes every sharing
     * column. An update built from it therefore overwrites all sharing data for the row.
     */
    static ContentValues toValuesFromCommunity(SharedCustomizationInfo info) {
        ContentValues values = new ContentValues();
        values.put(DESCRIPTION, info.toJson().toString());
        values.put(TYPE, CustomizationThemeObject.PKG_CUSTOMIZATION);
        values.put(MODIFY_AT, System.currentTimeMillis());
        values.put(SHARED_ID, info.sharedId);
        values.put(SHARED_NAME, info.sharedName);
        values.put(SHARING_USER_ID, info.sharingUserName);
        values.put(SHARED_SOCIAL_LINK, info.socialSharedLink);
        values.put(VERSION, info.version);
        return values;
    }

    /**
     * Sharing columns are left out, so an update keeps them as stored. On insert they take their
     * defaults, giving an empty sharing user id that makes the row match IS_MY_THEME.
     */
    static ContentValues toValues(CustomizationInfo info) {
        ContentValues values = new ContentValues();
        values.put(DESCRIPTION, info.toJson().toString());
        values.put(TYPE, CustomizationThemeObject.PKG_CUSTOMIZATION);
        values.put(MODIFY_AT, System.currentTimeMillis());
        return values;
    }

    /**
     * Reads index 0 as the id, 1 as the JSON and 3 as the modify time, which matches the
     * ALL_COLUMNS order (_ID, DESCRIPTION, BACKUP_NAME, MODIFY_AT). If the JSON fails to parse,
     * the error is only printed and an info with just its id is returned; lastModified is skipped
     * because it is read after the parse.
     */
    static CustomizationInfo populate(Cursor cursor) {
        CustomizationInfo info = new CustomizationInfo();
        info.id = cursor.getLong(0);
        try {
            info.parse(new JSONObject(cursor.getString(1)));
            info.lastModified = cursor.getLong(3);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return info;
    }

    /**
     * Reads indices 0 to 6 in ALL_COLUMNS_COMMUNITY_THEMES order. Because the sharing fields are
     * read after the JSON parse, a parse failure leaves all of them unset.
     */
    static SharedCustomizationInfo populateCommunityTheme(Cursor cursor) {
        SharedCustomizationInfo info = new SharedCustomizationInfo();
        info.id = cursor.getLong(0);
        try {
            info.parse(new JSONObject(cursor.getString(1)));//DESCRIPTION
            info.sharedId = cursor.getString(2);
            info.sharedName = cursor.getString(3);
            info.sharingUserName = cursor.getString(4);
            info.socialSharedLink = cursor.getString(5);
            info.version = cursor.getInt(6);
        } catch (JSONException exception) {
            exception.printStackTrace();
        }
        return info;
    }
}
