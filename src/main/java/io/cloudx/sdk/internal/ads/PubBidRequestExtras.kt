package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.coercePubBidRequestExtra

import java.util.concurrent.ConcurrentHashMap

/**
 * Publisher-supplied bid-request extras.
 *
 * Thread-safe: all access is backed by a [ConcurrentHashMap] so reads/writes from
 * arbitrary coroutine dispatchers are safe.
 */
internal class PubBidRequestExtras {

    private val logger = CXLogger.forComponent("PubBidRequestExtras")

    private val map = ConcurrentHashMap<String, Any>()

    /**
     * Set or remove a local extra by [key].
     *
     * - A blank [key] is logged as a warning and ignored.
     * - Passing `null` as [value] **removes** the key from the map.
     * - Values that cannot be coerced are not stored.
     */
    fun set(key: String, value: Any?) {
        // Keys made only of whitespace are rejected too.
        if (key.isBlank()) {
            logger.w("Ignoring local extra parameter with empty key")
            return
        }
        // Null means removal, since ConcurrentHashMap cannot hold null values.
        if (value == null) {
            map.remove(key)
            return
        }
        // If coercion fails, any earlier value under this key is kept, not removed.
        val coerced = coercePubBidRequestExtra(key, value, logger) ?: return
        map[key] = coerced
    }

    /**
     * Snapshot of all extras set so far, returned as a defensive [HashMap] copy.
     */
    fun snapshot(): Map<String, Any> = HashMap(map)
}
