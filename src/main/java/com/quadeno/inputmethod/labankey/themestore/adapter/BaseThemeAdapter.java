package com.quadeno.inputmethod.labankey.themestore.adapter;

import android.support.v7.widget.RecyclerView;

/**
 * Base of the theme store lists that follow their fragment's life: on resume the list is shown
 * afresh, since themes may have been downloaded, bought or deleted meanwhile.
 */
public abstract class BaseThemeAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Shows the list afresh.
     */
    public void onResume() {
        notifyDataSetChanged();
    }

    /**
     * Nothing runs in the background here; the banner pager stops scrolling by itself once it
     * leaves the window.
     */
    public void onPause() {
    }
}
