package io.cloudx.sdk.internal.ads.banner

import android.os.SystemClock
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

/**
 * A refresh countdown that runs only while auto-refresh is on and the banner is visible (or the
 * visibility check is bypassed, e.g. after a failed load).
 */
internal class BannerSuspendableTimer(bannerVisibility: StateFlow<Boolean>) {

    private val autoRefresh = MutableStateFlow(true)
    private val bypass = MutableStateFlow(false)
    private val counting = combine(autoRefresh, bannerVisibility, bypass) { on, visible, bypass -> on && (visible || bypass) }

    var bypassVisibilityCheck: Boolean
        get() = bypass.value
        set(value) { bypass.value = value }

    fun isAutoRefreshEnabled(): Boolean = autoRefresh.value

    fun resume() { autoRefresh.value = true }

    fun pause() { autoRefresh.value = false }

    /** Suspends until [millis] of counting time have passed. */
    suspend fun awaitTimeout(millis: Long) {
        var remaining = millis
        while (remaining > 0) {
            counting.first { it }
            val start = SystemClock.elapsedRealtime()
            withTimeoutOrNull(remaining) { counting.first { !it } } ?: return
            remaining -= SystemClock.elapsedRealtime() - start
        }
    }

    fun destroy() = pause()
}
