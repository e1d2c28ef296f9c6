/*
 * Checks ReportLogUtils.writeSettingsLog. Given a preference key, it reads the value by the type
 * it is stored as and writes a SettingLog row to a fresh LogDb, while keys it does not report add
 * no row.
 */
package com.quadeno.labankey.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import org.robolectric.RuntimeEnvironment;

import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.setting.SettingLog;
import com.quadeno.labankey.report.actionloglib.setting.SettingsLogger;

import java.lang.reflect.Field;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReportLogUtilsTest {
    private Context mContext;
    private SharedPreferences mPrefs;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        mPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);
        // Clears LogDb's static instance by reflection so each test starts with its own empty
        // database.
        final Field instance = LogDb.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        SettingsLogger.setEndPoint("https://logs.example/log/key");
    }

    private List<SettingLog> storedSettings() {
        return LogDb.getInstance(mContext).querySettingLogByTime(0, Long.MAX_VALUE);
    }

    @Test
    public void changedSettingLandsAsSettingLog() throws Exception {
        mPrefs.edit().putBoolean("vibrate_on", false).commit();

        // The row is read right after this call with no waiting, so the test relies on the write
        // having finished when the call returns.
        ReportLogUtils.writeSettingsLog(mContext, mPrefs, "vibrate_on");

        final List<SettingLog> logs = storedSettings();
        assertEquals(1, logs.size());
        assertEquals("vibrate_on", logs.get(0).settingName);
        // A boolean false is stored as the string "false".
        assertEquals("false", logs.get(0).settingValue);
    }

    @Test
    public void settingsAreReadByTheirTypeAndUnknownKeysAreSkipped() throws Exception {
        mPrefs.edit().putInt("pref_increase_key_widthlaban", 7)
                .putString("unrelated_pref", "x").commit();

        // The int 7 is stored as "7". unrelated_pref is not a reported key, so these two calls
        // leave a single row.
        ReportLogUtils.writeSettingsLog(mContext, mPrefs, "pref_increase_key_widthlaban");
        ReportLogUtils.writeSettingsLog(mContext, mPrefs, "unrelated_pref");

        final List<SettingLog> logs = storedSettings();
        assertEquals(1, logs.size());
        assertEquals("7", logs.get(0).settingValue);
        // Only the prefix is checked, because the stored setting name may differ from the
        // preference key after it.
        assertTrue(logs.get(0).settingName.startsWith("pref_increase_key_width"));
    }
}
