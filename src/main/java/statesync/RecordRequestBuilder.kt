package statesync

import kotlinx.coroutines.channels.ProducerScope

/** A subscriber that sends each state it is given into its scope. */
internal class RecordRequestBuilder(owner: StateOwner, private val scope: ProducerScope<Any?>) {
    fun accept(state: Any?) {
        scope.trySend(state)
    }
}
