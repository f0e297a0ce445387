/*
 * Keys cached values by name; data class equality makes two keys with equal names the same map
 * key.
 */
package app.keys

data class CacheKey(val name: String)
