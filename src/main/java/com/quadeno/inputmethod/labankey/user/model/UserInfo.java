/*
 * Holds the account state shared through one lazily created instance: the signed-in email, a
 * display name and photo read from a cached JSON profile, and an access token fetched on demand.
 * Construction calls updateUserInfo. That method reads the email through Config, picks the stored
 * Drive scope through PrefUtils and loads the cached profile. Sign-in code calls updateUserInfo
 * again after storing the account. clear drops the instance, so the next getInstance rereads the
 * stored values.
 */
package com.quadeno.inputmethod.labankey.user.model;

import android.content.Context;
import android.text.TextUtils;

import com.google.android.gms.auth.GoogleAuthUtil;
import com.quadeno.inputmethod.PrefUtils;
import com.quadeno.inputmethod.labankeycloud.Config;
import com.quadeno.labankey.settings.ui.activity.BackupActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Store account information
 */
public class UserInfo{
    /**
     * Preference key of the cached profile JSON; updateProfileFromCache reads it, and nothing in
     * this class writes it.
     */
    private static final String KEY_CACHE_GOOGLE_ACCOUNT_INFO = "key_cache_google_account_info";
	/**
	 * Only setRequestSigninStatus sets it and only shouldRequestSignin reads it; it does not start
	 * a sign-in by itself.
	 */
	private boolean mShouldRequestSignin = false;
	private boolean mShouldUseFullScope = false;
	private Context mContext;

	private String mEmail;
	private double mMoney;
	private String mToken;
	private String mName;
	private String mProfilePhoto;
    private static final String URI_PROFILE = "https://www.googleapis.com/oauth2/v1/userinfo?alt=json&access_token=";
	public UserInfo(Context ctx) {
		// The application context is kept so the long-lived shared instance does not hold on to an
		// activity.
		mContext = ctx.getApplicationContext();
        updateUserInfo();
	}

	public String getEmail() {
		return mEmail;
	}

	public void setEmail(String mEmail) {
		this.mEmail = mEmail;
	}

	/**
	 * Returns null when no account is stored. If the token fetch throws, mToken is cleared and
	 * null is returned. The scope comes from PREF_PERMISSION and falls back to the
	 * drive.file scope.
	 */
	public String getToken(){
        if(TextUtils.isEmpty(getEmail())) return null;
        try {
        	mToken = GoogleAuthUtil.getToken(mContext, getEmail(), PrefUtils.getStringPreference(mContext, Config.PREF_PERMISSION, Config.APP_AUTH_SCOPE));
		} catch (Exception e) {
			e.printStackTrace();
			mToken = null;
		}

		return mToken;
	}


	public boolean isShouldUseFullScope() {
		return mShouldUseFullScope;
	}

	public void setShouldUseFullScope(boolean shouldUseFullScope) {
		this.mShouldUseFullScope = shouldUseFullScope;
	}

	/**
	 * Passing true also clears the Drive connected flag and the email, so isSignIn turns false at
	 * once. Passing false only stores the flag and restores nothing.
	 */
	public void setRequestSigninStatus(boolean value) {
		mShouldRequestSignin = value;
        if (mShouldRequestSignin) {
            // reset all status of signed in
            Config.setBooleanPref(mContext, BackupActivity.GG_DRIVE_CONNECTED_PREF, false);
            setEmail(null);
        }
	}

	public boolean shouldRequestSignin() {
		return mShouldRequestSignin;
	}

	public void setToken(String mToken) {
		this.mToken = mToken;
	}

	public double getMoney()
    {
		return mMoney;
	}

	public void setMoney(double mMoney) {
		this.mMoney = mMoney;
	}

	public String getName() {
		return mName;
	}

	public void setName(String mName) {
		this.mName = mName;
	}

	public String getProfilePhoto() {
		return mProfilePhoto;
	}

	public void setProfilePhoto(String mProfilePhoto) {
		this.mProfilePhoto = mProfilePhoto;
	}

    public void updateUserInfo() {
		// An absent account preference reads as "", so the email is then empty rather than null.
		setEmail(Config.getStringPref(mContext, BackupActivity.ACCOUNT_AUTHEN_PREF, ""));
		// With an account, the full Drive scope is written only if no scope is stored, so a scope
		// set earlier is kept. Without an account, the scope is always reset to drive.file, the
		// same fallback getToken uses.
		if (!TextUtils.isEmpty(getEmail())) {
            String user = PrefUtils.getStringPreference(mContext, Config.PREF_PERMISSION,"");
			if (TextUtils.isEmpty(user)) {
				PrefUtils.setStringPreference(mContext, Config.PREF_PERMISSION, Config.AUTH_SCOPE);
			}
		} else {
			PrefUtils.setStringPreference(mContext, Config.PREF_PERMISSION, Config.APP_AUTH_SCOPE);
        }

        updateProfileFromCache(mContext);
    }

    private void updateProfileFromCache(Context context) {
        String result = PrefUtils.getStringPreference(context, KEY_CACHE_GOOGLE_ACCOUNT_INFO, null);
        if(!TextUtils.isEmpty(result)) {
            initProfile(result);
        }
    }

    /**
     * Fields change only after both reads succeed. For {"picture":"p"} with no "name", getString
     * throws, the exception is caught, and neither photo nor name changes. Without "picture",
     * nothing is read.
     */
    private void initProfile(String result) {
        try {
            JSONObject jsonResult = new JSONObject(result);
            if (jsonResult != null && jsonResult.has("picture")) {
                String photoUrl = jsonResult.getString("picture");
                String name = jsonResult.getString("name");
                setProfilePhoto(photoUrl);
                setName(name);
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }
    }

    private static UserInfo sInstance;
    /**
     * Later calls ignore ctx and return the existing instance until clear is called.
     */
    public static UserInfo getInstance(Context ctx) {
        if(sInstance == null) {
            sInstance = new UserInfo(ctx);
        }
        return sInstance;
    }
    public static void clear() {
        sInstance = null;
    }


    /**
     * Signed in means only that an email is stored; no token is checked.
     */
    public boolean isSignIn() {
        return !TextUtils.isEmpty(getEmail());
    }
}
