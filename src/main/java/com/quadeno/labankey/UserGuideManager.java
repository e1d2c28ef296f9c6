/*
 * Holds a process-wide flag for whether the gspot tip should still be shown, backed by default
 * preferences, and derives from it a static flag for whether any user guide is shown.
 * readFromPrefs must be called first so markDoNotShowGspotTip can persist its change; before that,
 * both flags read false.
 */
package com.quadeno.labankey;

import android.content.SharedPreferences;

public class UserGuideManager {
    /**
     * volatile makes the double-checked locking in getInstance see a fully built object.
     */
    private static volatile UserGuideManager INSTANCE = null;

    private SharedPreferences mPref;
    private boolean mShouldShowGspotTip;

    public static final int GSPOT_CHAR_BEFORE_CURSOR = 4;
    public static final int GSPOT_CHAR_AFTER_CURSOR = 4;

    private static boolean sShouldShowGuide;

    public static UserGuideManager getInstance() {
        if (INSTANCE == null) {
            synchronized (UserGuideManager.class) {
                if (INSTANCE == null) {
                     INSTANCE = new UserGuideManager();
                }
            }
        }
        return INSTANCE;
    }

    public void readFromPrefs(SharedPreferences pref) {
        mPref = pref;
        mShouldShowGspotTip = mPref.getBoolean("show_gspot_tip", true);
        checkStopShowingUserGuide();
    }

    public boolean shouldShowGspotTip() {
        return mShouldShowGspotTip;
    }

    public void markDoNotShowGspotTip() {
        if (mPref != null) {
            mPref.edit().putBoolean("show_gspot_tip", false).commit();
        }
        mShouldShowGspotTip = false;
        checkStopShowingUserGuide();
    }

    /**
     * The guide flag mirrors the gspot flag; once it is false, show_tip is also persisted as
     * false.
     */
    private void checkStopShowingUserGuide() {
        sShouldShowGuide = mShouldShowGspotTip;
        if (!sShouldShowGuide && mPref != null) {
            mPref.edit().putBoolean("show_tip", false).commit();
        }
    }

    public static boolean shouldShowGuide() {
        return sShouldShowGuide;
    }
}
