/*
 * Ad that, when clicked, runs the base click bookkeeping and then opens its own url. It stores an
 * app package name and version code the same way as AppForwardAdvertisement (JSON, cursor columns
 * 15 and 16, "_appPkgName" and "_appVersion"), but its click action uses only the url.
 */
package com.quadeno.labankey.ads.content.model;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.adlog.AdUtils;

/**
 * Ads display by app url: opens the ad url on click
 */

public class AppForwardUrlAdvertisement extends Advertisement implements IAppForwardAd {

    protected String mAdAppPackageName;
    protected int mAdAppVersionCode;

    /**
     * Set in the constructor so that isAppForwardType is already true when createFromJson checks
     * it.
     */
    public AppForwardUrlAdvertisement() {
        mDisplayType = AdsDisplayType.APP_FORWARD_URL;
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
        // Reads the same two columns as AppForwardAdvertisement, so both share one row layout.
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
            // A null or malformed url makes parsing or launching fail. The exception is logged,
            // and the click bookkeeping done above stands.
            AdUtils.forwardToExternalApp(context, Uri.parse(getUrl()));
        } catch(Exception e) {
            CrashLogger.logException(e);
        }
    }
}
