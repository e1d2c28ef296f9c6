/*
 * Records one named counter and its count, passing the same "action_count" string to StatLog;
 * toString joins the inherited time, the name and the count with " - ".
 */
package com.quadeno.labankey.report.actionloglib.counter;

import android.content.Context;

import com.quadeno.labankey.report.actionloglib.stat.StatLog;

public class CounterLog extends StatLog {

    public String counterName;

    public int countValue;

    public CounterLog() {

    }

    public CounterLog(Context context, String counterName, int countValue) {
        super(context, "action_count");
        this.counterName = counterName;
        this.countValue = countValue;
    }

    @Override
    public String toString() {
        return time+" - "+counterName+" - "+countValue;
    }
}
