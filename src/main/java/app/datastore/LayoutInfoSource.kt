/*
 * Pairs a layout backend with a removal callback that unregisters one consumer from it, and
 * provides a helper that throws IllegalStateException with a message.
 */
package app.datastore

import app.layout.LayoutBackend
import java.util.function.Consumer

class LayoutInfoSource(val backend: LayoutBackend)

class CallbackRemoval(val source: LayoutInfoSource, val consumer: Consumer<Any?>) : () -> Unit {
    override fun invoke() = source.backend.unregister(consumer)
}

object Checks {
    fun fail(message: String): Nothing = throw IllegalStateException(message)
}
