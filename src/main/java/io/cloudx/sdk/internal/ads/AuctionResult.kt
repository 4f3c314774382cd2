package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.AdType

/**
 * @property filled whether or not auction result resulted to successfully loaded demand.
 * */
data class AuctionResult(
    val adType: AdType,
    val auctionId: String,
    val adUnitId: String,
    val filled: Boolean,
)
