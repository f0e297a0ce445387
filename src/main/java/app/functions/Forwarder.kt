/*
 * Pushes each accepted value into a ProducingJob without suspending; a value that cannot be sent
 * at once, because the channel is full or closed, is dropped.
 */
package app.functions

import app.channels.ProducingJob
import java.util.function.Consumer

class Forwarder(variant: Int, val target: Any?) : Consumer<Any?> {
    override fun accept(value: Any?) {
        (target as ProducingJob).trySend(value)
    }
}
