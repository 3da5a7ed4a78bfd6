package workutil;

import app.async.TaskRunnable;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Stand-in for WorkManager's internal SerialExecutorImpl: runs the submitted tasks one at a time,
 * in order, on another executor.
 */
public final class SerialRunner implements Executor {
    public final Object lock = new Object();
    private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
    private final Executor executor;
    private Runnable active;

    public SerialRunner(Executor executor) {
        this.executor = executor;
    }

    @Override
    public void execute(Runnable command) {
        synchronized (lock) {
            tasks.add(new TaskRunnable(8, this, command));
            if (active == null) {
                scheduleNext();
            }
        }
    }

    /**
     * Hands the next task, if any, to the executor. Called with lock held.
     */
    public void scheduleNext() {
        active = tasks.poll();
        if (active != null) {
            executor.execute(active);
        }
    }
}
