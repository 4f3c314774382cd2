/*
 * Adapts one network's banner adapter for a single bid to the SDK's banner wrapper. Each adapter
 * callback launches on the wrapper's scope, where it updates the loaded view, the container and
 * the event flow; impression, click and error callbacks also reach the lifecycle tracker at once.
 * load starts waiting on the event flow before asking the adapter to load and turns the first Load
 * or Error into its result. destroy cancels the scope, takes the view out of the container and
 * then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.banner

import android.os.Bundle
import android.view.View
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.cloudXAdValues
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/**
 * Wraps one network's banner adapter for one bid: the view it loads goes into [adViewContainer]
 * and leaves it on destroy; its callbacks become tracker calls and events.
 */
internal class BannerAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val customData: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    private val adViewContainer: CXAdViewContainer,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createAdapter: (CloudXAdViewAdapterListener) -> CloudXAdViewAdapter,
) : BannerAdapterWrapper {

    /**
     * Built once at construction from the auction and bid payloads and the optional arbiter
     * payloads.
     */
    override val adValues = cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    /**
     * All emissions and view changes run in this scope; once destroy cancels it, a callback's
     * launch no longer runs.
     */
    private val scope = ThreadUtils.createMainScope("BannerAdapterWrapper")
    // The view shows (and may count its impression) as soon as it joins the container, before the
    // manager observes this banner; the replay hands it those events.
    private val _event = MutableSharedFlow<BannerAdapterWrapperEvent>(replay = 16)
    override val event: SharedFlow<BannerAdapterWrapperEvent> = _event
    /**
     * Holds only the most recent error, set after its Error event has been emitted.
     */
    private val _lastErrorEvent = MutableStateFlow<CloudXError?>(null)
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent
    private var adView: View? = null

    // Declared below the flows: an adapter may call back while it is being created.
    private val adapter: CloudXAdViewAdapter = createAdapter(object : CloudXAdViewAdapterListener {
        // The view is stored before it joins the container so destroy can remove it, and Load is
        // emitted after, so a finished load means the view is already in place.
        override fun onAdLoaded(view: View, extraInfo: Bundle?) {
            scope.launch {
                adView = view
                adViewContainer.onAdd(view)
                _event.emit(BannerAdapterWrapperEvent.Load)
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            scope.launch { _event.emit(BannerAdapterWrapperEvent.Show) }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            // The tracker is called directly on the callback's thread; only the event emission
            // goes through the scope.
            adLifecycleTracker.trackImpression(placement, customData)
            scope.launch { _event.emit(BannerAdapterWrapperEvent.Impression) }
        }

        override fun onAdClicked(extraInfo: Bundle?) {
            adLifecycleTracker.trackClick(placement, customData)
            scope.launch { _event.emit(BannerAdapterWrapperEvent.Click) }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            scope.launch { _event.emit(BannerAdapterWrapperEvent.Hide) }
        }

        override fun onAdError(error: CloudXError, extraInfo: Bundle?) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(BannerAdapterWrapperEvent.Error(error))
                _lastErrorEvent.value = error
            }
        }
    })

    /** Suspends until the adapter reports its first Load or Error. */
    override suspend fun load(): CXResult<Unit> {
        // Started before the adapter is asked to load, and the replay also hands first any Load or
        // Error emitted before it subscribed, so a fast adapter is not missed.
        val outcome = scope.async {
            event.first { it is BannerAdapterWrapperEvent.Load || it is BannerAdapterWrapperEvent.Error }
        }
        adapter.load(AdapterParamsFactory.createLoadParams())
        // No timeout here, since AdLoader applies one; if the scope is cancelled meanwhile, await
        // throws the cancellation to the caller.
        return when (val evt = outcome.await()) {
            is BannerAdapterWrapperEvent.Error -> evt.error.toFailure()
            else -> Unit.toSuccess()
        }
    }

    override fun destroy() {
        // Cancelling first stops a pending onAdLoaded launch from putting a view back after it was
        // removed.
        scope.cancel()
        adView?.let(adViewContainer::onRemove)
        adView = null
        // The adapter is destroyed last, once its view is detached.
        adapter.destroy()
    }
}
