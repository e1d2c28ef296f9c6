package com.quadeno.inputmethod.labankeycloud;

import android.os.AsyncTask;

/**
 * An AsyncTask whose background work reports a failure with fail(e); once done, onFailed gets
 * that failure, or onSuccess the result when there was none.
 */
public abstract class StatedAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
    private Throwable mFailure;

    protected void fail(Throwable e) {
        mFailure = e;
    }

    @Override
    protected void onPostExecute(Result result) {
        if (mFailure != null) {
            onFailed(mFailure);
        } else {
            onSuccess(result);
        }
    }

    public void onSuccess(Result result) {
    }

    public void onFailed(Throwable e) {
    }

    /**
     * Runs on the thread pool, beside other tasks, rather than on the serial executor.
     */
    @SafeVarargs
    public final void executeParallel(Params... params) {
        executeOnExecutor(THREAD_POOL_EXECUTOR, params);
    }
}
