package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

/**
 * What the factories need to build one adapter wrapper for one bid of one auction.
 */
internal data class AdapterParams(
    val adUnitId: String,
    val bid: Bid,
    val revenue: Double,
    val auctionId: String,
    val auctionPayload: String,
    val arbiterAuctionPayload: String?,
)
