/*
 * Bundles several unrelated suspending blocks in one callable type; the variant number set by each
 * constructor chooses which block invoke runs. The reporter constructor sets variant 2, the
 * store-and-transform one sets 5, the store-only one sets 4, and the general one takes its variant
 * from the caller. Each branch casts owner, first, second and the invoke argument to the types it
 * needs, so values that don't fit the variant fail with a cast error when invoked. No constructor
 * stores its continuation argument.
 */
package app.datastore

import android.app.Activity
import app.buffering.BufferedFlow
import app.channels.ChannelClosedError
import app.channels.ChannelFunctions
import app.channels.ClosedResult
import app.channels.FailedResult
import app.channels.ProducingJob
import app.concurrent.DirectExecutor
import app.context.Interception
import app.coroutines.Dispatching
import app.coroutines.Launching
import app.coroutines.PendingResult
import app.coroutines.Scope
import app.coroutines.StartMode
import app.errors.UnmatchedBranchError
import app.flow.CompletingFlow
import app.flow.Collector
import app.flow.FailingCollector
import app.flow.FlowEmission
import app.functions.Forwarder
import app.io.StreamOwner
import app.io.StreamTask
import app.operators.FlowStep
import app.reporting.ListenerTask
import app.reporting.Reporter
import app.scheduling.IoDispatch
import app.store.CompletionTask
import app.store.EndState
import app.store.FinalState
import app.store.LoadedState
import app.store.StaleState
import app.store.StoreCore
import app.store.StoreTask
import app.store.UnloadedState
import app.store.UpdateMessage
import app.support.Sink
import app.support.Wrapper
import app.tasks.Task
import kotlinx.coroutines.channels.Channel
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.coroutines.Continuation

/**
 * One suspending block per [variant]; [owner], [first] and [second] hold the values it works on.
 */
class DataStoreWorker : suspend (Any?) -> Any? {
    /**
     * Chooses the branch in invoke; any value outside 0 through 4, such as 5, runs the final else
     * branch.
     */
    val variant: Int
    val owner: Any?
    val first: Any?
    val second: Any?

    constructor(reporter: Reporter, list: List<*>, tag: String, continuation: Continuation<*>?) {
        variant = 2
        owner = reporter
        first = list
        second = tag
    }

    /**
     * Used for variants 0, 1 and 3, though any number can be passed; owner stays null, so these
     * branches read only first and second.
     */
    constructor(first: Any?, second: Any?, continuation: Continuation<*>?, variant: Int) {
        this.variant = variant
        owner = null
        this.first = first
        this.second = second
    }

    constructor(store: StoreCore, transform: suspend (Any?) -> Any?, continuation: Continuation<*>?) {
        variant = 5
        owner = null
        first = store
        second = transform
    }

    /**
     * The store goes into second, not first, because that is where variant 4 reads it.
     */
    constructor(store: StoreCore, continuation: Continuation<*>?) {
        variant = 4
        owner = null
        first = null
        second = store
    }

    override suspend fun invoke(receiver: Any?): Any? {
        when (variant) {
            0 -> {
                // Variant 0 registers a consumer for the Activity held in second, then suspends
                // until the producing scope closes. At that point CallbackRemoval runs with the
                // same source and consumer.
                val source = first as LayoutInfoSource
                val scope = receiver as ProducingJob
                val consumer = Forwarder(1, scope)
                source.backend.register(second as Activity, DirectExecutor(), consumer)
                ChannelFunctions.awaitClose(scope, CallbackRemoval(source, consumer))
                return Unit
            }
            1 -> {
                val scope = receiver as Scope
                val collector = first as Collector
                val flow = second as BufferedFlow
                val context = flow.context
                val capacity = flow.capacity
                // -3 marks the default capacity, which is produced as BUFFERED
                val produceCapacity = if (capacity == -3) Channel.BUFFERED else capacity
                val overflow = flow.overflow
                val block = Task(flow, null, 1)
                // With a capacity of -3 the channel gets Channel.BUFFERED, while a capacity of 10
                // is passed on as 10, together with the flow's overflow setting.
                val channel = ChannelFunctions.channel(produceCapacity, overflow, 4)
                // Merges the calling scope's context with the flow's own. If the result is not the
                // standard dispatcher itself and holds no interceptor, the standard dispatcher is
                // added so the producer has one to run on.
                val combined = Launching.combineContext(scope.context(), context, true)
                val standard = Dispatching.standard
                val producerContext =
                    if (combined !== standard && combined.lookup(Interception.KEY) == null) combined.combine(standard) else combined
                val producer = ProducingJob(producerContext, channel)
                // The producer starts atomically with a Task over the flow and fills the channel,
                // while emitAllFrom drains that channel into the collector. The branch returns
                // only after that emission ends.
                producer.start(StartMode.ATOMIC, producer, block)
                FlowEmission.emitAllFrom(collector, producer, true)
                return Unit
            }
            2 -> {
                val reporter = owner as Reporter
                val message = "VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + reporter.formatter.format(first as List<*>)
                // The message sent under the tag in second is the fixed prefix followed by the
                // formatted list.
                Reporter.send(reporter, second as String, message)
                return Unit
            }
            3 -> {
                val streamOwner = first as StreamOwner
                // Variant 3 closes any output that is already open before replacing it. It opens
                // the new stream on the IO dispatcher and only then passes the owner's handle to
                // the sink.
                if (streamOwner.output != null) {
                    streamOwner.closeOutput()
                }
                streamOwner.output = Launching.runWith(IoDispatch.instance, StreamTask(streamOwner, null)) as OutputStream
                (second as Sink).accept(streamOwner.handle)
                return Unit
            }
            4 -> {
                val store = second as StoreCore
                val collector = receiver as Collector
                // Variant 4 reads the current state inside the store's scope, and only a loaded
                // state goes on. A final state rethrows its stored error, an end state returns
                // without emitting anything, and unloaded or stale states fail a check.
                val state = Launching.runWith(store.scope.context(), StoreTask(store, null, 2))
                if (state !is LoadedState) {
                    if (state is UnloadedState) {
                        Checks.fail("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                    }
                    if (state is FinalState) {
                        throw state.error
                    }
                    if (state is EndState) {
                        return Unit
                    }
                    if (state !is StaleState) {
                        throw UnmatchedBranchError()
                    }
                    Checks.fail("This is a bug in DataStore. Please file a bug at: https://issuetracker.google.com/issues/new?component=907884&template=1466542")
                }
                // The current value is emitted before any later changes are subscribed to.
                collector.emit(state.value)
                // Wraps the state holder's flow in three nested steps: the read task, then the
                // stream task, then the listener for this state. The result is paired with a
                // CompletionTask on the store.
                val stateFlow = store.stateHolder.flow
                val readTask = StoreTask(store, null, 0)
                val readStep = FlowStep(20, readTask, stateFlow)
                val streamTask = StreamTask(2, null)
                val streamStep = FlowStep(22, readStep, streamTask)
                val listenerTask = ListenerTask(state, null, 2)
                val listenerStep = FlowStep(21, streamStep, listenerTask)
                val wrapped = Wrapper(21, listenerStep)
                val completion = CompletionTask(store, null)
                val flow = CompletingFlow(wrapped, completion)
                // The error of a failing collector is thrown before any further collection.
                if (collector is FailingCollector) {
                    throw collector.error
                }
                flow.collect(collector)
                return Unit
            }
            else -> {
                val store = first as StoreCore
                val scope = receiver as Scope
                val ack = PendingResult(true)
                ack.attachParent(null)
                // A loaded snapshot becomes a stale state that keeps its version, so a state
                // loaded at version 3 is sent as stale at version 3. Other states pass through
                // unchanged.
                val current = store.stateHolder.current()
                val state = if (current is LoadedState) StaleState(current.version) else current
                val message = UpdateMessage(second, ack, state, scope.context())
                val actor = store.actor
                // If the queue is closed, its cause is thrown, or a ChannelClosedError when it
                // closed without one. A failed offer falls through to the check failure.
                val result = actor.queue.offer(message)
                if (result is ClosedResult) {
                    throw result.cause ?: ChannelClosedError("Channel was closed normally")
                }
                if (result !is FailedResult) {
                    // the first pending message starts the consumer
                    if ((actor.counter.value as AtomicInteger).getAndIncrement() == 0) {
                        Launching.startIn(actor.scope, Task(actor, null, 8))
                    }
                    // The caller suspends until ack is completed, and that value becomes the
                    // result of the block.
                    return ack.await()
                }
                Checks.fail("Check failed.")
            }
        }
    }
}
