/*
 * Applies one of three operators to a flow, chosen by variant. With 20, a task runs before the
 * upstream starts. With 21, items are dropped while the predicate holds. With any other value,
 * items are taken while it holds.
 */
package app.operators

import app.flow.Collector
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.dropWhile
import kotlinx.coroutines.flow.onStart
import kotlinx.coroutines.flow.takeWhile

class FlowStep(val variant: Int, val first: Any?, val second: Any?) : Flow<Any?> {
    override suspend fun collect(collector: Collector) {
        // For variant 20, first is the task and second is the flow; for the other variants the
        // roles are swapped.
        val task = (if (variant == 20) first else second) as suspend (Any?) -> Any?
        val flow = when (variant) {
            // The task gets the collector as its argument, so it can emit values ahead of the
            // upstream items.
            20 -> (second as Flow<Any?>).onStart { task(this) }
            21 -> (first as Flow<Any?>).dropWhile { task(it) as Boolean }
            else -> (first as Flow<Any?>).takeWhile { task(it) as Boolean }
        }
        flow.collect(collector)
    }
}
