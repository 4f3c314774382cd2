/*
 * The bid server's answer and its parser. Wire shape:
 * {"id", "auctionPayload"?, "arbiterAuctionPayload"?, "seatBids": [{"seat"?, "bids": [{"adNetwork"
 * (wire name), "adm", "creativeType"?, "adapterExtras"?: {...}, "revenue", "rank", "bidPayload"?,
 * "arbiterBidPayload"?, "networkPlacement"?}]}]}. Bids of unknown networks are left out.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONObject

/**
 * One bid as parsed. bidPayload and adm fall back to an empty string when absent, while
 * arbiterBidPayload and networkPlacement fall back to null.
 */
internal data class Bid(
    val adNetwork: AdNetwork,
    val adm: String,
    val creativeType: CreativeType?,
    val adapterExtras: JSONObject?,
    val revenue: Double,
    val rank: Int,
    val bidPayload: String,
    val arbiterBidPayload: String?,
    val networkPlacement: String?,
)

internal data class SeatBid(val seat: String?, val bids: List<Bid>)

internal data class BidResponse(
    val auctionId: String,
    val seatBids: List<SeatBid>,
    val auctionPayload: String? = null,
    val arbiterAuctionPayload: String? = null,
)

/** Replaces the bid server's answer when it yields one (a test hook); null means ask the server. */
internal interface BidResponseOverrideLoader {
    suspend fun loadBidResponseOverride(): BidResponse?
}

/**
 * isNull is true both for a missing key and for JSON null, and an empty value also becomes null. A
 * whitespace-only string such as " " is kept as it is.
 */
private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).ifEmpty { null }

/**
 * The response id is required. A missing seatBids or bids array gives an empty list. Any
 * exception, including one bid missing a required field, fails the whole response with
 * NETWORK_INVALID_RESPONSE instead of dropping just that bid.
 */
internal fun jsonToBidResponse(json: String): CXResult<BidResponse> = try {
    val root = JSONObject(json)
    val seats = root.optJSONArray("seatBids")
    val seatBids = (0 until (seats?.length() ?: 0)).map { i ->
        val seat = seats!!.getJSONObject(i)
        val bids = seat.optJSONArray("bids")
        // Bids from unknown networks come back as null from toBid and are dropped by mapNotNull,
        // so a seat can end up with an empty bid list.
        SeatBid(seat.optStringOrNull("seat"), (0 until (bids?.length() ?: 0)).mapNotNull { j -> bids!!.getJSONObject(j).toBid() })
    }
    BidResponse(
        auctionId = root.getString("id"),
        seatBids = seatBids,
        auctionPayload = root.optStringOrNull("auctionPayload"),
        arbiterAuctionPayload = root.optStringOrNull("arbiterAuctionPayload"),
    ).toSuccess()
} catch (e: Exception) {
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Bad bid response: ${e.message}", e)
}

/**
 * adNetwork, revenue and rank are read with throwing getters. A bid missing any of them throws,
 * and the whole parse fails.
 */
private fun JSONObject.toBid(): Bid? {
    val networkName = getString("adNetwork")
    val network = networkName.toAdNetwork() ?: run {
        CXLogger.w("BidResponse", "Skipping bid of unknown network $networkName")
        return null
    }
    return Bid(
        adNetwork = network,
        adm = optString("adm"),
        creativeType = optStringOrNull("creativeType")?.let { CreativeType.from(it) },
        adapterExtras = optJSONObject("adapterExtras"),
        revenue = getDouble("revenue"),
        rank = getInt("rank"),
        bidPayload = optString("bidPayload"),
        arbiterBidPayload = optStringOrNull("arbiterBidPayload"),
        networkPlacement = optStringOrNull("networkPlacement"),
    )
}
