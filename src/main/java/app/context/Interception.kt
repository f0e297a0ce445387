/*
 * Exposes the coroutine context key of the continuation interceptor, which looks up a context's
 * dispatcher element.
 */
package app.context

import kotlin.coroutines.ContinuationInterceptor

object Interception {
    val KEY = ContinuationInterceptor
}
