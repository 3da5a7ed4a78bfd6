package model;

/**
 * Stand-in for WorkManager's internal WorkManagerTaskExecutor: the coroutine dispatcher of its
 * task thread.
 */
public final class ExecutorHolder {
    public Object dispatcher;
}
