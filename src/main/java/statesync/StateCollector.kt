package statesync

import androidx.work.Logger
import kotlinx.coroutines.channels.ProducerScope
import kotlinx.coroutines.channels.awaitClose
import tracking.TAG

/** Adds a listener to the owner's store and keeps it registered until the scope closes. */
internal class StateCollector(val owner: StateOwner) {
    suspend operator fun invoke(scope: ProducerScope<Any?>) {
        val subscriber = RecordRequestBuilder(owner, scope)
        val store = owner.store
        // Registration, the first-listener state read and the initial delivery share one lock, so
        // a concurrent subscriber cannot see an unset state.
        synchronized(store.lock) {
            // A subscriber the set reports as already present gets no initial state.
            if (store.subscribers.add(subscriber)) {
                if (store.subscribers.size == 1) {
                    // First listener: read the current state and start tracking.
                    store.state = store.readState()
                    Logger.get().debug(TAG, "${store.javaClass.simpleName}: initial state = ${store.state}")
                    store.startIdleTimer()
                }
                subscriber.accept(store.state)
            }
        }
        // Suspends until the scope closes, handing this same subscriber to the receiver.
        scope.awaitClose(StateReceiver(owner, subscriber))
    }
}
