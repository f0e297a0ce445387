/*
 * Holds the settings for sending an upstream flow through a buffer: the flow itself, an extra
 * coroutine context, a capacity and an overflow policy.
 */
package app.buffering

import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.EmptyCoroutineContext

class BufferedFlow(
    val upstream: Flow<Any?>,
    val context: CoroutineContext = EmptyCoroutineContext,
    val capacity: Int = -3,
    val overflow: BufferOverflow = BufferOverflow.SUSPEND
)
