/*
 * Sends a companion's click and creative-view tracking URLs at most once each, by handing a list
 * to VastTracker and then setting it to null. saveState reports those nulled lists as empty.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.companion

import welvavik.sdkdevkit.android.adrenderer.internal.StateSaver
import welvavik.sdkdevkit.android.adrenderer.internal.vast.VastTracker

internal class CompanionVastTracker(
    private var clickTracking: List<String>?,
    private var creativeViewTracking: List<String>?,
    private val vastTracker: VastTracker = VastTracker()
) : StateSaver<CompanionVastTrackerState> {

    override suspend fun saveState(): CompanionVastTrackerState {
        return CompanionVastTrackerState(
            clickTracking = clickTracking ?: emptyList(),
            creativeViewTracking = creativeViewTracking ?: emptyList()
        )
    }

    fun trackClick() {
        clickTracking?.let {
            vastTracker.track(it)
            clickTracking = null
        }
    }

    fun trackCreativeView() {
        creativeViewTracking?.let {
            vastTracker.track(it)
            creativeViewTracking = null
        }
    }
}
