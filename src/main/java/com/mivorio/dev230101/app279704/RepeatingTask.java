package com.mivorio.dev230101.app279704;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its task on the main thread, and again every half second.
 */
final class RepeatingTask implements Runnable {
    private static final long INTERVAL_MILLIS = 500L;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;

    RepeatingTask(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
        // Each run posts the next one, so the half second counts from the end of the task, not its
        // start.
        handler.postDelayed(this, INTERVAL_MILLIS);
    }
}
