/*
 * A store event with an optional hide-after-open flag and a start and end value. It reports from
 * the default shared preferences whether it was already clicked in the theme list.
 */
package com.quadeno.inputmethod.labankey.themestore.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Parcelable;
import android.preference.PreferenceManager;

public class EventToolbox extends EventBase implements Parcelable {

    public boolean hideAfterOpened;
    public long startDate;
    public long endDate;

    public boolean isEventClickedOnThemeList(Context context) {
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The key ends with the event id, so each event is tracked separately. A missing key reads
        // as not clicked.
        boolean isEventClicked = prefs.getBoolean("EVENT_CLICKED_ON_THEME_LIST_" + getId(), false);
        return isEventClicked;
    }

}
