package workutil;

import java.util.concurrent.Executor;

/**
 * Stand-in for WorkManager's internal WorkForegroundUpdater: the executor its updates run on.
 */
public final class ForegroundSetter {
    public Executor taskExecutor;
}
