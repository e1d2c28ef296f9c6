package com.quadeno.labankey.service.monitor;

import android.app.Activity;
import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * A base implementation of a service which keeps checking some condition
 * before executing an action. After creation it checks the condition
 * periodically; while the condition is false it keeps waiting. If the condition
 * is true, it starts the next activity and then finishes. It finishes anyway
 * once the time-out limit is reached.
 * Sub-class must provide the class type of Activity class to be use as action and
 * implement the condition checking body <br>
 * <br>
 * Exposed Extra Param:
 * <ul>
 * <li>CALL_FROM_MONITOR_SERVICE: set to true on the intent that starts the next activity</li>
 * </ul>
 * 
 */
abstract public class MonitorService extends Service {
	public static final String CALL_FROM_MONITOR_SERVICE_EXTRA = "CALL_FROM_MONITOR_SERVICE";

	/**
	 * One minute in all. With one check per second, that is about sixty polls.
	 */
	private static final long MAX_LIVE_TIME_MILLISECONDS = 1 * 60 * 1000;
	private static final long CHECKING_PERIOD_MILLISECONDS = 1 * 1000;

	private Handler mHandler;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	protected void cleanUpAndShutDown() {
		if (mHandler != null) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
		stopSelf();
	}

	@Override
	public void onCreate() {
		super.onCreate();
		mHandler = new Handler();
		// The first check runs at once inside onCreate. If it passes, mHandler becomes null, so
		// the time-out below is never posted.
		new Runnable() {
			@Override
			public void run() {
				// A null handler means the service has already shut down, so a late callback does
				// nothing.
				if (mHandler != null)
					if (canContinue()) {
						final Intent nextActivityIntent = new Intent(getBaseContext(), getNextActivity());
						nextActivityIntent.putExtra(CALL_FROM_MONITOR_SERVICE_EXTRA, true);
						// NEW_TASK is needed to start an activity from a service. CLEAR_TASK makes
						// the next activity the only one in its task.
						nextActivityIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_NEW_TASK
								| Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(nextActivityIntent);
						cleanUpAndShutDown();
					} else {
						mHandler.postDelayed(this, CHECKING_PERIOD_MILLISECONDS);
					}
			}
		}.run();

		if (mHandler != null) {
			mHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					cleanUpAndShutDown();
				}
			}, MonitorService.MAX_LIVE_TIME_MILLISECONDS);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// After being killed the service is recreated, and onCreate starts a fresh minute of
		// polling.
		return START_STICKY;
	}

	public Handler getmHandler() {
		return this.mHandler;
	}

	public void setmHandler(Handler handler) {
		this.mHandler = handler;
	}

	/**
	 * specify the checking condition. It will be executed in the
	 * runner Handler. Any time-consuming method must be run in separated thread.
	 * 
	 * @return true if the monitor must finish the waiting and continue to run
	 *         next activity, false if waiting must be continue.
	 */
	abstract protected boolean canContinue();

	/**
	 * specify the class type of next-running Activity
	 * 
	 * @return the class type of Activity must be a subclass of Activity
	 */
	abstract protected Class<? extends Activity> getNextActivity();
}
