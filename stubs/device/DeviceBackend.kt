// Stand-in for the device's window layout service: reports an activity's bounds on register and update().
package device

import android.app.Activity
import app.layout.LayoutBackend
import java.util.concurrent.Executor
import java.util.function.Consumer

class DeviceBackend : LayoutBackend {
    val registered = LinkedHashMap<Consumer<Any?>, () -> Unit>()

    override fun register(activity: Activity, executor: Executor, consumer: Consumer<Any?>) {
        registered[consumer] = { executor.execute { consumer.accept(activity.windowManager.currentWindowMetrics.bounds) } }
        registered.getValue(consumer)()
    }

    override fun unregister(consumer: Consumer<Any?>) {
        registered.remove(consumer)
    }

    fun update() = registered.values.forEach { it() }
}
