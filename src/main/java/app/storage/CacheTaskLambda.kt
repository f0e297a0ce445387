/*
 * Resolves the cache storage for a held context, then awaits either a load task or a write task,
 * chosen by variant.
 */
package app.storage

import app.keys.CacheKey
import app.scope.ScopeCacheStorage
import app.tasks.CacheLoadTask
import app.flow.TaskRunner

class CacheTaskLambda(
    private val variant: Int,
    private val key: String,
    private val holder: AppContextHolder
) {
    suspend fun invoke(): Any? {
        val cacheKey = CacheKey(key)
        val context = holder.context
        val hub = ContextRegistry.forContext(context)
        // The cast throws if the registry's store is not a ScopeCacheStorage.
        val storage = hub.store as ScopeCacheStorage
        
        // Variant 1 loads, and every other value writes, not only 0, 2 or 3, so variant 7 writes
        // in mode 2.
        return when (variant) {
            1 -> {
                TaskRunner.await(
                    CacheLoadTask(storage.dataFlow(), cacheKey, holder, 8)
                )
            }
            
            else -> {
                // Variants 0, 2 and 3 use write modes 0, 1 and 2.
                val mode = when (variant) {
                    0 -> 0
                    2 -> 1
                    else -> 2
                }
                TaskRunner.await(
                    CacheWriteTask(storage.dataFlow(), cacheKey, mode)
                )
            }
        }
    }
}
