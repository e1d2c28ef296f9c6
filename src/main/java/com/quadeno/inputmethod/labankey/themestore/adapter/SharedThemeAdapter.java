/*
 * Theme store adapter for community themes: it marks itself as community and shows every position
 * except the load-more row as a shared theme item.
 */
package com.quadeno.inputmethod.labankey.themestore.adapter;

import android.app.Activity;

public class SharedThemeAdapter extends ThemeAdapter {
    public SharedThemeAdapter(Activity activity) {
        super(activity);
    }

    @Override
    protected boolean isCommunity() {
        return true;
    }

    @Override
    public int getItemViewType(int position) {
        // 2: load-more row, 1: shared theme item
        return isLoadMoreItem(position) ? 2 : 1;
    }

}
