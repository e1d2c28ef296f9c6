/*
 * Small lookups for log reports: the version name and code of a package, the installer of this app
 * and a device id from the Zalo SDK, each giving a fallback value instead of throwing; it can also
 * close a cursor quietly.
 */
package com.quadeno.labankey.report.actionloglib;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;

import com.crashlytics.android.Crashlytics;
import com.quadeno.inputmethod.labankey.LabanKeyApp;
import com.zing.zalo.zalosdk.oauth.ZaloSDK;

public class LoggerUtils {
    public static final String LABANKEY_PACKAGE_NAME = "com.quadeno.inputmethod.labankey";

    public static String getDeviceIMEI(Context context){
        return LabanKeyApp.sDeviceId;
    }

    /**
     * Null when no package of that name is installed.
     */
    public static String getVersionName(Context context, String packageName) {
        String versionName = null;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionName = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return versionName;
    }

    /**
     * 0 when no package of that name is installed.
     */
    public static int getVersionCode(Context context, String packageName) {
        int versionCode = 0;
        try {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            versionCode = pInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // Ignore
        }
        return versionCode;
    }

    /**
     * "not set" both when the system records no installer and when the lookup throws.
     */
    public static String getInstallerPackagename(Context context){
        try {
            PackageManager packageManager = context.getPackageManager();
            String installerPackageName = packageManager.getInstallerPackageName(context.getPackageName());
            return installerPackageName == null ? "not set" : installerPackageName;
        } catch (Exception e) {
            return "not set";
        }
    }

    /**
     * A null cursor is skipped and a failing close is swallowed, so cleanup never throws.
     */
    public static void closeSilently(Cursor cursor) {
        if (cursor != null) {
            try {
                cursor.close();
            } catch (Exception e) {
                // Ignore
            }
        }
    }

    /**
     * Returns "-1441" when the SDK call throws; the exception is logged to Crashlytics.
     */
    public static String getZaloSDKID() {
        String id = "-1441";
        try {
            id = ZaloSDK.Instance.getDeviceId();
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
        return id;
    }
}
