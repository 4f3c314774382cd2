package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.BidResponse

/**
 * @property rankedBids Ranked bids coming from Auction Server
 * */
internal data class AuctionResponse<T : CXAdapterWrapper>(
    val rankedBids: List<RankedBid<T>>,
    val auctionId: String,
    val bidResponse: BidResponse = BidResponse(auctionId, emptyList()),
)
