/*
 * Holds one ad's view-ability count and its click counts split by network state (Wi-Fi, mobile
 * data, none), plus a time value. The fields are plain and mutable, with getters, setters and a
 * toString for log output.
 */
package com.quadeno.labankey.report.adlog;

public class AdViewAndNetworkLog {
    private long mAdId;
    private int mViewAbility;
    private int mWifiClick;
    private int mMobileDataClick;
    private int mNoNetWorkClick;
    private long mTime;

    /**
     * The counters are zeroed explicitly, while mAdId and mTime keep Java's default of 0 until
     * they are set.
     */
    public AdViewAndNetworkLog() {
        this.mViewAbility = 0;
        this.mWifiClick = 0;
        this.mMobileDataClick = 0;
        this.mNoNetWorkClick = 0;
    }

    /**
     * Copies all six values as given, with no range checks, so negative counts are kept.
     */
    public AdViewAndNetworkLog(long mAdId, int viewAbility, int wifiClick, int mobileDataClick, int noNetWorkClick, long time) {
        this.mAdId = mAdId;
        this.mViewAbility = viewAbility;
        this.mWifiClick = wifiClick;
        this.mMobileDataClick = mobileDataClick;
        this.mNoNetWorkClick = noNetWorkClick;
        this.mTime = time;
    }

    public long getAdId() {
        return mAdId;
    }

    public void setAdId(long mAdId) {
        this.mAdId = mAdId;
    }

    public int getViewAbility() {
        return mViewAbility;
    }

    public void setViewAbility(int mViewAbility) {
        this.mViewAbility = mViewAbility;
    }

    public int getWifiClick() {
        return mWifiClick;
    }

    public void setWifiClick(int mWifiClick) {
        this.mWifiClick = mWifiClick;
    }

    public int getMobileDataClick() {
        return mMobileDataClick;
    }

    public void setMobileDataClick(int mMobileDataClick) {
        this.mMobileDataClick = mMobileDataClick;
    }

    public int getNoNetWorkClick() {
        return mNoNetWorkClick;
    }

    public void setNoNetWorkClick(int mNoNetWorkClick) {
        this.mNoNetWorkClick = mNoNetWorkClick;
    }

    public long getTime() {
        return mTime;
    }

    public void setTime(long mTime) {
        this.mTime = mTime;
    }

    @Override
    public String toString() {
        // Includes every field, so records can be compared directly in log output.
        return "AdViewAndNetworkLog{" +
                "mAdId=" + mAdId +
                ", mViewAbility=" + mViewAbility +
                ", mWifiClick=" + mWifiClick +
                ", mMobileDataClick=" + mMobileDataClick +
                ", mNoNetWorkClick=" + mNoNetWorkClick +
                ", mTime=" + mTime +
                '}';
    }
}
