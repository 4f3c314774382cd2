/*
 * Reads the MRAID JavaScript template from the app assets once and reuses it on later calls.
 * Double-checked locking on a volatile field ensures concurrent first calls read the asset only
 * once.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader

/**
 * Loads the MRAID JS template from the SDK’s `assets/` directory.
 */
internal object MraidJavaScriptAsset {
    private const val ASSET_NAME = "cloudx_mraid.js"

    @Volatile
    private var cachedTemplate: String? = null

    @Throws(IOException::class)
    fun load(context: Context): String {
        cachedTemplate?.let { return it }
        synchronized(this) {
            cachedTemplate?.let { return it }
            // If opening or reading the asset throws, the cache stays null, so the next call tries
            // again.
            val js = context.assets.open(ASSET_NAME).use { input ->
                BufferedReader(InputStreamReader(input, Charsets.UTF_8)).readText()
            }
            cachedTemplate = js
            return js
        }
    }
}
