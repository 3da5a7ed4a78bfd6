package workimpl;

import androidx.work.ListenableWorker;
import androidx.work.Logger;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;

import app.async.TaskRunnable;

import java.util.concurrent.Executor;

/**
 * Stand-in for WorkManager's internal WorkerWrapper: starts a worker once it may run, records its
 * result, then finishes.
 */
public final class WorkerRunner {
    public static final String TAG = Logger.tagWithPrefix("WorkerWrapper");

    public final SettableFuture<ListenableWorker.Result> future = SettableFuture.create();
    public WorkSpec spec;
    public ListenableWorker worker;
    public ListenableWorker.Result result;
    public boolean finished;

    /**
     * Once ready completes the worker starts, and once it is done its result is recorded. Both
     * steps run on executor.
     */
    public void start(SettableFuture<?> ready, Executor executor) {
        ready.addListener(new TaskRunnable(2, ready, this), executor);
        future.addListener(new TaskRunnable(3, spec.id, this), executor);
    }

    public void finish() {
        finished = true;
    }
}
