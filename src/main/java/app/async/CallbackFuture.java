package app.async;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

/**
 * A {@link Future} to which listeners can be added, each run on a given executor.
 */
public interface CallbackFuture extends Future {
    /**
     * Each listener runs on the executor passed with it.
     */
    void addListener(Runnable listener, Executor executor);
}
