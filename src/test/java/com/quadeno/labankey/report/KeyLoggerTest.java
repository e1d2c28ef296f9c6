/*
 * Checks how KeyLogger's in-memory counters reach LogDb. flushCounter writes them as CounterLog
 * rows off the calling thread, so both tests poll the database. One test reads the keystroke and
 * share counts; the other shows that a keystroke row from a year earlier stays apart from today's.
 */
package com.quadeno.labankey.report;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.quadeno.labankey.report.actionloglib.LogDb;
import com.quadeno.labankey.report.actionloglib.counter.CounterLog;
import com.quadeno.labankey.report.actionloglib.counter.CounterLogger;

import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeyLoggerTest {
    private Context mContext;

    @Before
    public void setUp() throws Exception {
        mContext = RuntimeEnvironment.getApplication();
        // LogDb keeps a static sInstance. Clearing it by reflection makes getInstance build a
        // fresh database for each test instead of reusing the previous test's.
        final Field instance = LogDb.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        CounterLogger.setEndPoint("https://logs.example/log/key");
    }

    /**
     * Polls up to 100 times every 50 ms, rebuilding the name-to-value map until it holds at least
     * count names. On timeout it returns whatever it has, so the callers' asserts report the
     * failure. If a name repeats, the map keeps the last row's value.
     */
    private Map<String, Integer> waitForCounters(int count) throws InterruptedException {
        final Map<String, Integer> counters = new HashMap<>();
        for (int i = 0; i < 100 && counters.size() < count; i++) {
            Thread.sleep(50);
            counters.clear();
            final List<CounterLog> logs = LogDb.getInstance(mContext).queryCounterLogByTime(0, Long.MAX_VALUE);
            for (CounterLog log : logs) {
                counters.put(log.counterName, log.countValue);
            }
        }
        return counters;
    }

    @Test
    public void flushedCountersLandInPrefsDb() throws Exception {
        final KeyLogger logger = KeyLogger.instance();
        logger.initLogCounter(mContext);
        logger.increaseKeyStrokeCounter();
        logger.increaseKeyStrokeCounter();
        // The share counter's name is built from the share kind and the given id, so "12" with
        // SHARE_ZL lands as shr_zl_12.
        logger.increaseShareCounter("12", KeyLogger.SHARE_ZL);

        logger.flushCounter(mContext);

        final Map<String, Integer> counters = waitForCounters(2);
        assertEquals(Integer.valueOf(2), counters.get("ks"));
        // The sticker share screen passes 0 for Zalo.
        assertEquals(Integer.valueOf(1), counters.get("shr_zl_12"));
    }

    @Test
    public void aCountOnTheSameDayOfAnEarlierYearGetsARowOfItsOwn() throws Exception {
        final Calendar lastYear = Calendar.getInstance();
        lastYear.add(Calendar.YEAR, -1);
        final CounterLog old = new CounterLog(mContext, "ks", 5);
        // The old row is one year back at the same day and time, so a key built from the day alone
        // would merge it with today's count.
        old.time = lastYear.getTimeInMillis();
        LogDb.getInstance(mContext).insert(old);
        final KeyLogger logger = KeyLogger.instance();
        logger.initLogCounter(mContext);
        logger.increaseKeyStrokeCounter();
        // "wt" is written after "ks", so once it is there the keystroke count has landed.
        logger.increaseWordTypeCounterByValue(1);

        logger.flushCounter(mContext);

        waitForCounters(2);
        int keyStrokeRows = 0;
        for (CounterLog log : LogDb.getInstance(mContext).queryCounterLogByTime(0, Long.MAX_VALUE)) {
            if ("ks".equals(log.counterName)) {
                keyStrokeRows++;
                // The year-old row keeps its 5, and the new row holds today's single stroke, 1.
                assertEquals(log.time == old.time ? 5 : 1, log.countValue);
            }
        }
        assertEquals(2, keyStrokeRows);
    }
}
