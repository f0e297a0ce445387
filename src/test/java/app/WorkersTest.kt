/*
 * Robolectric tests that run the app's workers against real coroutines, a temporary file, the
 * Android log and a layout backend from the device package. Helpers build a store on a supervisor
 * job with the default dispatcher, expose its data as a flow, send blocking updates and push an
 * upstream flow through a buffer. Each test then checks values, errors and cleanup, such as the
 * collector count dropping to zero and the consumer being unregistered.
 */
package app

import android.app.Activity
import android.icu.text.ListFormatter
import app.buffering.BufferedFlow
import app.channels.ProducingJob
import app.coroutines.Scope
import app.coroutines.StartMode
import app.datastore.DataStoreWorker
import app.datastore.LayoutInfoSource
import app.flow.FlowEmission
import app.internal.CounterHolder
import app.io.StreamOwner
import app.reporting.Reporter
import app.scope.ActiveScope
import app.scope.ScopeOwner
import app.scope.ScopedChangeEvent
import app.scope.ScopedCountLambda
import app.storage.AppContextHolder
import app.storage.CacheTaskLambda
import app.store.StoreCore
import app.support.Sink
import device.DeviceBackend
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.flow.take
import kotlinx.coroutines.flow.toList
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog
import java.io.File
import java.io.IOException

@RunWith(RobolectricTestRunner::class)
class WorkersTest {
    /**
     * SupervisorJob keeps one failed child from cancelling the whole store scope, so a failed
     * update does not stop later ones.
     */
    private fun store(read: suspend () -> Any?) = StoreCore(Scope(SupervisorJob() + Dispatchers.Default), read)

    /**
     * Each collection runs the data worker with the flow collector as its receiver.
     */
    private fun data(store: StoreCore) = flow<Any?> { DataStoreWorker(store, null).invoke(this) }

    private fun update(store: StoreCore, transform: suspend (Any?) -> Any?) =
        runBlocking { DataStoreWorker(store, transform, null).invoke(Scope(coroutineContext)) }

    private fun buffered(upstream: BufferedFlow) = flow<Any?> {
        // coroutineScope keeps the flow from finishing until all work started inside it has ended.
        coroutineScope { DataStoreWorker(this@flow, upstream, null, 1).invoke(Scope(coroutineContext)) }
    }

    @Test
    fun storeReadsAndQueuesUpdates() = runBlocking {
        val store = store { 10 }
        val seen = Channel<Any?>(Channel.UNLIMITED)
        val collecting = launch { data(store).collect(seen::send) }
        // The first value comes from the read block: 10.
        assertEquals(10, seen.receive())
        // Each update returns the new value, and the collector sees that same value: 10 + 5 = 15,
        // then 15 * 2 = 30.
        assertEquals(listOf(15, 15), listOf(update(store) { it as Int + 5 }, seen.receive()))
        assertEquals(listOf(30, 30), listOf(update(store) { it as Int * 2 }, seen.receive()))
        collecting.cancel()
        collecting.join()
        // Once collection is cancelled, the active collector count is expected back at zero.
        assertEquals(0, store.collectors.get())
    }

    @Test
    fun storeErrors() {
        val store = store { 10 }
        // A throwing transform fails only its own update; the stored 10 stays, so the next +1
        // gives 11.
        assertThrows(IOException::class.java) { update(store) { throw IOException() } }
        assertEquals(11, update(store) { it as Int + 1 })
        // A store whose read fails passes that IOException on to a data collector.
        assertThrows(IOException::class.java) { runBlocking { data(store { throw IOException() }).toList() } }
        store.scope.cancel()
        // After the scope is cancelled, updates fail with CancellationException.
        assertThrows(CancellationException::class.java) { update(store) { it } }
    }

    @Test
    fun bufferedFlowDeliversAndFails() = runBlocking {
        // All three items arrive in order through the buffer.
        assertEquals(listOf(1, 2, 3), buffered(BufferedFlow(flowOf(1, 2, 3))).toList())
        val seen = mutableListOf<Any?>()
        // Items emitted before an upstream error still reach the collector, and the error then
        // ends the collection.
        assertThrows(IOException::class.java) { runBlocking { buffered(BufferedFlow(flow { emit(9); throw IOException() })).toList(seen) } }
        assertEquals(listOf(9), seen)
    }

    @Test
    fun layoutTracking() = runBlocking {
        // A fully set-up activity gives real window metrics to report.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val backend = DeviceBackend()
        // BUFFERED capacity lets the backend's callbacks send without a receiver waiting at that
        // moment.
        val producer = ProducingJob(coroutineContext, Channel(Channel.BUFFERED))
        producer.start(StartMode.DEFAULT, producer, DataStoreWorker(LayoutInfoSource(backend), activity, null, 0))
        // Each item read triggers backend.update, which reports the bounds again; take(2) then
        // stops collecting, and leaving emitAllFrom cancels the channel.
        val seen = flow { FlowEmission.emitAllFrom(this, producer, true) }.onEach { backend.update() }.take(2).toList()
        // yield gives the producer coroutine a turn to finish its cleanup before the check.
        yield()
        val bounds = activity.windowManager.currentWindowMetrics.bounds
        // Two reports of the current bounds are expected, with no consumer left registered.
        assertEquals(listOf(bounds, bounds, true), seen + backend.registered.isEmpty())
    }

    @Test
    fun listReport() = runBlocking {
        // Formats the three items as a list and logs the result under the given tag.
        DataStoreWorker(Reporter(ListFormatter.getInstance()), listOf("apples", "pears", 3), "fruit", null).invoke(null)
        // The expected message is a fixed prefix string followed by the English list form, with
        // the number 3 rendered as text.
        assertEquals(listOf("VGhpcyBpcyB0aGUgcHJlZml4IGZvciBhIGxpc3Qu" + "apples, pears, and 3"), ShadowLog.getLogsForTag("fruit").map { it.msg })
    }

    @Test
    fun streamReplacement() = runBlocking {
        val file = File.createTempFile("stream", null)
        val owner = StreamOwner(file)
        val handles = mutableListOf<Any?>()
        // Variant 3 puts a new stream in the owner on each call and passes a handle to the sink.
        val replace = DataStoreWorker(owner, Sink { handles.add(it) }, null, 3)
        replace.invoke(null)
        val first = owner.output!!
        first.write("one\n".toByteArray())
        replace.invoke(null)
        // Putting in a new stream closed the previous one, so writing to it fails.
        assertThrows(IOException::class.java) { first.write(1) }
        owner.output!!.write("two\n".toByteArray())
        // Both writes append to the same file, and the second handle reported matches the current
        // stream's descriptor.
        assertEquals(listOf("one\ntwo\n", owner.handle), listOf(file.readText(), handles[1]))
    }

    @Test
    fun scopedCount() = runBlocking {
        val owner = ScopeOwner()
        val holder = CounterHolder()
        val seen = mutableListOf<Any?>()
        owner.events.subscribe { seen.add(it) }
        val scope = ActiveScope(Dispatchers.Default) { seen.add(it) }
        // Three tagged runs while the scope is open: two with notification and one quiet.
        for ((tag, notify) in listOf("alpha" to true, null to true, "quiet" to false)) ScopedCountLambda(holder, owner, tag, notify).invoke(scope)
        // Marking the scope closed makes the next run return null.
        scope.closed.set(true)
        // After these four calls, the counter is expected to read 4.
        assertEquals(listOf(null, 4), listOf(ScopedCountLambda(holder, owner, "late", true).invoke(scope), holder.value))
        // Expected events carry the tag, its hash (0 for null) and a running count of notifying
        // runs: 1 for alpha, then 2 for null.
        val events = listOf(ScopedChangeEvent("alpha", "alpha".hashCode(), 1), ScopedChangeEvent(null, 0, 2))
        // Each open run's work records its tag, and a notifying run then posts its event; the
        // quiet run posts nothing, and the late run records nothing at all.
        assertEquals(listOf("alpha", events[0], null, events[1], "quiet"), seen)
    }

    @Test
    fun cachedSetting() = runBlocking {
        // Builds the cache task for a variant and key, using the application context.
        val run: suspend (Int, String) -> Any? = { variant, key ->
            CacheTaskLambda(variant, key, AppContextHolder(RuntimeEnvironment.getApplication())).invoke()
        }
        // Expected results in order: 8 for the first variant-1 theme call, 1 for the variant-2
        // call and for the repeated variant-1 call, and 2 for font.
        assertEquals(listOf(8, 1, 1, 2), listOf(run(1, "theme"), run(2, "theme"), run(1, "theme"), run(7, "font")))
    }
}
