/*
 * Checks that two collectors of one callbackFlow built on StateCollector share a single
 * StateStore. Each collector gets the current state, and readState runs once. tracking stays on
 * until the last collector is cancelled, and by then the subscriber set is empty.
 */
package statesync

import kotlinx.coroutines.cancelAndJoin
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.flow.callbackFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.withTimeout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class StateCollectorTest {
    @Test
    fun sharesStateTracksOnceAndStopsWhenLastLeaves() = runBlocking<Unit> {
        var reads = 0
        val store = object : StateStore() {
            // reads counts calls to readState, so the test can show that the second collector
            // reused the state instead of reading again.
            override fun readState(): Any? = "on".also { reads++ }
        }
        val flow = callbackFlow { StateCollector(StateOwner(store))(this) }
        val got = Channel<Any?>(Channel.UNLIMITED)
        // got is unbounded, so sends from the collectors never suspend.
        val jobs = List(2) { launch { flow.collect { got.send(it) } } }
        assertEquals(listOf("on", "on"), withTimeout(5_000) { listOf(got.receive(), got.receive()) })
        assertEquals(1, reads)
        // After the first collector leaves, the second still keeps tracking on.
        jobs[0].cancelAndJoin()
        assertTrue(store.tracking)
        jobs[1].cancelAndJoin()
        assertFalse(store.tracking)
        assertTrue(store.subscribers.isEmpty())
    }
}
