/*
 * Wraps one network's rewarded adapter. The adapter is built in init with a listener that reports
 * clicks, impressions, rewards and errors to the lifecycle tracker and re-emits every callback as
 * an event on a main-thread shared flow. load() waits on that flow for the first Load or Error
 * event and turns it into a result. show() first stores the placement and custom data so that
 * later tracking calls carry them. destroy() cancels the scope, so callbacks after it emit no
 * events.
 */
package io.cloudx.sdk.internal.ads.fullscreen.rewarded

import android.app.Activity
import android.os.Bundle
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXRewardedAdapter
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.ads.AdLifecycleTracker
import io.cloudx.sdk.internal.adapter.AdapterParamsFactory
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
 * Internal wrapper for a Rewarded adapter. Forwards adapter callbacks to the lifecycle tracker
 * and re-emits them as [RewardedAdapterWrapperEvent]s.
 */
internal class RewardedAdapterWrapperImpl(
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
    createRewardedAdapter: (listener: CloudXRewardedAdapterListener) -> CloudXRewardedAdapter,
) : RewardedAdapterWrapper {

    override val adFormat: CloudXAdFormat = CloudXAdFormat.REWARDED

    override val adValues: Map<String, String> = cloudXAdValues(
        auctionPayload = auctionPayload,
        bidPayload = bidPayload,
        arbiterAuctionPayload = arbiterAuctionPayload,
        arbiterBidPayload = arbiterBidPayload
    )

    override var placement: String? = null
    private var customData: String? = null

    private val scope = ThreadUtils.createMainScope("RewardedAdapterWrapper")

    private val rewardedAdapter: CloudXRewardedAdapter
    /**
     * With no replay or buffer, emit suspends until every current subscriber has received the
     * event, and events emitted while nobody collects are lost; load() depends on subscribing
     * first for this reason.
     */
    private val _event: MutableSharedFlow<RewardedAdapterWrapperEvent> = MutableSharedFlow()
    /**
     * Holds only the most recent adapter error, or null if none has occurred.
     */
    internal val _lastErrorEvent: MutableStateFlow<CloudXError?> = MutableStateFlow(null)
    override val event: SharedFlow<RewardedAdapterWrapperEvent> = _event
    override val lastErrorEvent: StateFlow<CloudXError?> = _lastErrorEvent

    init {
        // The listener is passed to the factory so the adapter reports back through it from the
        // moment it exists.
        rewardedAdapter = createRewardedAdapter(createAdapterListener())
    }

    private fun createAdapterListener(): CloudXRewardedAdapterListener = object : CloudXRewardedAdapterListener {
        override fun onAdClicked(extraInfo: Bundle?) {
            // Tracking runs synchronously before the event is emitted and uses the placement and
            // custom data from the latest show(), which are null before any show.
            adLifecycleTracker.trackClick(placement = placement, customData = customData)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Click)
            }
        }

        override fun onAdDisplayed(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Show)
            }
        }

        override fun onAdError(
            error: CloudXError,
            extraInfo: Bundle?
        ) {
            adLifecycleTracker.trackError(error)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Error(error))
                // Set only after emit returns, so subscribers see the Error event before the
                // stored error changes.
                _lastErrorEvent.value = error
            }
        }

        override fun onAdHidden(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Hide)
            }
        }

        override fun onAdImpression(extraInfo: Bundle?) {
            adLifecycleTracker.trackImpression(placement = placement, customData = customData)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Impression)
            }
        }

        override fun onAdLoaded(extraInfo: Bundle?) {
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Load)
            }
        }

        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) {
            adLifecycleTracker.trackReward(reward, placement = placement, customData = customData)
            scope.launch {
                _event.emit(RewardedAdapterWrapperEvent.Reward(reward))
            }
        }
    }

    override fun destroy() {
        // After this, a load() still awaiting its outcome gets a CancellationException from
        // await().
        scope.cancel()
        rewardedAdapter.destroy()
    }

    /**
     * Read from the adapter on each access rather than cached.
     */
    override val isAdReady: Boolean get() = rewardedAdapter.isAdReady()

    override suspend fun load(): CXResult<Unit> {
        // Subscribe before loading so the Load/Error event is not missed.
        val outcome = scope.async {
            // Click, Show and other events are skipped. If the adapter never reports Load or
            // Error, load() suspends until the scope is cancelled, since there is no timeout here.
            event.first {
                it is RewardedAdapterWrapperEvent.Load || it is RewardedAdapterWrapperEvent.Error
            }
        }
        rewardedAdapter.load(AdapterParamsFactory.createLoadParams())
        val evt = outcome.await()
        // For example, Error(e) becomes e.toFailure() and Load becomes a Unit success.
        return if (evt is RewardedAdapterWrapperEvent.Error) evt.error.toFailure() else Unit.toSuccess()
    }

    override fun show(activity: Activity, placement: String?, customData: String?) {
        // Stored before the adapter shows, so click, impression and reward callbacks raised during
        // the show are tracked with these values.
        this.placement = placement
        this.customData = customData

        trackPlacementAndCustomData(placement, customData)

        rewardedAdapter.show(
            AdapterParamsFactory.createShowParams(activity)
        )
    }
}
