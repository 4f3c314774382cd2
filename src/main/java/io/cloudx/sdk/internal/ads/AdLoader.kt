/*
 * Loads one ad for an ad unit: it runs an auction through the coordinator, then tries the ranked
 * bids in order, creating each bid's adapter and loading it under a timeout until one succeeds. A
 * failed bid's wrapper is destroyed and reported as a technical-error loss; on success the lower
 * bids are reported as lost to a higher bid and the loaded wrapper is returned. Each auction that
 * succeeds ends with one AuctionResult, filled or not, on a companion flow shared by all loaders.
 * The latest auction's telemetry context and payload are kept so its event de-duplication can be
 * cleared later.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Runs one auction per [load], then loads the ranked bids in turn until one adapter loads within
 * [adapterLoadTimeoutMillis]; reports the winner and the losers to win/loss and event telemetry.
 */
internal class AdLoader<T : CXAdapterWrapper>(
    private val adUnitId: String,
    private val adUnitName: String,
    private val auctionCoordinator: AuctionCoordinator<T>,
    private val adapterLoadTimeoutMillis: Int,
    private val winLossTracker: WinLossTracker,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTracker: MetricsTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val adType: AdType,
) {
    private val logger = CXLogger.forAdUnit("AdLoader", adUnitId)

    /** The telemetry context and auction payload of the latest auction. */
    data class AuctionSnapshot(val context: TelemetryAuctionContext?, val auctionPayload: String?)

    @Volatile
    var lastAuctionSnapshot = AuctionSnapshot(null, null)
        private set

    /**
     * The start time goes to the coordinator unchanged.
     */
    suspend fun load(loadStartTimeMs: Long = 0L): CXResult<T> {
        val auction = when (val result = auctionCoordinator.runAuction(loadStartTimeMs)) {
            is CXResult.Success -> result.value
            is CXResult.Failure -> {
                // The failure is returned as is, with no snapshot update and no AuctionResult, so
                // the snapshot still describes the previous auction.
                logger.w("Auction failed: ${result.error.formattedMessage}")
                return result
            }
        }
        val auctionId = auction.auctionId
        val context = TelemetryAuctionContext(auctionId, adUnitId, adType.name, adUnitName)
        // A missing payload becomes an empty string so every telemetry call gets a non-null value.
        val auctionPayload = auction.bidResponse.auctionPayload ?: ""
        lastAuctionSnapshot = AuctionSnapshot(context, auctionPayload)

        val bids = auction.rankedBids
        // Each loss goes to both win/loss and event telemetry with the same reason and error.
        fun lose(bid: Bid, reason: LossReason, error: CloudXError? = null) {
            winLossTracker.sendEvent(auctionId, bid, BidLifecycleEvent.LOSS, reason, error)
            eventTelemetryTracker.trackLoss(context, auctionPayload, bid.bidPayload, reason, error)
        }
        for ((index, rankedBid) in bids.withIndex()) {
            val bid = rankedBid.bid
            // Declared outside the try so the catch blocks can destroy an adapter that was created
            // before loading threw or was cancelled.
            var wrapper: T? = null
            val result: CXResult<T> = try {
                val created = rankedBid.createAdapter().also { wrapper = it }
                // On timeout withTimeoutOrNull cancels the load and yields null, which becomes an
                // ADAPTER_TIMEOUT failure; with a 5000 ms limit, a load still pending at 5 s is
                // abandoned and the next bid is tried.
                val loaded = withTimeoutOrNull(adapterLoadTimeoutMillis.toLong()) { created.load() }
                    ?: CloudXErrorCode.ADAPTER_TIMEOUT.toFailure("Adapter load timed out after ${adapterLoadTimeoutMillis}ms")
                // Replaces the adapter's Unit result with the wrapper itself.
                loaded.map { created }
            } catch (e: CancellationException) {
                // The caller was cancelled (e.g. destroyed) during the load.
                wrapper?.destroy()
                // CancellationException is itself an Exception, so this clause must come before
                // the general one; rethrowing lets the caller's cancellation end the loop instead
                // of counting as a bid failure.
                throw e
            } catch (e: Exception) {
                logger.e("Adapter failed for ${bid.adNetwork}", e)
                // Any other exception from creating or loading counts as a failure of this bid
                // only, and the loop moves on.
                CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toFailure(e.message, e)
            }
            when (result) {
                is CXResult.Success -> {
                    logger.d("Bid of ${bid.adNetwork} (rank ${bid.rank}) loaded")
                    winLossTracker.sendEvent(auctionId, bid, BidLifecycleEvent.LOAD_SUCCESS, LossReason.BID_WON)
                    eventTelemetryTracker.trackLoadSuccess(context, auctionPayload, bid.bidPayload)
                    // With four bids and the one at index 1 loading, the bids at indexes 2 and 3
                    // are reported as LOST_TO_HIGHER_BID; index 0 was already reported as a
                    // technical error.
                    bids.drop(index + 1).forEach { lose(it.bid, LossReason.LOST_TO_HIGHER_BID) }
                    _auctionResults.tryEmit(AuctionResult(adType, auctionId, adUnitId, filled = true))
                    return result
                }
                is CXResult.Failure -> {
                    // Only the winning wrapper stays alive; each failed one is destroyed before
                    // the next bid is tried.
                    wrapper?.destroy()
                    logger.w("Bid of ${bid.adNetwork} (rank ${bid.rank}) failed: ${result.error.formattedMessage}")
                    lose(bid, LossReason.TECHNICAL_ERROR, result.error)
                }
            }
        }
        _auctionResults.tryEmit(AuctionResult(adType, auctionId, adUnitId, filled = false))
        // The message tells an empty auction from one whose bids all failed; three failing bids
        // give "No bid of 3 loaded".
        return CloudXErrorCode.NO_FILL.toFailure(
            if (bids.isEmpty()) "No bids for ad unit $adUnitId" else "No bid of ${bids.size} loaded"
        )
    }

    fun clearAuctionDedup(auctionId: String) = eventTelemetryTracker.clearAuctionDedup(auctionId)

    /** Clears the event de-duplication of the latest auction. */
    fun clearAuctionDedup() {
        // Does nothing until an auction has succeeded, since the context is null before then.
        lastAuctionSnapshot.context?.auctionId?.let(::clearAuctionDedup)
    }

    companion object {
        /**
         * Shared by every AdLoader of every type. tryEmit never suspends: with no subscriber a
         * result is simply dropped, and with a slow subscriber and 64 buffered results the
         * emission fails and that result is lost.
         */
        private val _auctionResults = MutableSharedFlow<AuctionResult>(extraBufferCapacity = 64)

        /** Every finished auction of every ad unit, filled or not (read by the ILRD tracker). */
        val auctionResults: SharedFlow<AuctionResult> = _auctionResults
    }
}
