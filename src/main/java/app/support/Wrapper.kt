/*
 * Turns a flow of store states into a flow of plain values. Each LoadedState emits its value, a
 * FinalState throws its error and ends the collection, and any other state, such as UnloadedState,
 * is skipped.
 */
package app.support

import app.flow.Collector
import app.store.FinalState
import app.store.LoadedState
import kotlinx.coroutines.flow.Flow

fun interface Sink {
    fun accept(value: Any?)
}

class Wrapper(val variant: Int, val value: Any?) : Flow<Any?> {
    override suspend fun collect(collector: Collector) = (value as Flow<Any?>).collect {
        if (it is FinalState) throw it.error
        if (it is LoadedState) collector.emit(it.value)
    }
}
