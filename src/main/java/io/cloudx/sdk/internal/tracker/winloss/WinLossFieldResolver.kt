package io.cloudx.sdk.internal.tracker.winloss

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver

/** Why a bid did not win, by its OpenRTB loss reason code (0 = won). */
internal enum class LossReason(val code: Int) {
    BID_WON(0),
    TECHNICAL_ERROR(1),
    LOST_TO_HIGHER_BID(102),
}

internal enum class BidLifecycleEvent { LOAD_SUCCESS, RENDER_SUCCESS, LOSS }

/**
 * Builds a win/loss body from the server's [payloadMap] (body key -> field name). Field names are
 * those of the [TrackingFieldResolver] plus `event`, `lossReason`, `bid.*` and `error.*`; unknown or
 * unset fields are left out. An empty map sends every field under its own name.
 */
internal class WinLossFieldResolver(
    private val payloadMap: Map<String, String>,
    private val trackingFieldResolver: TrackingFieldResolver,
) {
    fun buildWinLossPayload(
        auctionId: String,
        bid: Bid,
        lossReason: LossReason,
        event: BidLifecycleEvent,
        error: CloudXError?,
    ): Map<String, Any?> {
        val values = trackingFieldResolver.fields(auctionId) + mapOf(
            "event" to event.name,
            "lossReason" to lossReason.code,
            "bid.network" to bid.adNetwork.networkName,
            "bid.price" to bid.revenue,
            "bid.rank" to bid.rank,
            "bid.networkPlacement" to bid.networkPlacement,
            "bid.payload" to bid.bidPayload,
            "error.code" to error?.code?.code,
            "error.message" to error?.message,
        )
        val payload = if (payloadMap.isEmpty()) values else payloadMap.mapValues { (_, field) -> values[field] }
        return payload.filterValues { it != null }
    }
}
