/*
 * Runs one auction for an ad unit. It builds a bid request payload under a fresh auction ID, sends
 * it to the bid API and records timing metrics and tracking parameters. On success it turns the
 * response into bids sorted by rank. The order is fixed: the LoadToBid metric, then payload
 * creation, then BidToAuction, then the timed bid request. After that the resolver values are
 * stored, then both bid-request events fire. Bid API failures are returned unchanged.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidResponse
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.randomUUID

import kotlin.time.measureTimedValue

internal class AuctionCoordinator<T : CXAdapterWrapper>(
    private val appKey: String,
    private val bidSignalsProvider: BidSignalsProvider,
    private val bidRequestParams: BidSignalsProvider.Params,
    private val bidApi: BidApi,
    private val eventTracker: EventTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val adUnitName: String? = null,
    private val createAdapter: suspend (AdapterParams) -> T,
) {
    private val logger = CXLogger.forComponent("AuctionCoordinator")

    /**
     * @param loadStartTimeMs start time in [System.currentTimeMillis] milliseconds, or
     * `0`. When positive, [TelemetryMetric.LoadToBid] is emitted before
     * [BidSignalsProvider.createBidRequestPayload].
     */
    suspend fun runAuction(
        loadStartTimeMs: Long = 0L,
    ): CXResult<AuctionResponse<T>> {
        // One ID per call keys the payload, the resolver values, both events and every
        // AdapterParams built for this auction.
        val auctionId: String = randomUUID()
        // Skipped for the default 0. For example, a start of 1000 and a current time of 1250
        // reports 250.
        if (loadStartTimeMs > 0L) {
            metricsTelemetryTracker.track(
                TelemetryMetric.LoadToBid(System.currentTimeMillis() - loadStartTimeMs),
            )
        }
        val startMs = System.currentTimeMillis()
        val bidRequestPayload = bidSignalsProvider.createBidRequestPayload(bidRequestParams, auctionId)
        // This covers only the time spent building the payload.
        metricsTelemetryTracker.track(
            TelemetryMetric.BidToAuction(System.currentTimeMillis() - startMs),
        )
        // The duration is measured whether the request succeeds or fails, so the response time is
        // stored in both cases.
        val bidResponseResult = measureTimedValue { bidApi.requestBid(appKey, bidRequestPayload) }
        val bidResponse = bidResponseResult.value
        val responseTimeMillis = bidResponseResult.duration.inWholeMilliseconds

        // Store Telemetry Event Tracker Params
        trackingFieldResolver.setLegacyTrackerSnapshot(auctionId, bidRequestPayload.legacySnapshot)
        // This value is stored under the auction ID before the bid-request events below are
        // tracked.
        trackingFieldResolver.setSdkParam(auctionId, "sdk.responseTimeMillis", responseTimeMillis.toString())

        // Tracking Event Tracker: track bid request start
        eventTracker.trackBidRequest(auctionId)
        eventTelemetryTracker.trackBidRequest(
            TelemetryAuctionContext(
                auctionId = auctionId,
                adUnitId = bidRequestParams.adUnitId,
                adFormat = bidRequestParams.adType.name,
                adUnitName = adUnitName,
            ),
        )

        return when (bidResponse) {
            is CXResult.Success -> {
                CXResult.Success(
                    bidResponse.value.toAuctionResponse(
                        bidRequestParams = bidRequestParams,
                        createAdapter = createAdapter,
                        auctionId = auctionId,
                    )
                )
            }

            is CXResult.Failure -> {
                // Tracking above has already run, so failed requests are still reported.
                bidResponse
            }
        }
    }

    private fun BidResponse.toAuctionResponse(
        bidRequestParams: BidSignalsProvider.Params,
        createAdapter: suspend (AdapterParams) -> T,
        auctionId: String,
    ): AuctionResponse<T> {
        // Bids from all seats are flattened into one list. The sort is stable, so ranks 2, 1, 1
        // give the two rank-1 bids in their original order, followed by the rank-2 bid.
        val rankedBids = seatBids
            .asSequence()
            .flatMap { it.bids }
            .map { bid ->
                RankedBid(bid) {
                    // This runs inside the lambda handed to RankedBid, so no adapter is created
                    // while the response is converted. A null auction payload becomes an empty
                    // string, while the arbiter payload passes through as is.
                    createAdapter(
                        AdapterParams(
                            adUnitId = bidRequestParams.adUnitId,
                            bid = bid,
                            revenue = bid.revenue,
                            auctionId = auctionId,
                            auctionPayload = this.auctionPayload ?: "",
                            arbiterAuctionPayload = this.arbiterAuctionPayload,
                        )
                    )
                }
            }
            .sortedBy {
                it.bid.rank
            }
            .toList()

        return AuctionResponse(
            rankedBids = rankedBids,
            auctionId = auctionId,
            bidResponse = this
        )
    }
}
