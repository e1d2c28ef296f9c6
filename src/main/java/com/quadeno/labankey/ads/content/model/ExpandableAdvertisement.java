/*
 * Ad of the EXPAND display type. A click does only the base bookkeeping.
 */
package com.quadeno.labankey.ads.content.model;

import android.content.Context;

public class ExpandableAdvertisement extends Advertisement {

    public ExpandableAdvertisement() {
        mDisplayType = AdsDisplayType.EXPAND;
    }

    @Override
    public void onClick(Context context) {
        super.onClick(context);
    }
}
