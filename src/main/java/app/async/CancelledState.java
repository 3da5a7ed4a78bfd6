package app.async;

/**
 * The value of a cancelled {@link BaseFuture}: get() throws a CancellationException.
 */
final class CancelledState {
}
