/*
 * Holds one package's counter value plus five time-of-day buckets. increasePartTimeCounter adds to
 * the bucket that matches a timestamp's local hour, and genRangeTime flattens the buckets into one
 * string. LBKeyLogPusher sends that string under "range" next to the package name and count.
 * Instances are stored and read back through LogDb.
 */
package com.quadeno.laban.gif.actionloglib.app;

import android.content.Context;

import com.quadeno.laban.gif.actionloglib.stat.StatLog;

import java.util.Calendar;

public class AppCounterLog extends StatLog {

    /**
     * Placed between bucket values by genRangeTime; a reader of the range string must split on
     * this to recover the five buckets.
     */
    public static final String TIME_RANGE_SEPARATOR = ",";

    public String appCounterPackageName;
    /**
     * Sent as a JSON number by LBKeyLogPusher, while CounterLog values are sent as strings.
     */
    public int countValue;
    public int mPartTime0;
    public int mPartTime1;
    public int mPartTime2;
    public int mPartTime3;
    public int mPartTime4;

    public AppCounterLog(){
        super();
    }

    /**
     * Passes the action "action_count" to StatLog, the same action CounterLog uses; the buckets
     * start at zero.
     */
    public AppCounterLog(Context context, String packageName, int value) {
        super(context, "action_count");
        this.appCounterPackageName = packageName;
        this.countValue = value;
    }

    /**
     * Uses the device's default time zone to bucket by local hour: 0–5, 6–11, 12–17, 18–20 and
     * 21–23. Every hour from 0 to 23 matches exactly one branch. For example, a time at 19:30
     * local adds increaseValue to mPartTime3.
     */
    public void increasePartTimeCounter(long time, int increaseValue) {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(time);
        int hourOfDay = c.get(Calendar.HOUR_OF_DAY);
        if (hourOfDay >= 0 && hourOfDay < 6) {
            mPartTime0 += increaseValue;
        } else if (hourOfDay >= 6 && hourOfDay < 12) {
            mPartTime1 += increaseValue;
        } else if (hourOfDay >= 12 && hourOfDay < 18) {
            mPartTime2 += increaseValue;
        } else if (hourOfDay >= 18 && hourOfDay < 21) {
            mPartTime3 += increaseValue;
        } else if (hourOfDay >= 21 && hourOfDay < 24) {
            mPartTime4 += increaseValue;
        }
    }

    /**
     * Writes the buckets in order 0 to 4 with no trailing separator, so counts 1, 0, 3, 0, 2 give
     * "1,0,3,0,2".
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

    public void setPartTime4(int partTime4) {
        this.mPartTime4 = partTime4;
    }
}
