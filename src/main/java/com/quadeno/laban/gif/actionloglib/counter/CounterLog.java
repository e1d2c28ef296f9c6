/*
 * A named counter value stored under the action "action_count", which LBKeyLogPusher sends as a
 * code/value pair.
 */
package com.quadeno.laban.gif.actionloglib.counter;

import android.content.Context;

import com.quadeno.laban.gif.actionloglib.stat.StatLog;

public class CounterLog extends StatLog {
    public String counterName;
    public int countValue;

    public CounterLog(){
        super();
    }

    public CounterLog(Context context, String counterName, int value) {
        super(context, "action_count");
        this.counterName = counterName;
        this.countValue = value;
    }

    /**
     * Gives "time - name - value", with the time shown as a raw number.
     */
    @Override
    public String toString() {
        return "" + time + " - " + counterName + " - " + countValue;
    }
}
