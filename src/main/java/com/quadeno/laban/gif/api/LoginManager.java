/*
 * Stores and reads login ids, tokens and profile data as strings in the same private preference
 * file that StickerConfig names. Each method reopens that file into a shared static field before
 * use, so calls do not depend on each other. The has-checks test only whether a key is present.
 * The hash key method derives a Base64 digest of the app's signing certificate.
 */
package com.quadeno.laban.gif.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class LoginManager {
    public static final String androidLoginSecretKey = "YOUR_LOGIN_SECRET_KEY";

    public static String LOGIN_ZALO_PROFILE_PREF = "zalo_profile";

    public static String LOGIN_ZALO_PREF = "zalo_id";
    public static String LOGIN_ZALO_TOKEN_PREF = "zalo_token";

    public static String LOGIN_FACEBOOK_PREF = "facebook_id";
    public static String LOGIN_FACEBOOK_TOKEN_PREF = "facebook_token";
    public static String LOGIN_FACEBOOK_NAME_PREF = "facebook_name";
    public static String LOGIN_FACEBOOK_URL_PREF = "facebook_url";

    public static String LOGIN_ANDROID_ID = "android_id";
    public static String LOGIN_ANDROID_TOKEN = "android_token";

    /**
     * Reassigned on every call, so no method relies on an earlier one having set it.
     */
    public static SharedPreferences mLoginPref;

    public static boolean hasLoginZalo(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Presence alone is tested, so a stored empty string still counts as logged in.
        return mLoginPref.getString(LoginManager.LOGIN_ZALO_PREF, null) != null;
    }

    public static boolean hasProfileZalo(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        // Unlike the other has-checks, a stored empty string counts as no profile, the same as a
        // missing key.
        return !mLoginPref.getString(LoginManager.LOGIN_ZALO_PROFILE_PREF, "").equals("");
    }

    public static String getZaloId(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return mLoginPref.getString(LoginManager.LOGIN_ZALO_PREF, null);
    }

    public static String getFbId(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return mLoginPref.getString(LoginManager.LOGIN_FACEBOOK_PREF, null);
    }

    public static String getDeviceId(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return mLoginPref.getString(LoginManager.LOGIN_ANDROID_ID, null);
    }

    /**
     * Returns null when the key is absent.
     */
    public static String getString(Context context, String key) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return mLoginPref.getString(key, null);
    }

    public static boolean hasLoginFacebook(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return mLoginPref.getString(LoginManager.LOGIN_FACEBOOK_PREF, null) != null;
    }

    public static boolean hasLoginAndroidId(Context context) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        return mLoginPref.getString(LoginManager.LOGIN_ANDROID_ID, null) != null;
    }

    /**
     * commit writes synchronously before returning. On Android, putting a null value removes the
     * key.
     */
    public static void saveLoginPref(Context context, String key, String value) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        mLoginPref.edit().putString(key, value).commit();
    }

    public static void clearLoginPref(Context context, String key) {
        mLoginPref = context.getSharedPreferences(StickerConfig.STICKER_PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        mLoginPref.edit().remove(key).commit();
    }

    /**
     * For each signing certificate, hashes its bytes with the SHA digest and Base64-encodes the
     * result. trim drops the trailing newline that Base64.DEFAULT appends. The first non-empty
     * result is returned. An empty string comes back if the package or algorithm lookup fails or
     * no certificate gives a result.
     */
    public static String getApplicationHashKey(Context ctx) {
        try {
            PackageManager manager = ctx.getPackageManager();
            PackageInfo info = manager.getPackageInfo(ctx.getPackageName(),
                    PackageManager.GET_SIGNATURES);
            Signature[] signatures = info.signatures;
            for (Signature signature : signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                final String s = Base64.encodeToString(md.digest(), Base64.DEFAULT).trim();
                if(!s.trim().isEmpty()) {
                    return s;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
        } catch (NoSuchAlgorithmException e) {
        }
        return "";
    }
}
