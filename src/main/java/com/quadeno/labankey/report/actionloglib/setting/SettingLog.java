package com.quadeno.labankey.report.actionloglib.setting;

import android.content.Context;

import com.quadeno.labankey.report.actionloglib.stat.StatLog;

/**
 * One setting and the value it was changed to. The action is not stored in the settings table,
 * only the name, the value, the time and the app version.
 */
public class SettingLog extends StatLog {

    public String settingName;

    public String settingValue;

    public SettingLog() {
    }

    public SettingLog(Context context, String settingName, String settingValue) {
        super(context, "setting");
        this.settingName = settingName;
        this.settingValue = settingValue;
    }

    @Override
    public String toString() {
        return time + " - " + settingName + " - " + settingValue;
    }
}
