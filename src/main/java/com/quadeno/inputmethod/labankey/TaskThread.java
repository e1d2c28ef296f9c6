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

    @Override
    protected void onLooperPrepared() {
        mHandler = new Handler(getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                case MSG_TASK_UPDATE_SUGGESTION:
                    handleUpdateSuggestionStrip();
                    break;
                }
                return false;
            }
        });
    }

    public void cancelUpdateSuggestionStrip() {
        // mHandler is assigned only in onLooperPrepared(), so this and postUpdateSuggestionStrip()
        // throw NullPointerException if called before the thread's looper is ready.
        mHandler.removeMessages(MSG_TASK_UPDATE_SUGGESTION);
    }

    public void postUpdateSuggestionStrip(int delayInMillis) {
        mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TASK_UPDATE_SUGGESTION),
                delayInMillis);
    }

    // Runs on this thread's looper

    private void handleUpdateSuggestionStrip() {
        // Drops requests queued meanwhile, so several posts collapse into one update.
        cancelUpdateSuggestionStrip();
        if (mOuter != null) {
            mOuter.updateSuggestionStrip();
        }
    }
}
