package com.quadeno.inputmethod.labankey.themestore.model;

/**
 * A theme store notice for the user, as StoreApi.getAllNotifications reads it: the theme it is
 * about, its text in the settings language, whether it is highlighted, its time and its type.
 */
public class Notification {
    private String mThemeId;
    private String mSummary;
    private boolean mHighlight;
    private long mTime;
    private int mType;

    public void setThemeId(String themeId) {
        mThemeId = themeId;
    }

    public void setSummary(String summary) {
        mSummary = summary;
    }

    public void setHighlight(boolean highlight) {
        mHighlight = highlight;
    }

    public void setTime(long time) {
        mTime = time;
    }

    public void setType(int type) {
        mType = type;
    }
}
