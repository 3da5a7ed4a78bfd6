package workutil;

import android.content.Context;

import androidx.work.ListenableWorker;
import androidx.work.Logger;
import androidx.work.impl.model.WorkSpec;
import androidx.work.impl.utils.futures.SettableFuture;

/**
 * Stand-in for WorkManager's internal WorkForegroundRunnable: the worker to move to the
 * foreground, and the future that completes once it has been.
 */
public final class ForegroundRunner {
    public static final String TAG = Logger.tagWithPrefix("WorkForegroundRunnable");

    public final SettableFuture<Void> future = SettableFuture.create();
    public WorkSpec spec;
    public ListenableWorker worker;
    public ForegroundSetter setter;
    public Context context;
}
