/*
 * Holds one logged action with its time in milliseconds, its result and the app's version. The
 * context constructor sets the current time, marks the result OK and reads both version fields
 * from the app's own package, leaving id at 0.
 */
package com.quadeno.labankey.report.actionloglib.stat;

import android.content.Context;

import com.quadeno.labankey.report.actionloglib.LoggerUtils;

/**
 * Stat log object
 */
public class StatLog {
    public long id; // PK
    public long time; // millisecond
    public String action;
    public boolean actionResult; // 1: OK, 0: NG
    public int versionCode;
    public String versionName;

    public StatLog() {
    }

    public StatLog(Context context, String action) {
        this.time = System.currentTimeMillis();
        this.action = action;
        this.actionResult = true;
        this.versionCode = LoggerUtils.getVersionCode(context, context.getPackageName());
        this.versionName = LoggerUtils.getVersionName(context, context.getPackageName());
    }

}
