/*
 * Keeps one registry per Android Context, created on first request. The map holds its keys weakly,
 * so a context that nothing else references can lose its entry. CacheWriteTask stores its mode
 * under a key in a map held by a state flow, and returns that mode.
 */
package app.storage

import android.content.Context
import app.flow.StateHolder
import app.keys.CacheKey
import app.scope.ScopeCacheStorage
import kotlinx.coroutines.flow.update
import java.util.WeakHashMap

class AppContextHolder(val context: Context)

class ContextRegistry(val store: Any) {
    companion object {
        private val registries = WeakHashMap<Context, ContextRegistry>()

        fun forContext(context: Context) =
            synchronized(registries) { registries.getOrPut(context) { ContextRegistry(ScopeCacheStorage()) } }
    }
}

class CacheWriteTask(val data: StateHolder, val key: CacheKey, val mode: Int) : suspend () -> Any? {
    /**
     * update retries the copy-and-add if another writer changed the map in the meantime; an
     * existing key is overwritten with the new mode.
     */
    override suspend fun invoke(): Any? = mode.also { data.update { it as Map<*, *> + (key to mode) } }
}
