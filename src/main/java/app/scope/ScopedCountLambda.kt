/*
 * Counts each invoke on the owner's counter, runs a block in the scope's context when the scope is
 * open, and optionally posts an event.
 */
package app.scope

import app.coroutines.ContextRunner
import app.internal.CounterHolder
import app.util.Logger
import java.util.concurrent.atomic.AtomicInteger

class ScopedCountLambda(
    private val counterHolder: CounterHolder,
    private val owner: ScopeOwner,
    private val tag: Any?,
    private val notifyEvent: Boolean
) {
    suspend fun invoke(scope: ActiveScope): Unit? {
        val counter = owner.counters()
        counterHolder.value = (counter.state.value as AtomicInteger).incrementAndGet()
        // The count rises even when the scope is closed, and that case returns null instead of
        // Unit.
        if (scope.closed.get()) {
            Logger.warn("This scope has already been closed.")
            return null
        }
        
        ContextRunner.runIn(scope.context, ScopedBlock(scope, tag, null))
        
        if (notifyEvent) {
            // A null tag is sent with hash 0.
            owner.events.post(
                ScopedChangeEvent(tag, tag?.hashCode() ?: 0, counterHolder.value)
            )
        }
        return Unit
    }
}
