/*
 * Turns what happens to one loaded ad into tracker calls for the auction and bid it came from. The
 * auction id, ad unit, ad type, bid and auction payload are fixed at construction, and each track
 * method forwards them with the event's own data. Impressions go to session metrics, to win/loss
 * as a render success of a winning bid, and to event telemetry; clicks, rewards and errors go to
 * event telemetry only.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker

/**
 * Reports what happens to one loaded ad (impression, click, reward, error) for its auction and bid.
 * Placement and custom data reach the events through the tracking fields set per auction.
 */
internal class AdLifecycleTracker(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val metricsTracker: MetricsTracker,
    private val eventTracker: EventTracker,
    private val winLossTracker: WinLossTracker,
    private val eventTelemetryTracker: EventTelemetryTracker,
    private val metricsTelemetryTracker: MetricsTelemetryTracker,
    private val auctionId: String,
    private val adUnitId: String,
    private val bid: Bid,
    private val adType: AdType,
    private val auctionPayload: String,
) {
    /**
     * Built once and reused for every event, so all telemetry of this ad shares one auction
     * context.
     */
    private val auction = TelemetryAuctionContext(auctionId, adUnitId, adType.name)
    /**
     * Counts clicks on this ad alone; the prefix increment means the first click is reported as 1,
     * the second as 2.
     */
    private var clickCount = 0

    fun trackImpression(placement: String? = null, customData: String? = null) {
        sessionMetricsTracker.trackImpression(adType)
        // The impression is what win/loss hears as RENDER_SUCCESS with BID_WON; AdLoader has
        // already sent LOAD_SUCCESS for the same bid.
        winLossTracker.sendEvent(auctionId, bid, BidLifecycleEvent.RENDER_SUCCESS, LossReason.BID_WON)
        eventTelemetryTracker.trackImpression(auction, auctionPayload, bid.bidPayload)
    }

    fun trackClick(placement: String? = null, customData: String? = null) {
        eventTelemetryTracker.trackClick(auction, auctionPayload, bid.bidPayload, ++clickCount)
    }

    fun trackReward(reward: CloudXReward, placement: String? = null, customData: String? = null) {
        eventTelemetryTracker.trackReward(auction, auctionPayload, bid.bidPayload, reward.amount, reward.label)
    }

    fun trackError(error: CloudXError) {
        // The error's telemetry title names the bid's network, the ad type and the ad unit, and
        // the detail is the error's formatted message.
        eventTelemetryTracker.trackError("Ad error ${bid.adNetwork} ${adType.name} $adUnitId", error.formattedMessage)
    }
}
