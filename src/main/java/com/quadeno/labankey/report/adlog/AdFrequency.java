package com.quadeno.labankey.report.adlog;

/**
 * Impressions and clicks of one ad on one day, the input of AdFrequencyTracker's expiry rules.
 * The time is the start of that day.
 */
public class AdFrequency {
    private long mAdId;
    private int mImpression;
    private int mClick;
    private long mTime;

    public AdFrequency() {
    }

    public AdFrequency(long adId, int impression, int click, long time) {
        this.mAdId = adId;
        this.mImpression = impression;
        this.mClick = click;
        this.mTime = time;
    }

    public long getAdId() {
        return mAdId;
    }

    public void setAdId(long adId) {
        this.mAdId = adId;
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
