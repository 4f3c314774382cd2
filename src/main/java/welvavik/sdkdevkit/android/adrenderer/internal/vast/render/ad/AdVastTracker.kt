/*
 * Sends VAST tracking URL lists through VastTracker, starting from an AdVastTrackerState and
 * saving back into one. The impression, close and click lists are sent at most once per list:
 * after tracking, the field is set to null, so later calls do nothing. saveState then records
 * these as null, so a tracker rebuilt from that state skips them too. Error URLs are never cleared
 * and are sent again on every trackError call.
 */
package welvavik.sdkdevkit.android.adrenderer.internal.vast.render.ad

import welvavik.sdkdevkit.android.adrenderer.internal.StateSaver
import welvavik.sdkdevkit.android.adrenderer.internal.vast.VastTracker
import welvavik.sdkdevkit.android.adrenderer.internal.vast.model.VastError

/**
 * Holds urls that were not invoked yet.
 * And, non url - part of protocol - tracks
 */
class AdVastTracker internal constructor(
    adVastTrackerState: AdVastTrackerState,
    private val vastTracker: VastTracker = VastTracker(),
) : StateSaver<AdVastTrackerState> {
    private var impressions: List<String>? = adVastTrackerState.impressions
    private var close: List<String>? = adVastTrackerState.close
    private val errors: List<String>? = adVastTrackerState.errors
    private var clicks: List<String>? = adVastTrackerState.clicks

    override suspend fun saveState(): AdVastTrackerState {
        return AdVastTrackerState(impressions, close, errors, clicks)
    }

    fun trackClick(
        contentPlayHead: Int? = null,
        assetUri: String? = null
    ) {
        clicks?.let { uris ->
            vastTracker.track(uris, null, contentPlayHead, assetUri)
            clicks = null
        }
    }

    fun trackClose() {
        close?.let { uris ->
            vastTracker.track(uris)
            close = null
        }
    }

    fun trackError(error: VastError? = null) {
        errors?.let { uris ->
            vastTracker.track(uris, error = error)
        }
    }

    /**
     * Returns true only when impressions were still pending and have now been sent; false if they
     * were already sent or there were none.
     */
    fun trackImpression(): Boolean {
        return impressions?.let { uris ->
            vastTracker.track(uris)
            impressions = null
            true
        } ?: false
    }
}
