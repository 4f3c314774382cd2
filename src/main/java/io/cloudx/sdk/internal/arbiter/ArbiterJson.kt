/*
 * Converts arbiter bids to request JSON and parses the arbiter's reply. toJson writes the common
 * bid fields and then the fields of the concrete bid type, and toJsonArray applies it to a
 * collection. jsonToArbiterResponse reads platform, bidId and extras, and turns any parse error
 * into an invalid-response failure.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONArray
import org.json.JSONObject

internal fun CloudXArbiterBid.toJson(): JSONObject = JSONObject().apply {
    put("bidId", id)
    put("platform", platform.name)
    if (extras.isNotEmpty()) put("extras", JSONObject(extras))

    // Only these three types add fields, so a bid of any other type carries just bidId, platform
    // and the optional extras.
    when (this@toJson) {
        is CXArbiterBid -> {
            put("adUnitId", adUnitId)
            put("networkName", networkName)
            networkPlacement?.let { put("networkPlacement", it) }
            put("revenue", revenue)
            if (auctionPayload.isNotEmpty()) put("auctionPayload", auctionPayload)
            if (bidPayload.isNotEmpty()) put("bidPayload", bidPayload)
            // The payloads above are skipped only when empty, but these two are also skipped when
            // null or whitespace-only.
            arbiterAuctionPayload?.takeIf { it.isNotBlank() }?.let { put("arbiterAuctionPayload", it) }
            arbiterBidPayload?.takeIf { it.isNotBlank() }?.let { put("arbiterBidPayload", it) }
        }

        is LevelPlayBid -> {
            put("networkName", networkName)
            put("revenue", revenue)
            put("precision", precision)
        }

        is PubMaticBid -> {
            put("price", price)
            partnerName?.let { put("partnerName", it) }
        }
    }
}

internal fun Iterable<CloudXArbiterBid>.toJsonArray(): JSONArray = JSONArray().apply {
    forEach { put(it.toJson()) }
}

/**
 * getString throws when platform or bidId is missing, and an empty body fails in the JSONObject
 * constructor. Either case becomes NETWORK_INVALID_RESPONSE.
 */
internal fun jsonToArbiterResponse(json: String): CXResult<ArbiterResponse> = try {
    val root = JSONObject(json)
    ArbiterResponse(
        platform = arbiterPlatformFromName(root.getString("platform")),
        bidId = root.getString("bidId"),
        extras = root.optJSONObject("extras")?.toStringMap().orEmpty(),
    ).toSuccess()
} catch (exception: Exception) {
    CXLogger.e("ArbiterJson", "Failed to parse arbiter response JSON", exception)
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure(cause = exception)
}

/**
 * Matching ignores case, so "levelplay" yields LEVELPLAY. An unknown name such as "Foo" becomes an
 * ad hoc platform that keeps "Foo" exactly as given.
 */
private fun arbiterPlatformFromName(platformName: String): CloudXArbiterPlatform = when (platformName.uppercase()) {
    CloudXArbiterPlatform.CLOUDX.name -> CloudXArbiterPlatform.CLOUDX
    CloudXArbiterPlatform.LEVELPLAY.name -> CloudXArbiterPlatform.LEVELPLAY
    CloudXArbiterPlatform.PUBMATIC.name -> CloudXArbiterPlatform.PUBMATIC
    CloudXArbiterPlatform.NONE.name -> CloudXArbiterPlatform.NONE
    else -> object : CloudXArbiterPlatform {
        override val name: String = platformName
    }
}

private fun JSONObject.toStringMap(): Map<String, String> =
    keys().asSequence().associateWith { key -> getString(key) }
