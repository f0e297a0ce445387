/*
 * Contract for layout sources: register delivers an activity's values to a consumer through an
 * executor, and unregister stops that delivery.
 */
package app.layout

import android.app.Activity
import java.util.concurrent.Executor
import java.util.function.Consumer

interface LayoutBackend {
    fun register(activity: Activity, executor: Executor, consumer: Consumer<Any?>)

    fun unregister(consumer: Consumer<Any?>)
}
