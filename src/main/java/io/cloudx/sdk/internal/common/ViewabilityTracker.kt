/*
 * Measures how much of a view is on screen by polling it in a coroutine and publishing each
 * measurement to a state flow. The viewability and qualified-impression flows are derived from
 * that state. The loop remembers when the current run of at least 50% exposure began and sets a
 * qualified flag once the run lasts 1000 ms; dropping below 50% resets the run. The flag is never
 * reset to false, so each collector of qualifiedImpression receives at most one value.
 */
package io.cloudx.sdk.internal.common

import android.graphics.Rect
import android.view.View
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/** The on-screen part of a view: percent of its area and the visible rectangle in px. */
internal data class ViewExposure(val exposedPercentage: Float, val visibleRectangle: VisibleRectangle) {
    data class VisibleRectangle(val x: Int, val y: Int, val width: Int, val height: Int)

    companion object {
        val none = ViewExposure(0f, VisibleRectangle(0, 0, 0, 0))
    }
}

/** Watches a view's exposure; a qualified impression is ≥ 50 % on screen for 1 s in a row. */
internal interface ViewabilityTracker {
    val isViewable: Flow<Boolean>
    val exposure: Flow<ViewExposure>
    val qualifiedImpression: Flow<Unit>
    fun destroy()
}

/** Polls the view on [scope] (main) every [pollMillis] ms until destroy() or the scope ends. */
internal fun View.createViewabilityTracker(scope: CoroutineScope, pollMillis: Long = 200): ViewabilityTracker =
    PollingViewabilityTracker(this, scope, pollMillis)

private class PollingViewabilityTracker(
    private val view: View,
    scope: CoroutineScope,
    pollMillis: Long,
) : ViewabilityTracker {
    private val state = MutableStateFlow(ViewExposure.none)
    private val qualified = MutableStateFlow(false)

    private val job: Job = scope.launch {
        // -1 means "not currently in a run of at least 50% exposure".
        var visibleSince = -1L
        while (isActive) {
            val current = measure()
            state.value = current
            val now = System.currentTimeMillis()
            if (current.exposedPercentage >= 50f) {
                if (visibleSince < 0) visibleSince = now
                // Example: with 200 ms polling and a run starting at t=0, the flag is set at the
                // poll where now minus the start time first reaches 1000, around t=1000.
                if (now - visibleSince >= 1000) qualified.value = true
            } else {
                visibleSince = -1L
            }
            delay(pollMillis)
        }
    }

    private fun measure(): ViewExposure {
        // The area is computed as a Long, so width times height cannot overflow Int. A view with
        // zero area counts as not exposed.
        val area = view.width.toLong() * view.height
        if (!view.isAttachedToWindow || !view.isShown || view.windowVisibility != View.VISIBLE || area <= 0) return ViewExposure.none
        val rect = Rect()
        if (!view.getGlobalVisibleRect(rect)) return ViewExposure.none
        // Example: a 100×200 view with a 100×50 visible rectangle gives 5000 × 100 / 20000 = 25%.
        val percent = (rect.width().toLong() * rect.height() * 100f / area).coerceIn(0f, 100f)
        val location = IntArray(2).also { view.getLocationInWindow(it) }
        // The rectangle's origin is the global visible rectangle's top-left corner minus the
        // view's location in its window.
        return ViewExposure(percent, ViewExposure.VisibleRectangle(rect.left - location[0], rect.top - location[1], rect.width(), rect.height()))
    }

    override val exposure: Flow<ViewExposure> = state
    // Any exposure above 0% counts as viewable here, unlike the 50% threshold used for
    // qualification.
    override val isViewable: Flow<Boolean> = state.map { it.exposedPercentage > 0f }.distinctUntilChanged()
    override val qualifiedImpression: Flow<Unit> = qualified.filter { it }.map { }

    override fun destroy() = job.cancel()
}
