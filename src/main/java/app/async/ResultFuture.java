package app.async;

/**
 * A future whose value is set directly through {@link #complete(Object)}.
 */
public final class ResultFuture extends BaseFuture implements InternalFuture {
    @Override
    public boolean isCancelled() {
        return value instanceof CancelledState;
    }

    /**
     * Only the first call stores a value and returns true. Null is stored as NULL_VALUE, because
     * null marks an unset value.
     */
    public boolean complete(Object value) {
        var valueToSet = value != null ? value : NULL_VALUE;
        if (ATOMIC.casValue(this, null, valueToSet)) {
            notifyDone(this, false);
            return true;
        }
        return false;
    }
}
