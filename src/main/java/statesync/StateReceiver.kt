package statesync

/** Run when a collector's scope closes: unsubscribes, and stops tracking if it was the last. */
internal class StateReceiver(
    private val owner: StateOwner,
    private val subscriber: RecordRequestBuilder,
) : () -> Unit {
    override fun invoke() {
        val store = owner.store
        synchronized(store.lock) {
            if (store.subscribers.remove(subscriber) && store.subscribers.isEmpty()) {
                store.tracking = false
            }
        }
    }
}
