/*
 * Holds the SDK's own arbiter bid and result types. CXArbiterBid always reports the CLOUDX
 * platform. Its revenue is the value that highestPlaintextBid compares against LevelPlay revenue
 * and PubMatic price.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult

/** A bid won in a CloudX auction, handed to the arbiter with its auction and bid payloads. */
internal data class CXArbiterBid(
    override val id: String,
    val adUnitId: String,
    val networkName: String,
    val networkPlacement: String?,
    val revenue: Double,
    val auctionPayload: String,
    val bidPayload: String,
    val arbiterAuctionPayload: String?,
    val arbiterBidPayload: String?,
    override val extras: Map<String, String> = emptyMap(),
) : CloudXArbiterBid {
    /**
     * Fixed per type, so the platform cannot differ from the bid's class.
     */
    override val platform: CloudXArbiterPlatform get() = CloudXArbiterPlatform.CLOUDX
}

internal data class CXArbiterResult(
    override val id: String,
    override val platform: CloudXArbiterPlatform,
    override val bidId: String?,
    override val extras: Map<String, String>,
) : CloudXArbiterResult
