/*
 * Logs messages at info level under a tag, and checks stored states by version. ListenerTask
 * returns true only for a LoadedState whose version is at most the captured one; with a captured
 * version of 5, version 3 gives true and version 6 gives false.
 */
package app.reporting

import android.icu.text.ListFormatter
import android.util.Log
import app.store.LoadedState
import kotlin.coroutines.Continuation

class Reporter(val formatter: ListFormatter) {
    companion object {
        fun send(reporter: Reporter, tag: String, message: String) = Log.i(tag, message)
    }
}

class ListenerTask(val state: LoadedState, continuation: Continuation<*>?, val variant: Int) : suspend (Any?) -> Any? {
    override suspend fun invoke(value: Any?): Any? = value is LoadedState && value.version <= state.version
}
