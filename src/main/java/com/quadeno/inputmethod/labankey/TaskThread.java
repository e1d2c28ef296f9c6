/*
 * Runs suggestion-strip refreshes on a dedicated looper thread. Callers post or cancel a delayed
 * message, and when it arrives the handler clears other queued refreshes and calls back into
 * LatinIME. The thread must be started before the first post or cancel, since the handler is built
 * lazily from its looper.
 */
package com.quadeno.inputmethod.labankey;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

public class TaskThread extends HandlerThread {
    private static final int MSG_TASK_UPDATE_SUGGESTION = 1;

    private LatinIME mOuter;
    private Handler mHandler;

    public TaskThread(String name, LatinIME latinIme) {
        super(name);
        mOuter = latinIme;
    }

    /**
     * The handler is made on first use; getLooper() waits until the started thread's looper is
     * ready.
     */
    private synchronized Handler getHandler() {
        if (mHandler == null) mHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_TASK_UPDATE_SUGGESTION:
                    handleUpdateSuggestionStrip();
                    break;
                }
                // Returning false lets Handler fall through to its own empty handleMessage.
                return false;
            }
        });
        return mHandler;
    }

    public void cancelUpdateSuggestionStrip() {
        getHandler().removeMessages(MSG_TASK_UPDATE_SUGGESTION);
    }

    public void postUpdateSuggestionStrip(int delayInMillis) {
        getHandler().sendMessageDelayed(getHandler().obtainMessage(MSG_TASK_UPDATE_SUGGESTION),
                delayInMillis);
    }

    // Runs on this thread's looper

    private void handleUpdateSuggestionStrip() {
        // Clearing pending refreshes first makes several posts queued before this run collapse
        // into this one update.
        cancelUpdateSuggestionStrip();
        // Skips the callback when constructed with a null LatinIME.
        if (mOuter != null) {
            mOuter.updateSuggestionStrip();
        }
    }
}
