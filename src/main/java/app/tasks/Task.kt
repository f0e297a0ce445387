/*
 * Runs two kinds of background work, chosen by variant. Variant 1 copies every upstream item of a
 * BufferedFlow into the receiving ProducingJob, suspending while the channel is full. Any other
 * variant drains a StoreActor's queue: for each UpdateMessage it loads the current state, runs the
 * transform in the message's context, publishes the result as the next version and completes the
 * ack. CacheLoadTask looks up a key in a map held by a state flow and falls back to missing.
 */
package app.tasks

import app.buffering.BufferedFlow
import app.channels.ProducingJob
import app.coroutines.Launching
import app.flow.StateHolder
import app.keys.CacheKey
import app.storage.AppContextHolder
import app.store.FinalState
import app.store.LoadedState
import app.store.StoreActor
import app.store.StoreTask
import app.store.UpdateMessage
import kotlinx.coroutines.withContext
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation

class Task(val captured: Any?, continuation: Continuation<*>?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(receiver: Any?): Any? {
        if (variant == 1) return (captured as BufferedFlow).upstream.collect((receiver as ProducingJob)::send)
        val actor = captured as StoreActor
        val store = actor.store
        // The loop runs once per decrement; with the counter at 3 it serves three messages and
        // stops when the count reaches 0, so each queued message is expected to have added one to
        // it.
        do {
            val message = actor.queue.receive() as UpdateMessage
            try {
                // Loads the state in the store's scope context, reading it first if it is still
                // unloaded.
                val state = Launching.runWith(store.scope.context(), StoreTask(store, null, 2))
                // A stored read failure fails this message with that same error.
                if (state is FinalState) throw state.error
                state as LoadedState
                // A throwing transform falls into the catch below, which leaves the state and its
                // version unchanged.
                val result = withContext(message.context) { (message.transform as suspend (Any?) -> Any?)(state.value) }
                // For example, version 0 holding 10 with a transform of +5 becomes version 1
                // holding 15.
                store.stateHolder.flow.value = LoadedState(result, state.version + 1)
                message.ack.complete(result)
            } catch (e: Throwable) {
                // The error reaches the waiting caller through ack, and the loop goes on to serve
                // the next messages.
                message.ack.completeExceptionally(e)
            }
        } while ((actor.counter.value as AtomicInteger).decrementAndGet() != 0)
        return Unit
    }
}

class CacheLoadTask(val data: StateHolder, val key: CacheKey, val holder: AppContextHolder, val missing: Int) :
    suspend () -> Any? {
    /**
     * Returns missing both for an absent key and for a key stored with a null value.
     */
    override suspend fun invoke(): Any? = (data.value as Map<*, *>)[key] ?: missing
}
