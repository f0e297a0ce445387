/*
 * Small helpers over kotlinx coroutines for building scopes and contexts and for running blocks.
 * runWith switches context and waits for the block's result, while startIn launches it without
 * waiting. Both pass the block a Scope built from the running coroutine's own context, so the
 * block sees the job and dispatcher actually in use. PendingResult is a CompletableDeferred that
 * can be tied to a parent job.
 */
package app.coroutines

import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

typealias StartMode = CoroutineStart

class Scope(override val coroutineContext: CoroutineContext) : CoroutineScope {
    fun context() = coroutineContext
}

class ContextSet(elements: CoroutineContext) : CoroutineContext by elements {
    fun <E : CoroutineContext.Element> lookup(key: CoroutineContext.Key<E>) = get(key)

    fun combine(other: CoroutineContext) = ContextSet(plus(other))
}

object Dispatching {
    val standard: CoroutineContext = Dispatchers.Default
}

object Launching {
    /**
     * The right-hand side wins on equal keys, so an element in added replaces the one in
     * scopeContext; for example, a Job in added replaces the scope's Job.
     */
    fun combineContext(scopeContext: CoroutineContext, added: CoroutineContext, newCoroutine: Boolean) =
        ContextSet(scopeContext + added)

    suspend fun runWith(context: CoroutineContext, block: suspend (Any?) -> Any?): Any? =
        withContext(context) { block(Scope(coroutineContext)) }

    fun startIn(scope: Scope, block: suspend (Any?) -> Any?) = scope.launch { block(Scope(coroutineContext)) }
}

object ContextRunner {
    suspend fun runIn(context: CoroutineContext, block: suspend (Any?) -> Any?) = Launching.runWith(context, block)
}

class PendingResult(active: Boolean) : CompletableDeferred<Any?> by CompletableDeferred() {
    fun attachParent(parent: Job?) {
        // The handler fires on every completion of parent, whether normal, failed or cancelled,
        // and cancels this deferred; if it was completed already, cancel has no effect.
        parent?.invokeOnCompletion { cancel() }
    }
}
