package statesync

/**
 * A tracked state and its subscribers. Tracking runs while there is at least one subscriber.
 */
internal abstract class StateStore {
    /** Guards [subscribers], [state] and [tracking]. */
    val lock = Any()
    val subscribers = LinkedHashSet<RecordRequestBuilder>()
    var state: Any? = null
    /** Set when the first subscriber arrives, cleared when the last one leaves. */
    var tracking = false

    /** Reads the current state from its source. */
    abstract fun readState(): Any?

    fun startIdleTimer() {
        tracking = true
    }
}
