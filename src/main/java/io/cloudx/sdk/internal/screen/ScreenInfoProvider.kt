/*
 * Reports the current screen size and density from the context's resources, with a shared instance
 * handed out through ContextSingleton.
 */
package io.cloudx.sdk.internal.screen

import android.content.Context
import io.cloudx.sdk.internal.util.ContextSingleton

internal data class ScreenInfo(val widthPx: Int, val heightPx: Int, val densityDpi: Int, val density: Float)

/** The screen size and density, read from the display metrics on every call. */
internal class ScreenInfoProvider(private val context: Context) {

    /**
     * Metrics are read on each call and not cached, so a rotation shows up in the next result.
     */
    fun getScreenInfo(): ScreenInfo = context.resources.displayMetrics.let {
        ScreenInfo(it.widthPixels, it.heightPixels, it.densityDpi, it.density)
    }

    companion object {
        private val singleton = ContextSingleton { ScreenInfoProvider(it) }
        fun instance(context: Context): ScreenInfoProvider = singleton.get(context)
    }
}
