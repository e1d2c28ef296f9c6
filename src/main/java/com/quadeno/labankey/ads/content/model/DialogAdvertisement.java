/*
 * Ad of the DIALOG display type. A click does only the base bookkeeping.
 */
package com.quadeno.labankey.ads.content.model;

import android.content.Context;

public class DialogAdvertisement extends Advertisement {

    public DialogAdvertisement() {
        mDisplayType = AdsDisplayType.DIALOG;
    }

    @Override
    public void onClick(Context context) {
        super.onClick(context);
    }
}
