package com.quadeno.inputmethod.labankey;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.util.LruCache;

/**
 * Looks up the ApplicationInfo of the editor's package off the main thread, keeps it in a small
 * cache and hands it to the listener on the main thread (null when the package is unknown).
 */
public class TargetApplicationGetter extends AsyncTask<String, Void, ApplicationInfo> {
    private static final int MAX_CACHE_ENTRIES = 64;
    private static final LruCache<String, ApplicationInfo> sCache =
            new LruCache<>(MAX_CACHE_ENTRIES);

    /**
     * @return the cached info of the package, or null when it was not looked up yet
     */
    public static ApplicationInfo getCachedApplicationInfo(final String packageName) {
        if (packageName == null) {
            return null;
        }
        return sCache.get(packageName);
    }

    public interface OnTargetApplicationKnownListener {
        void onTargetApplicationKnown(final ApplicationInfo info);
    }

    private Context mContext;
    private final OnTargetApplicationKnownListener mListener;

    public TargetApplicationGetter(final Context context,
            final OnTargetApplicationKnownListener listener) {
        mContext = context;
        mListener = listener;
    }

    @Override
    protected ApplicationInfo doInBackground(final String... packageName) {
        final PackageManager pm = mContext.getPackageManager();
        // The context is not needed past this point, so the task does not keep it alive.
        mContext = null;
        if (packageName[0] == null) {
            return null;
        }
        try {
            final ApplicationInfo targetAppInfo = pm.getApplicationInfo(packageName[0], 0);
            sCache.put(packageName[0], targetAppInfo);
            return targetAppInfo;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    @Override
    protected void onPostExecute(final ApplicationInfo info) {
        mListener.onTargetApplicationKnown(info);
    }
}
