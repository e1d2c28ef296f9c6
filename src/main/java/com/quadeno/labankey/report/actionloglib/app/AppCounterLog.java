/*
 * Holds one app's usage count, tagged with the "action_count" string, plus five counters that
 * split that usage across local hours of the day. Callers add to a bucket by passing a timestamp
 * to increasePartTimeCounter. They read the buckets back through the getters or as a single
 * comma-joined string from genRangeTime.
 */
package com.quadeno.labankey.report.actionloglib.app;

import android.content.Context;

import com.quadeno.labankey.report.actionloglib.stat.StatLog;

import java.util.Calendar;

public class AppCounterLog extends StatLog {

    public static final String TIME_RANGE_SEPARATOR = ",";

    public int mPartTime0;
    public int mPartTime1;
    public int mPartTime2;
    public int mPartTime3;
    public int mPartTime4;

    public String appCounterPackageName;

    public int countValue;

    public AppCounterLog() {
    }

    /**
     * Passes the fixed string "action_count" to the StatLog constructor, the same one CounterLog
     * uses; the five range counters start at zero.
     */
    public AppCounterLog(Context context, String packageName, int countValue) {
        super(context, "action_count");
        this.appCounterPackageName = packageName;
        this.countValue = countValue;
    }

    /**
     * The hour comes from a default Calendar, so the device's current time zone picks the bucket.
     * The ranges are 0–5, 6–11, 12–17, 18–20 and 21–23, so the last two span three hours each. For
     * example, 19:30 local time gives hour 19 and adds increaseValue to mPartTime3. HOUR_OF_DAY is
     * always 0–23, so every timestamp lands in exactly one bucket.
     */
    public void increasePartTimeCounter(long timeInMillis, int increaseValue) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        int hour = calendar.get(Calendar.HOUR_OF_DAY);

        if (hour >= 0 && hour < 6) {
            mPartTime0 += increaseValue;
        } else if (hour >= 6 && hour < 12) {
            mPartTime1 += increaseValue;
        } else if (hour >= 12 && hour < 18) {
            mPartTime2 += increaseValue;
        }
        else if (hour >= 18 && hour < 21) {
            mPartTime3 += increaseValue;
        }
        else if (hour >= 21 && hour < 24) {
            mPartTime4 += increaseValue;
        }
    }

    /**
     * Joins the five buckets in order with TIME_RANGE_SEPARATOR and no trailing separator; counts
     * 3, 0, 5, 1, 2 give "3,0,5,1,2".
     */
    public String genRangeTime() {
        StringBuilder sb = new StringBuilder();
        sb.append(mPartTime0).append(TIME_RANGE_SEPARATOR);
        sb.append(mPartTime1).append(TIME_RANGE_SEPARATOR);
        sb.append(mPartTime2).append(TIME_RANGE_SEPARATOR);
        sb.append(mPartTime3).append(TIME_RANGE_SEPARATOR);
        sb.append(mPartTime4);

        return sb.toString();
    }

    public int getPartTime0() {
        return mPartTime0;
    }

    public void setPartTime0(int partTime0) {
        this.mPartTime0 = partTime0;
    }

    public int getPartTime1() {
        return mPartTime1;
    }

    public void setPartTime1(int partTime1) {
        this.mPartTime1 = partTime1;
    }

    public int getPartTime2() {
        return mPartTime2;
    }

    public void setPartTime2(int partTime2) {
        this.mPartTime2 = partTime2;
    }

    public int getPartTime3() {
        return mPartTime3;
    }

    public void setPartTime3(int partTime3) {
        this.mPartTime3 = partTime3;
    }

    public int getPartTime4() {
        return mPartTime4;
    }

    public void setPartTime4(int mPartTime4) {
        this.mPartTime4 = mPartTime4;
    }
}
