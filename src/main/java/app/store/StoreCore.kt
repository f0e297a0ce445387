/*
 * Models a store's state lifecycle and its parts. The state flow starts at UnloadedState. A
 * StoreTask with a non-zero variant reads once and replaces that state with LoadedState at version
 * 0, or with a FinalState holding the read error. Variant 0 and CompletionTask count active
 * collectors up and down. StoreActor owns an unbounded message queue that closes with the scope
 * job's cause when that job completes, so later offers return ClosedResult.
 */
package app.store

import app.channels.BufferedQueue
import app.coroutines.PendingResult
import app.coroutines.Scope
import app.flow.StateHolder
import app.support.Wrapper
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

object UnloadedState

/**
 * version starts at 0 after the first read and goes up by one for each successful update.
 */
class LoadedState(val value: Any?, val version: Int)

class StaleState(val version: Int)

class FinalState(val error: Throwable)

object EndState

class StoreCore(val scope: Scope, val read: suspend () -> Any?) {
    val stateHolder = StateCache()
    val actor = StoreActor(this)
    val collectors = AtomicInteger()
}

class StateCache {
    val flow: StateHolder = MutableStateFlow(UnloadedState)

    fun current() = flow.value
}

class StoreActor(val store: StoreCore) {
    val scope = store.scope
    val queue = BufferedQueue()
    /**
     * Counts pending messages; the drain loop keeps serving the queue until decrementing this
     * count reaches zero.
     */
    val counter = Wrapper(0, AtomicInteger())

    init {
        // If the scope's context has no Job, nothing here ever closes the queue.
        scope.context()[Job]?.invokeOnCompletion { queue.close(it) }
    }
}

/**
 * transform gets the current value, ack receives the result or the error, and context is where the
 * transform runs.
 */
class UpdateMessage(val transform: Any?, val ack: PendingResult, val state: Any?, val context: CoroutineContext)

class StoreTask(val store: StoreCore, continuation: Continuation<*>?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? {
        if (variant == 0) return store.collectors.incrementAndGet()
        val flow = store.stateHolder.flow
        // The read runs only while the state is UnloadedState. A failing read is stored as
        // FinalState, and later calls return that FinalState without reading again. runCatching
        // also turns a cancelled read into a FinalState.
        if (flow.value is UnloadedState) flow.value = runCatching { LoadedState(store.read(), 0) }.getOrElse { FinalState(it) }
        return flow.value
    }
}

class CompletionTask(val store: StoreCore, continuation: Continuation<*>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(cause: Any?): Any? = store.collectors.decrementAndGet()
}
