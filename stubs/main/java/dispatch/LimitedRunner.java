package dispatch;

import app.async.TaskRunnable;

import java.util.ArrayDeque;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;

/**
 * Stand-in for kotlinx.coroutines' internal LimitedDispatcher: runs blocks on dispatcher, with at
 * most parallelism workers at a time, each taking queued blocks until none are left.
 */
public final class LimitedRunner extends CoroutineDispatcher {
    public final CoroutineDispatcher dispatcher;
    private final int parallelism;
    private final ArrayDeque<Runnable> queue = new ArrayDeque<>();
    private int workers;

    public LimitedRunner(CoroutineDispatcher dispatcher, int parallelism) {
        this.dispatcher = dispatcher;
        this.parallelism = parallelism;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        Runnable first;
        synchronized (queue) {
            queue.add(block);
            if (workers >= parallelism) {
                return;
            }
            workers++;
            first = queue.poll();
        }
        dispatcher.dispatch(this, new TaskRunnable(6, first, this));
    }

    /**
     * The next queued block, or null once the queue is empty, when the calling worker stops.
     */
    public Runnable nextTask() {
        synchronized (queue) {
            Runnable next = queue.poll();
            if (next == null) {
                workers--;
            }
            return next;
        }
    }
}
