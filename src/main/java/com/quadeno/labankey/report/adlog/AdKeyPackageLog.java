package com.quadeno.labankey.report.adlog;

/**
 * Impressions and clicks of one ad for one reason on one day. The reason is the keyword that
 * matched the ad, or the package name of the app it showed in, depending on the table.
 */
public class AdKeyPackageLog {
    private long mAdId;
    private String mReason;
    private int mImpression;
    private int mClick;
    private long mTime;

    public AdKeyPackageLog() {
    }

    public AdKeyPackageLog(long adId, String reason, long time) {
        this.mAdId = adId;
        this.mReason = reason;
        this.mTime = time;
    }

    public long getAdId() {
        return mAdId;
    }

    public void setAdId(long adId) {
        this.mAdId = adId;
    }

    public String getReason() {
        return mReason;
    }

    public void setReason(String reason) {
        this.mReason = reason;
    }

    public int getImpression() {
        return mImpression;
    }

    public void setImpression(int impression) {
        this.mImpression = impression;
    }

    public int getClick() {
        return mClick;
    }

    public void setClick(int click) {
        this.mClick = click;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long time) {
        this.mTime = time;
    }
}
