/*
 * Theme store adapter for Laban themes; its list mixes load-more rows, premium banners and regular
 * theme items.
 */
package com.quadeno.inputmethod.labankey.themestore.adapter;

import android.app.Activity;

public class LabanThemeAdapter extends ThemeAdapter {

    public LabanThemeAdapter(Activity activity) {
        super(activity);
    }

    @Override
    public int getItemViewType(int position) {
        // 2: load-more row, 3: premium banner, 0: regular theme item
        return isLoadMoreItem(position) ? 2 :
                isBannerItemPremium(position) ? 3 : 0;
    }

}
