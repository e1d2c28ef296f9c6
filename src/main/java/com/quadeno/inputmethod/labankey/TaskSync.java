package com.quadeno.inputmethod.labankey;

// Function to synchronize certain task thread
public class TaskSync {
    private boolean mNewData = false;
    private boolean mAborted = false;

    /**
     * Resets both flags, so outdatedOrAborted() reports false until the next setNewData() or
     * abort().
     */
    synchronized void clearData() {
        mNewData = false;
        mAborted = false;
    }

    // Something has changed, cancel the update process
    synchronized void abort() {
        mAborted = true;
    }

    synchronized void setNewData() {
        mNewData = true;
    }

    // Indicate that certain change has occurred
    synchronized boolean outdatedOrAborted() {
        return (mNewData || mAborted);
    }
};
