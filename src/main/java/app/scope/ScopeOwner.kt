/*
 * Groups per-scope state. It holds an event bus with synchronous listeners, counters built around
 * an AtomicInteger, an active scope with a closed flag and a work callback, and a map of cached
 * values kept in a state flow. ScopedBlock runs a scope's work with a captured tag and returns
 * what the work returns.
 */
package app.scope

import app.flow.StateHolder
import app.support.Wrapper
import kotlinx.coroutines.flow.MutableStateFlow
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation
import kotlin.coroutines.CoroutineContext

class ScopeOwner {
    val events = EventBus()
    private val counters = ScopeCounters()

    fun counters() = counters
}

class ScopeCounters {
    /**
     * The AtomicInteger sits in Wrapper's value field and is read back by casting.
     */
    val state = Wrapper(0, AtomicInteger())
}

class EventBus {
    private val listeners = mutableListOf<(Any?) -> Unit>()

    fun subscribe(listener: (Any?) -> Unit) = listeners.add(listener)

    /**
     * Calls every listener in subscription order on the posting thread; a listener that throws
     * stops the ones after it.
     */
    fun post(event: Any?) = listeners.forEach { it(event) }
}

class ActiveScope(val context: CoroutineContext, val work: suspend (Any?) -> Unit) {
    /**
     * Starts false.
     */
    val closed = AtomicBoolean()
}

class ScopedBlock(val scope: ActiveScope, val tag: Any?, continuation: Continuation<*>?) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? = scope.work(tag)
}

/**
 * Data class equality compares tag, hash and count, so events match by value.
 */
data class ScopedChangeEvent(val tag: Any?, val hash: Int, val count: Int)

class ScopeCacheStorage {
    /**
     * Starts as an empty map; writers swap in a whole new map, so a reader always sees either the
     * old map or the new one.
     */
    private val data: StateHolder = MutableStateFlow(emptyMap<Any?, Any?>())

    fun dataFlow() = data
}
