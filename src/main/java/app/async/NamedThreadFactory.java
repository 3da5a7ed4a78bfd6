/*
 * Wraps another ThreadFactory and renames each thread it makes with a number taken from an
 * AtomicLong the caller supplies, so factories sharing one counter hand out distinct numbers.
 */
package app.async;

import java.util.Locale;
import java.util.Objects;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Names each thread HealthData-HealthDataSdkService-N, taking N from a shared counter.
 */
public final class NamedThreadFactory implements ThreadFactory {

    public final ThreadFactory delegate;
    public final AtomicLong counter;

    public NamedThreadFactory(ThreadFactory delegate, AtomicLong counter) {
        this.delegate = delegate;
        this.counter = counter;
    }

    @Override
    public Thread newThread(Runnable r) {
        final Thread t = delegate.newThread(r);
        Objects.requireNonNull(t);
        final AtomicLong c = this.counter;
        Objects.requireNonNull(c);
        // Example: a counter at 4 names the thread with suffix 4 and leaves 5 for the next one;
        // Locale.ROOT keeps the digits ASCII whatever the default locale is.
        t.setName(String.format(
                Locale.ROOT, "HealthData-HealthDataSdkService-%d",
                c.getAndIncrement()));
        return t;
    }
}
