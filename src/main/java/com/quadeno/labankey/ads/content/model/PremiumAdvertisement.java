/*
 * Represents an ad of display type PREMIUM. A click runs the base click handling, then opens the
 * premium screen through AdUtils, logging any exception instead of propagating it.
 */
package com.quadeno.labankey.ads.content.model;

import android.content.Context;

import com.quadeno.labankey.CrashLogger;
import com.quadeno.labankey.report.adlog.AdUtils;

public class PremiumAdvertisement extends Advertisement {

    public PremiumAdvertisement() {
        mDisplayType = AdsDisplayType.PREMIUM;
    }

    @Override
    public void onClick(Context context) {
        super.onClick(context);
        try {
            AdUtils.forwardToPremiumActivity(context);
        } catch (Exception e) {
            CrashLogger.logException(e);
        }
    }
}
