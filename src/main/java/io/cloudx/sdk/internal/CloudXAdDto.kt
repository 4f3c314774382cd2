/*
 * Holds the details of a served ad in a concrete data class, builds the optional payload map that
 * goes into its adValues, and turns any CloudXAd into this class. Payloads are added through
 * cloudXAdValues, and toDto rebuilds another implementation's properties field by field into a
 * CloudXAdDto.
 */
package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdFormat
import io.cloudx.sdk.CloudXNativeAd

internal data class CloudXAdDto(
    override val adFormat: CloudXAdFormat,
    override val adUnitId: String,
    override val placement: String?,
    override val networkName: String,
    override val networkPlacement: String?,
    override val revenue: Double,
    override val realizedRevenueUsd: Double? = null,
    override val nativeAd: CloudXNativeAd? = null,
    override val adValues: Map<String, String> = mapOf()
) : CloudXAd

internal fun cloudXAdValues(
    auctionPayload: String = "",
    bidPayload: String = "",
    arbiterAuctionPayload: String? = null,
    arbiterBidPayload: String? = null,
): Map<String, String> {
    // Each key is added only when its payload passes its filter, so calling with all defaults
    // yields an empty map.
    return buildMap {
        // The auction and bid payloads skip only empty strings, so a whitespace-only value such as
        // " " is still stored.
        auctionPayload.takeIf { it.isNotEmpty() }
            ?.let { put("auction_payload", it) }

        bidPayload.takeIf { it.isNotEmpty() }
            ?.let { put("bid_payload", it) }

        // The arbiter payloads are skipped when null or blank, so " " is dropped here.
        arbiterAuctionPayload?.takeIf { it.isNotBlank() }
            ?.let { put("arbiter_auction_payload", it) }

        arbiterBidPayload?.takeIf { it.isNotBlank() }
            ?.let { put("arbiter_bid_payload", it) }
    }
}

/**
 * The declared return type is the CloudXAd interface, so callers get the data-class behaviour
 * without seeing CloudXAdDto.
 */
internal fun CloudXAd.toDto(): CloudXAd = CloudXAdDto(
    adFormat = adFormat,
    adUnitId = adUnitId,
    placement = placement,
    networkName = networkName,
    networkPlacement = networkPlacement,
    revenue = revenue,
    realizedRevenueUsd = realizedRevenueUsd,
    nativeAd = nativeAd,
    adValues = adValues
)
