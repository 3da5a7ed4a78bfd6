package scheduling;

import android.os.Handler;
import android.os.Looper;

import androidx.work.Logger;
import androidx.work.impl.Scheduler;
import androidx.work.impl.model.WorkSpec;

import app.async.TaskRunnable;

/**
 * Stand-in for WorkManager's internal DelayedWorkTracker: hands a spec to the scheduler after a
 * delay.
 */
public final class DeferredScheduler {
    public static final String TAG = Logger.tagWithPrefix("DelayedWorkTracker");

    public final Scheduler scheduler;
    private final Handler handler = new Handler(Looper.getMainLooper());

    public DeferredScheduler(Scheduler scheduler) {
        this.scheduler = scheduler;
    }

    public void schedule(WorkSpec spec, long delayMillis) {
        // Unlike WorkManager, an earlier pending run of the spec stays queued.
        handler.postDelayed(new TaskRunnable(4, spec, this), delayMillis);
    }
}
