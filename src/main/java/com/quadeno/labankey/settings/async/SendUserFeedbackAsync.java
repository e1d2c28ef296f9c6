/*
 * Posts user feedback as UTF-8 form fields to the URL in R.string.api_url_send_feedback, working
 * off the UI thread, and then reports the outcome to a callback. doInBackground collects device
 * and app details, the FeedbackInfo fields, a timestamp, a JSON dump of the default shared
 * preferences, and a hash from LabanKeyUtils.getFeedbackKey. Exceptions are stored in mException
 * instead of being thrown, and onPostExecute uses that field to choose between onSendFail and
 * onSendSuccess. executeParallel starts the task on the shared thread pool.
 */
package com.quadeno.labankey.settings.async;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.preference.PreferenceManager;

import com.quadeno.inputmethod.labankey.base.R;
import com.quadeno.inputmethod.labankeycloud.LabanKeyUtils;
import com.quadeno.labankey.report.actionloglib.RESTUtility;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class SendUserFeedbackAsync extends AsyncTask<Void, Void, Void> {

	/**
	 * Holds the user-entered fields and has no setters; the whole object is also passed to
	 * LabanKeyUtils.getFeedbackKey to build the request hash.
	 */
	public static class FeedbackInfo {
		private String mUserName;
		private String mPhoneNumber;
		private String mFeedbackContent;
		private String mKey;

		public FeedbackInfo(String name, String phoneNumber, String content, String key) {
			mUserName = name;
			mPhoneNumber = phoneNumber;
			mFeedbackContent = content;
			mKey = key;
		}

		public String getUserName() {
			return mUserName;
		}

		public String getPhoneNumber() {
			return mPhoneNumber;
		}

		public String getFeedbackContent() {
			return mFeedbackContent;
		}

		public String getKey() {
			return mKey;
		}
	}

	/**
	 * Exactly one of these methods is called per run, from onPostExecute.
	 */
	public interface UserFeedbackCallBack {
		void onSendFail(Exception e);

		void onSendSuccess();
	}

	private static final String FEED_BACK_PLATFORM = "platform";
	private static final String FEED_BACK_APP_VERSION = "version";
	private static final String FEED_BACK_PKG = "package";
	private static final String FEED_BACK_ANDROID_VERSION = "android_version";
	private static final String FEED_BACK_USER_NAME = "name";
	private static final String FEED_BACK_PHONE_NUMBER = "mobile";
	private static final String FEED_BACK_CONTENT = "content";
	private static final String FEED_BACK_TIME_STAMP = "ts";
	private static final String FEED_BACK_LOG = "log";
	private static final String FEED_BACK_DEVICE = "device";
	private static final String FEED_BACK_HASH = "h";
	private static final String FEED_BACK_MODEL = "device_model";
	/**
	 * Added inside the log JSON, not as a top-level form field.
	 */
	private static final String FEED_BACK_VERSION_CODE = "feedbackVersionCode";

	private Context mContext;
	private FeedbackInfo mInfo;
	private UserFeedbackCallBack mCallBack;
	/**
	 * Stays null after doInBackground only if every step, including the post, finished without
	 * throwing.
	 */
	private Exception mException;

	/**
	 * @param userFeedbackInfo          to send info to Laban Key server
	 * @param callBack callback to UI draw
	 */
	public SendUserFeedbackAsync(FeedbackInfo userFeedbackInfo, UserFeedbackCallBack callBack, Context context) {
		mInfo = userFeedbackInfo;
		mCallBack = callBack;
		mContext = context;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected Void doInBackground(Void... params) {
		List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
		// The same timestamp string is sent as the ts field and fed into the hash, so the two
		// always agree.
		String ts = String.valueOf(System.currentTimeMillis());

		try {
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_PLATFORM, String.valueOf(1)));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_MODEL, Build.MODEL));
			// Sends -1 if the version lookup fails.
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_APP_VERSION, String.valueOf(getUserVersionCode())));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_PKG, mContext.getPackageName()));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_ANDROID_VERSION, String.valueOf(Build.VERSION.SDK_INT)));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_USER_NAME, mInfo.getUserName()));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_PHONE_NUMBER, mInfo.getPhoneNumber()));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_CONTENT, mInfo.getFeedbackContent()));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_TIME_STAMP, ts));
			// An exception from getLogs, or from any step in this block, skips the post and is
			// reported through onSendFail.
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_LOG, getLogs()));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_DEVICE, getDeviceName()));
			nameValuePairs.add(new BasicNameValuePair(FEED_BACK_HASH, LabanKeyUtils.getFeedbackKey(mInfo, ts)));
			RESTUtility.postWithCharsetUTF8(mContext.getString(R.string.api_url_send_feedback), nameValuePairs, null, 30000);
		} catch (Exception e) {
			mException = e;
		}

		return null;
	}

	/**
	 * Returns an empty string when there is no context; otherwise it returns one JSON object that
	 * maps each preference key to its value's string form.
	 */
	private String getLogs() throws Exception {
		String log = "";
		if (mContext == null)
			return log;
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(mContext);

		if (sharedPrefs != null) {
			Map<String, ?> keys = sharedPrefs.getAll();
			Set<String> setData = keys.keySet();
			JSONObject jsonLogObject = new JSONObject();
			for (String key : setData) {
				// Null values are left out, and all others are sent as text, so the boolean true
				// becomes "true".
				if (keys.get(key) != null) {
					String value = keys.get(key).toString();
					try {
						jsonLogObject.put(key, value);
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
			// Put after the loop, so it overwrites any preference stored under the same key.
			jsonLogObject.put(FEED_BACK_VERSION_CODE, getUserVersionCode());
			log = jsonLogObject.toString();
		}
		return log;
	}

	/**
	 * Returns -1 when there is no context or when the package lookup throws.
	 */
	private int getUserVersionCode() {
		try {
			if (mContext != null)
				return mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0).versionCode;
		} catch (Exception e) {
		}
		return -1;
	}

	/**
	 * Returns the same Build.MODEL value already sent under FEED_BACK_MODEL, here under the device
	 * key.
	 */
	private String getDeviceName() {
		String dev = "";
		try {
			dev = Build.MODEL;
		} catch (Exception e) {
		}
		return dev;
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		super.onPostExecute(aVoid);
		// With no callback set, the result is simply dropped.
		if (mCallBack != null) {
			if (mException == null)
				mCallBack.onSendSuccess();
			else
				mCallBack.onSendFail(mException);
		}
	}

	/**
	 * Runs on the shared THREAD_POOL_EXECUTOR, so this task does not wait in the queue behind
	 * other AsyncTasks on the default serial executor.
	 */
	public void executeParallel() {
		executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}
}
