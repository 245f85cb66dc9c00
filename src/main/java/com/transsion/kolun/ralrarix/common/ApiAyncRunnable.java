package com.transsion.kolun.ralrarix.common;

import android.os.Looper;

/**
 * A task that remembers whether it was created on the main thread, so its result can be handed
 * back there.
 */
public abstract class ApiAyncRunnable implements Runnable {
    /**
     * Set when the task is constructed, so it reflects the creating thread, not the thread that
     * runs it.
     */
    protected final boolean isMainThreadCall = Looper.myLooper() == Looper.getMainLooper();

    @Override
    public void run() {
    }
}
