// Stand-in for Unity Ads' metadata store (com.unity3d.ads.metadata.MetaData): privacy values the app
// commits for the SDK.
package com.unity3d.ads.metadata

import android.content.Context

class MetaData(private val context: Context) {
    private val pending = mutableMapOf<String, Any>()

    fun set(key: String, value: Any) { pending[key] = value }

    fun commit() { committed.putAll(pending) }

    companion object {
        /** Every value committed so far. */
        @JvmStatic val committed: MutableMap<String, Any> = java.util.concurrent.ConcurrentHashMap()
    }
}
