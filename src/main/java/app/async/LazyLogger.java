/*
 * Creates the named Logger once, on the first getLogger call, using double-checked locking so
 * later calls return the cached instance without taking the lock.
 */
package app.async;

import java.util.logging.Logger;

/**
 * Creates the {@link Logger} for a class on first use.
 */
public final class LazyLogger {

    public final String name;
    public volatile Logger logger;

    public LazyLogger(Class<?> clazz) {
        this.name = clazz.getName();
    }

    public Logger getLogger() {
        Logger ref = this.logger;
        if (ref != null) {
            return ref;
        } else {
            synchronized (this) {
                // Re-read under the lock, because another thread may have stored the logger in the
                // meantime.
                ref = this.logger;
                if (ref != null) {
                    return ref;
                }
                return this.logger = Logger.getLogger(this.name);
            }
        }
    }
}
