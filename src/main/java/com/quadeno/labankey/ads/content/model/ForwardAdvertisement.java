/*
 * Represents an ad of display type FORWARD. A click opens the ad's URL in an external app, and if
 * no activity can handle it, a Play Store URL built from the same URL is opened instead.
 */
package com.quadeno.labankey.ads.content.model;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.net.Uri;

import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.adlog.AdUtils;

public class ForwardAdvertisement extends Advertisement {
    public ForwardAdvertisement() {
        mDisplayType = Advertisement.AdsDisplayType.FORWARD;
    }

    @Override
    public void onClick(Context context) {
        super.onClick(context);

        try {
            try {
                AdUtils.forwardToExternalApp(context, Uri.parse(getUrl()));
            } catch (ActivityNotFoundException ex) {
                // Reached only when no activity handles the ad URL itself; a failure of this
                // fallback goes to the outer catch and is logged.
                AdUtils.forwardToExternalApp(context, Uri.parse(AdUtils.getPlayStoreUrl(getUrl())));
            }
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }
}
