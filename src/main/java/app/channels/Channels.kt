/*
 * Wraps kotlinx channels for producer-style work. BufferedQueue is an unbounded queue that reports
 * an offer to a closed channel as a ClosedResult. ProducingJob is a channel that closes itself
 * when its launched block ends. awaitClose suspends until such a channel closes and then runs
 * cleanup. ProducingJob passes every channel operation to the wrapped channel, so nothing runs and
 * nothing closes until start is called.
 */
package app.channels

import app.coroutines.StartMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.channels.ClosedSendChannelException
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume

typealias ChannelClosedError = ClosedSendChannelException

class ClosedResult(val cause: Throwable?)

object FailedResult

class BufferedQueue {
    private val channel = Channel<Any?>(Channel.UNLIMITED)

    /**
     * On an unlimited channel trySend fails only once the channel is closed; that case yields a
     * ClosedResult with the close cause (null after a normal close), and every other outcome
     * returns Unit.
     */
    fun offer(element: Any?): Any? = channel.trySend(element).let { if (it.isClosed) ClosedResult(it.exceptionOrNull()) else Unit }

    suspend fun receive() = channel.receive()

    fun close(cause: Throwable?) = channel.close(cause)
}

class ProducingJob(val context: CoroutineContext, channel: Channel<Any?>) : Channel<Any?> by channel {
    fun start(mode: StartMode, receiver: Any?, block: suspend (Any?) -> Any?) {
        // The block's exception, or null on normal completion, becomes the close cause, so
        // receivers see the same failure; runCatching also catches cancellation, which then closes
        // the channel with that CancellationException.
        CoroutineScope(context).launch(start = mode) { close(runCatching { block(receiver) }.exceptionOrNull()) }
    }
}

object ChannelFunctions {
    fun channel(capacity: Int, overflow: BufferOverflow, flags: Int) = Channel<Any?>(capacity, overflow)

    suspend fun awaitClose(scope: ProducingJob, block: () -> Unit) {
        try {
            // If the channel is already closed, the handler runs at once and the call returns; a
            // channel accepts only one invokeOnClose handler, so a second awaitClose on the same
            // ProducingJob throws. The finally runs block also when the caller is cancelled.
            suspendCancellableCoroutine<Unit> { continuation -> scope.invokeOnClose { continuation.resume(Unit) } }
        } finally {
            block()
        }
    }
}
