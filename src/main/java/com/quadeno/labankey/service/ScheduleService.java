/*
 * Abstract IntentService base that pairs a start-now entry point with a scheduling hook taking an
 * absolute start time.
 */
package com.quadeno.labankey.service;

import android.app.IntentService;
import android.content.Context;

public abstract class ScheduleService extends IntentService {

    public ScheduleService(String name) {
        super(name);
    }

    public abstract void doScheduleWork(Context context);

    public abstract void scheduleNextRun(Context context, long whenToStart);
}
