/*
 * Wraps a network native ad adapter so that its listener callbacks become coroutine events on a
 * main-thread scope, and turns loading into a suspending result. The adapter is built once, with a
 * listener that reports clicks, errors and impressions to the lifecycle tracker and then emits one
 * wrapper event per callback. load starts waiting on those events before asking the adapter to
 * load, so the first loaded or error event decides success or failure. destroy cancels the scope
 * and then destroys the adapter.
 */
package io.cloudx.sdk.internal.ads.nativead

import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAd
import io.cloudx.sdk.adapter.CloudXNativeAdAdapter
import io.cloudx.sdk.adapter.CloudXNativeAdAdapterListener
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

internal class NativeAdapterWrapperImpl(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val placement: String?,
    private val adLifecycleTracker: AdLifecycleTracker,
    auctionPayload: String,
    bidPayload: String,
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
    createNativeAdapter: (CloudXNativeAdAdapterListener) -> CloudXNativeAdAdapter
) : NativeAdapterWrapper {

    /**
     * Set only inside the scope when the adapter reports a loaded ad. It stays null until then and
     * is never cleared.
     */
    override var loadedNativeAd: CloudXNativeAd? = null
        private set

    override val nativeAd: CloudXNativeAd?
        get() = loadedNativeAd

    override val adValues: Map<String, String> =
        cloudXAdValues(auctionPayload, bidPayload, arbiterAuctionPayload, arbiterBidPayload)

    private val scope = ThreadUtils.createMainScope("NativeAdapterWrapper")

    /**
     * Has no replay, so an event emitted while nothing is collecting is dropped; load depends on
     * subscribing first.
     */
    private val _event: MutableSharedFlow<NativeAdapterWrapperEvent> = MutableSharedFlow()
    /**
     * Holds only the most recent error, and is updated after the matching Error event has been
     * emitted.
     */
    private val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)
    override val event: SharedFlow<NativeAdapterWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    /**
     * Property initializers run in order, so scope and the flows already exist when the listener
     * is created here.
     */
    private val nativeAdapter = createNativeAdapter(createAdapterListener())

    private fun createAdapterListener(): CloudXNativeAdAdapterListener {
        return object : CloudXNativeAdAdapterListener {
            override fun onAdClosed(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Closed)
                }
            }

            override fun onAdClicked(extraInfo: Bundle?) {
                // Tracking runs synchronously on the caller's thread, before the event is emitted
                // inside the scope.
                adLifecycleTracker.trackClick()
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Click)
                }
            }

            override fun onAdError(
                error: CloudXError,
                extraInfo: Bundle?
            ) {
                adLifecycleTracker.trackError(error)
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Error(error))
                    _lastErrorEvent.value = error
                }
            }

            override fun onAdExpired(extraInfo: Bundle?) {
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Expired)
                }
            }

            override fun onAdImpression(extraInfo: Bundle?) {
                adLifecycleTracker.trackImpression()
                scope.launch {
                    _event.emit(NativeAdapterWrapperEvent.Impression(extraInfo))
                }
            }

            override fun onNativeAdLoaded(
                nativeAd: CloudXNativeAd,
                extraInfo: Bundle?
            ) {
                scope.launch {
                    // Assigned before emitting, so a collector that reacts to NativeAdLoaded
                    // already sees nativeAd.
                    loadedNativeAd = nativeAd
                    _event.emit(NativeAdapterWrapperEvent.NativeAdLoaded(nativeAd, extraInfo))
                }
            }
        }
    }

    override fun destroy() {
        // Cancelling first drops any emits still pending from late callbacks.
        scope.cancel()
        nativeAdapter.destroy()
    }

    override suspend fun load(): CXResult<Unit> {
        // Wait for the first terminal load outcome: loaded or error.
        val evtJob = scope.async {
            event.first {
                it is NativeAdapterWrapperEvent.NativeAdLoaded ||
                        it is NativeAdapterWrapperEvent.Error
            }
        }

        // The wait is already set up when load is called, so a loaded or error event from the
        // adapter has a subscriber to reach.
        nativeAdapter.load(AdapterParamsFactory.createLoadParams())

        // If destroy cancels the scope during this wait, await throws a cancellation rather than
        // returning a result.
        return evtJob.await().let {
            // Because of the filter above, any non-error event here is NativeAdLoaded; for
            // example, a Click or Expired event arriving first is skipped.
            if (it is NativeAdapterWrapperEvent.Error) {
                it.error.toFailure()
            } else {
                Unit.toSuccess()
            }
        }
    }
}
