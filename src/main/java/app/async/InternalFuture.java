package app.async;

/**
 * Marks a {@link BaseFuture} of this package, whose value may be read directly.
 */
interface InternalFuture {
}
