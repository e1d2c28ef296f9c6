/*
 * Ad that, when clicked, runs the base click bookkeeping and then forwards to a store URL built
 * from the ad's app package name. It carries that package name and a version code, filled by
 * Advertisement.createFromJson or by setAdditionalInfo from cursor columns 15 and 16, and written
 * back under "_appPkgName" and "_appVersion".
 */
package com.quadeno.labankey.ads.content.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.adlog.AdUtils;

/**
 * Ads display type to forward to target app
 */

public class AppForwardAdvertisement extends Advertisement implements IAppForwardAd {

    protected String mAdAppPackageName;
    protected int mAdAppVersionCode;

    /**
     * The display type has to be set here because create returns this instance before any JSON
     * field is read.
     */
    public AppForwardAdvertisement() {
        mDisplayType = AdsDisplayType.APP_FORWARD;
    }

    @Override
    public void setAdAppPackageName(String adAppPackageName) {
        this.mAdAppPackageName = adAppPackageName;
    }

    @Override
    public String getAdAppPackageName() {
        return mAdAppPackageName;
    }

    @Override
    public int getAdAppVersionCode() {
        return mAdAppVersionCode;
    }

    @Override
    public void setAdAppVersionCode(int versionCode) {
        this.mAdAppVersionCode = versionCode;
    }

    @Override
    public void setAdditionalInfo(Cursor c) {
        // The base hook reads nothing. Columns 15 and 16 must hold the package name and version
        // for this row.
        super.setAdditionalInfo(c);
        // 15: ads app package name, 16: ads app version
        setAdAppPackageName(c.getString(15));
        setAdAppVersionCode(c.getInt(16));
    }

    @Override
    public ContentValues addSpecificValueField(ContentValues values) {
        ContentValues reserveValues = super.addSpecificValueField(values);
        reserveValues.put("_appPkgName", getAdAppPackageName());
        reserveValues.put("_appVersion", getAdAppVersionCode());
        return reserveValues;
    }

    @Override
    public void onClick(Context context) {
        super.onClick(context);
        try {
            // Failures while building the URL or launching are logged and swallowed, so the click
            // counted above stands even if nothing opens.
            AdUtils.forwardToExternalApp(context,
                    Uri.parse(AdUtils.getPlayStoreUrlFromPackageName(getAdAppPackageName())));
        } catch(Exception e) {
            CrashLogger.logException(e);
        }
    }


}
