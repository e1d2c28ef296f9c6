package com.quadeno.labankey.report.adlog;

/**
 * The counters of one ad for one day: displays, clicks and closes. The report date is the start
 * of that day. A limit-click ad keeps its log past the day, and reported marks such a log once it
 * has been sent.
 */
public class AdLog {
    private int mAdId;
    private int mDisplayCount;
    private int mClickCount;
    private int mCloseCount;
    private long mReportDate;
    private boolean mLimitClickAd;
    private boolean mReported;

    public AdLog() {
    }

    public AdLog(int adId, boolean limitClickAd, long reportDate) {
        this.mAdId = adId;
        this.mLimitClickAd = limitClickAd;
        this.mReportDate = reportDate;
    }

    public int getAdId() {
        return mAdId;
    }

    public void setAdId(int adId) {
        this.mAdId = adId;
    }

    public int getDisplayCount() {
        return mDisplayCount;
    }

    public void setDisplayCount(int displayCount) {
        this.mDisplayCount = displayCount;
    }

    public int getClickCount() {
        return mClickCount;
    }

    public void setClickCount(int clickCount) {
        this.mClickCount = clickCount;
    }

    public int getCloseCount() {
        return mCloseCount;
    }

    public void setCloseCount(int closeCount) {
        this.mCloseCount = closeCount;
    }

    public long getReportDate() {
        return mReportDate;
    }

    public void setReportDate(long reportDate) {
        this.mReportDate = reportDate;
    }

    public boolean isLimitClickAd() {
        return mLimitClickAd;
    }

    public void setLimitClickAd(boolean limitClickAd) {
        this.mLimitClickAd = limitClickAd;
    }

    public boolean isReported() {
        return mReported;
    }

    public void setReported(boolean reported) {
        this.mReported = reported;
    }
}
