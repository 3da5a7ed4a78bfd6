package app.async;

import com.google.common.util.concurrent.internal.InternalFutureFailureAccess;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * A {@link CallbackFuture} whose {@link #value} is set once, by compare-and-set. Once it is set,
 * every waiting get() returns and each listener runs on its executor.
 */
public abstract class BaseFuture extends InternalFutureFailureAccess implements CallbackFuture {

    /**
     * Stored in place of a null result, because a null value marks a future that is not done.
     */
    static final Object NULL_VALUE = new Object();

    static final Atomic ATOMIC = new Atomic();

    /**
     * Null until done. Then the result, NULL_VALUE, a FailureState or a CancelledState.
     */
    volatile Object value;

    /**
     * Each entry runs one listener on its executor. Null once the future is done. Guarded by this.
     */
    private List<Runnable> listeners = new ArrayList<>();

    @Override
    public void addListener(Runnable listener, Executor executor) {
        synchronized (this) {
            if (listeners != null) {
                listeners.add(() -> executor.execute(listener));
                return;
            }
        }
        // Already done: the listener runs now.
        executor.execute(listener);
    }

    @Override
    public boolean isDone() {
        return value != null;
    }

    @Override
    public Object get() throws InterruptedException, ExecutionException {
        synchronized (this) {
            while (value == null) {
                wait();
            }
        }
        return report(value);
    }

    @Override
    public Object get(long timeout, TimeUnit unit)
            throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this) {
            while (value == null) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException();
                }
                TimeUnit.NANOSECONDS.timedWait(this, left);
            }
        }
        return report(value);
    }

    /**
     * Only the first completion counts: returns false if the future is already done.
     */
    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        if (ATOMIC.casValue(this, null, new CancelledState())) {
            notifyDone(this, mayInterruptIfRunning);
            return true;
        }
        return false;
    }

    /**
     * Fails the future, so get() throws an ExecutionException with this cause. Only the first
     * completion counts: returns false if the future is already done.
     */
    public boolean setFailure(Throwable exception) {
        if (ATOMIC.casValue(this, null, new FailureState(exception))) {
            notifyDone(this, false);
            return true;
        }
        return false;
    }

    @Override
    protected Throwable tryInternalFastPathGetFailure() {
        return value instanceof FailureState failure ? failure.exception : null;
    }

    /**
     * Wakes every waiting get() and runs the listeners. Called once, by whoever set the value.
     * No task runs inside a BaseFuture, so there is nothing for mayInterrupt to interrupt.
     */
    static void notifyDone(BaseFuture future, boolean mayInterrupt) {
        List<Runnable> done;
        synchronized (future) {
            done = future.listeners;
            future.listeners = null;
            future.notifyAll();
        }
        for (Runnable listener : done) {
            listener.run();
        }
    }

    private static Object report(Object v) throws ExecutionException {
        if (v instanceof CancelledState) {
            throw new CancellationException("Task was cancelled.");
        }
        if (v instanceof FailureState failure) {
            throw new ExecutionException(failure.exception);
        }
        return v == NULL_VALUE ? null : v;
    }

    /**
     * Sets {@link #value} by compare-and-set.
     */
    static final class Atomic {
        private static final AtomicReferenceFieldUpdater<BaseFuture, Object> VALUE =
                AtomicReferenceFieldUpdater.newUpdater(BaseFuture.class, Object.class, "value");

        boolean casValue(BaseFuture future, Object expect, Object update) {
            return VALUE.compareAndSet(future, expect, update);
        }
    }
}
