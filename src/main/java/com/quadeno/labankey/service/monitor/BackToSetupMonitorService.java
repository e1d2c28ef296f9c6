/*
 * Waits until ImfUtils.checkIfThisImeEnabled returns an InputMethodInfo, then has MonitorService
 * open SetupLabanKeyActivity; MonitorService polls each second and gives up after one minute.
 */
package com.quadeno.labankey.service.monitor;

import android.app.Activity;
import android.view.inputmethod.InputMethodInfo;

import com.quadeno.inputmethod.labankey.ImfUtils;
import com.quadeno.inputmethod.labankey.SetupLabanKeyActivity;

public class BackToSetupMonitorService extends MonitorService {
	@Override
	protected boolean canContinue() {
		InputMethodInfo imi = ImfUtils.checkIfThisImeEnabled(getApplicationContext());
		return imi != null;
	}

	@Override
	protected Class<? extends Activity> getNextActivity() {
		return SetupLabanKeyActivity.class;
	}
}
