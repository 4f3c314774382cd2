/*
 * Pairs a bid with a suspend factory that builds its adapter wrapper.
 */
package io.cloudx.sdk.internal.ads

import io.cloudx.sdk.internal.bid.Bid

internal data class RankedBid<out T : CXAdapterWrapper>(
    val bid: Bid,
    val createAdapter: suspend () -> T
)
