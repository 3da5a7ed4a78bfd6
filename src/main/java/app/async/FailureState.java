package app.async;

/**
 * The value of a failed {@link BaseFuture}: get() throws an ExecutionException with this cause.
 */
final class FailureState {
    final Throwable exception;

    FailureState(Throwable exception) {
        this.exception = exception;
    }
}
