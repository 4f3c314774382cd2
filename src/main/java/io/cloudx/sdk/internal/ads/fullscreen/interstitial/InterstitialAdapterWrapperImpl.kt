/*
 * Wraps one network interstitial adapter. It builds the adapter with a listener that turns each
 * adapter callback into an event on a shared flow, and reports clicks, impressions and errors to
 * the lifecycle tracker along the way. load() subscribes to that flow before asking the adapter to
 * load, then suspends until the first Load or Error event and maps it to a result. show() stores
 * placement and custom data first, so later click and impression callbacks report them. destroy()
 * cancels the main scope, so events launched after it are not emitted.
 */
package io.cloudx.sdk.internal.ads.fullscreen.interstitial

import android.app.Activity
import android.os.Bundle

import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXInterstitialAdapter
import io.cloudx.sdk.adapter.CloudXInterstitialAdapterListener
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.ThreadUtils

import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

internal class InterstitialAdapterWrapperImpl(

    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,

    private val adLifecycleTracker: AdLifecycleTracker,
    private val trackPlacementAndCustomData: (placement: String?, customData: String?) -> Unit,

    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,

    createInterstitialAdapter: (listener: CloudXInterstitialAdapterListener) -> CloudXInterstitialAdapter

    ) : InterstitialAdapterWrapper {

    override val adFormat = CloudXAdFormat.INTERSTITIAL

    override val adValues = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload,
    )

    private val scope = ThreadUtils.createMainScope("InterstitialAdapterWrapper")

    /**
     * With no replay or buffer, an event emitted while nobody collects is dropped. That is why
     * load() subscribes before calling the adapter.
     */
    private val _event = MutableSharedFlow<InterstitialAdapterWrapperEvent>()

    override val event: SharedFlow<InterstitialAdapterWrapperEvent> = _event
    /**
     * Only onAdError writes this, after emitting the Error event, and nothing here clears it back
     * to null.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    override var placement: String? = null
        private set(value) {
            field = value
        }

    private var customData: String? = null

    /**
     * This must stay below scope and the flows, because the listener uses them. A callback fired
     * during creation would otherwise touch fields that are not yet set.
     */
    private val interstitialAdapter: CloudXInterstitialAdapter = createInterstitialAdapter(createAdapterListener())

    private fun createAdapterListener(): CloudXInterstitialAdapterListener =
        object : CloudXInterstitialAdapterListener {
            override fun onAdClicked(extraInfo: Bundle?) {
                // Reports the placement and custom data from the latest show(), or null for both
                // if show() was never called.
                adLifecycleTracker.trackClick(placement, customData)
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Click) }
            }

            override fun onAdDisplayed(extraInfo: Bundle?) {
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Show) }
            }

            override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(InterstitialAdapterWrapperEvent.Error(error))
                    _lastErrorEvent.value = error
                }
            }

            override fun onAdHidden(extraInfo: Bundle?) {
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Hide) }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression(placement, customData)
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Impression) }
            }

            override fun onAdLoaded(extraInfo: Bundle?) {
                scope.launch { _event.emit(InterstitialAdapterWrapperEvent.Load) }
            }
        }

    override fun destroy() {
        // Cancelling the scope also cancels a pending load(), so its await throws
        // CancellationException instead of returning a result.
        scope.cancel()
        interstitialAdapter.destroy()
    }

    override val isAdReady: Boolean get() = interstitialAdapter.isAdReady()

    override suspend fun load(): CXResult<Unit> {
        // Start waiting for the load result before asking the adapter to load.
        val evtJob = scope.async {
            // Show, Click, Hide and Impression events are skipped here. The first Load or Error
            // decides the outcome.
            event.first { it is InterstitialAdapterWrapperEvent.Load || it is InterstitialAdapterWrapperEvent.Error }
        }

        interstitialAdapter.load(AdapterParamsFactory.createLoadParams())

        // Only Load or Error can arrive, so the else branch means a Load event.
        return when (val evt = evtJob.await()) {
            is InterstitialAdapterWrapperEvent.Error -> evt.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Set before the adapter shows, so a callback fired during show() already sees these
        // values.
        this.placement = placement
        this.customData = customData

        trackPlacementAndCustomData(placement, customData)

        interstitialAdapter.show(AdapterParamsFactory.createShowParams(activity))
    }
}
