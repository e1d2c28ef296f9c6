/*
 * Copies one raw resource, given by the intent extras, into a file in a destination directory, and
 * records the result in the default shared preferences. getServiceParamsFromExtraBundle first
 * loads the extras into the instance fields, and onHandleIntent reads them from there. When a
 * checksum is supplied, the file is marked done only if its MD5 matches. Every attempt that passes
 * validation raises a try counter, whether it succeeds or not.
 */
package com.quadeno.labankey.service.copier;

import android.app.IntentService;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.quadeno.inputmethod.labankey.Md5Utils;
import com.quadeno.inputmethod.labankeycloud.FileUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class RawResourceMoverService extends IntentService {
	/**
	 * Passed to IntentService as the name of its worker thread.
	 */
	private static final String RAW_RESOURCE_MOVE_SERVICE = "lbkey_copy_raw_resource_to_storage";
	public static final String EXTRA_RAW_RESOURCE_ID = "lbkey_raw_resource_id";
	public static final String EXTRA_RAW_FILE_EXTENSION = "lbkey_raw_resource_extension";
	public static final String EXTRA_DESTINATION_PATH = "lbkey_des_file_path";
	public static final String EXTRA_MD5_CHECKSUM = "lbkey_md5_checksum";

	/**
	 * Set to true only after a full copy that either had no checksum or matched it.
	 */
	public static final String PREF_COPIED_ENG_SUGGESTION_TO_FILE = "copied_en_suggestion_to_file";
	/**
	 * Counts handled attempts, successful or not.
	 */
	public static final String PREF_TRY_TO_COPY_ENG_SUGGESTION_TO_FILE = "copy_en_suggest_count";
	public static final int MAX_TRY_TIME = 5;

	private int mRawResourceId;
	private String mRawResourceExtension;
	private String mDesPath;
	private String mMd5CheckSum;

	public RawResourceMoverService() {
		this(RAW_RESOURCE_MOVE_SERVICE);
	}

	public RawResourceMoverService(String name) {
		super(name);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		// If the process dies before the intent is handled, the system restarts the service with
		// the same intent, so an interrupted copy is tried again.
		return START_REDELIVER_INTENT;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			// When the extras are invalid, the intent is skipped entirely and neither preference
			// changes.
			if (getServiceParamsFromExtraBundle(intent)) {
				FileOutputStream os = null;
				InputStream is = null;
				// Obtained before the try block so that the finally block can still update the
				// counter.
				SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
				try {
					Resources resources = getResources();
					String entryName = resources.getResourceEntryName(mRawResourceId);
					// The extension is appended as given, so it must include its own dot: entry
					// "words" plus ".bin" gives "words.bin".
					entryName += mRawResourceExtension;
					// FileOutputStream does not create missing directories, so mDesPath must
					// already exist; an existing file at this path is overwritten.
					String des = mDesPath + File.separator + entryName;

					is = resources.openRawResource(mRawResourceId);
					os = new FileOutputStream(des);

					byte[] buff = new byte[1024];
					int read;
					// Copies in 1 KB chunks until read returns -1 at the end of the stream.
					while ((read = is.read(buff)) > 0) {
						os.write(buff, 0, read);
					}

					// With no checksum, a finished copy counts as done; with one, the flag depends
					// on the MD5 of the written file.
					if (!TextUtils.isEmpty(mMd5CheckSum)) {
						File checkingFile = new File(des);
						if (Md5Utils.checkMD5(mMd5CheckSum, checkingFile)) {
							markDoneFlag(sharedPrefs);
						}
					} else {
						markDoneFlag(sharedPrefs);
					}

				} catch (Exception e) {

				} finally {
					// Runs after success and after any exception, so the counter records tries
					// rather than successes.
					increaseCountTime(sharedPrefs);
					FileUtils.safeCloseStream(is);
					FileUtils.safeCloseStream(os);
				}
			}
		}
	}

	/**
	 * Returns true only when the resource id is positive (a missing extra defaults to 0) and the
	 * destination is non-empty; the extension and checksum are optional.
	 */
	private boolean getServiceParamsFromExtraBundle(Intent intent) {
		boolean ret = false;
		if (intent != null) {
			mRawResourceId = intent.getIntExtra(EXTRA_RAW_RESOURCE_ID, 0);
			mRawResourceExtension = intent.getStringExtra(EXTRA_RAW_FILE_EXTENSION);
			mDesPath = intent.getStringExtra(EXTRA_DESTINATION_PATH);
			mMd5CheckSum = intent.getStringExtra(EXTRA_MD5_CHECKSUM);
			if (mRawResourceId > 0 && !TextUtils.isEmpty(mDesPath)) {
				ret = true;
			}
		}
		return ret;
	}

	private void markDoneFlag(SharedPreferences sharedPrefs) {
		if (sharedPrefs != null) {
			sharedPrefs.edit().putBoolean(PREF_COPIED_ENG_SUGGESTION_TO_FILE, true).commit();
		}
	}

	private void increaseCountTime(SharedPreferences sharedPrefs) {
		if (sharedPrefs != null) {
			int count = sharedPrefs.getInt(PREF_TRY_TO_COPY_ENG_SUGGESTION_TO_FILE, 0);
			// A missing counter starts at 0, so the first attempt stores 1.
			sharedPrefs.edit().putInt(PREF_TRY_TO_COPY_ENG_SUGGESTION_TO_FILE, ++count).commit();
		}
	}

}
