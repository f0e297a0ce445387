/*
 * Flow helpers: a collector that throws on every emit, a forwarder from a channel into a
 * collector, a flow that runs a callback when its upstream ends, and a runner that calls a task
 * directly.
 */
package app.flow

import kotlinx.coroutines.channels.ReceiveChannel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.onCompletion

typealias Collector = FlowCollector<Any?>
typealias StateHolder = MutableStateFlow<Any?>

class FailingCollector(val error: Throwable) : Collector {
    override suspend fun emit(value: Any?) = throw error
}

object FlowEmission {
    suspend fun emitAllFrom(collector: Collector, channel: ReceiveChannel<Any?>, consume: Boolean) {
        try {
            // The loop ends when the channel closes normally; a close with a cause rethrows that
            // cause here.
            for (element in channel) collector.emit(element)
        } finally {
            // Cancelling on the way out also happens when emit throws or the collector stops
            // early, so the sending side sees the channel cancelled rather than left open.
            if (consume) channel.cancel()
        }
    }
}

class CompletingFlow(val upstream: Flow<Any?>, private val completion: suspend (Any?) -> Any?) : Flow<Any?> {
    /**
     * onCompletion passes the upstream failure, or null, and it also runs when downstream cancels
     * the collection.
     */
    override suspend fun collect(collector: Collector) = upstream.onCompletion { completion(it) }.collect(collector)
}

object TaskRunner {
    suspend fun await(task: suspend () -> Any?) = task()
}
