/*
 * Assembles the JSON body of a bid request for one auction, plus a legacy tracker snapshot taken
 * from the same device and ad-id reads. createBidRequestPayload reads device info, the advertising
 * id and session metrics, then builds three nested blocks: sdk from SDKBlockProvider, session from
 * the metrics and SdkKeyValueState, and load from the per-call Params. The load block also pulls
 * per-bidder extras from the collector and, when a Nefta service is given, advances its state. All
 * of this runs inside withIOContext, so these provider calls happen within that context.
 */
package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.toBidRequestString
import io.cloudx.sdk.internal.toCloudXAdFormat
import io.cloudx.sdk.internal.tracker.LegacyTrackerSnapshot
import io.cloudx.sdk.internal.tracker.SessionMetrics
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

/**
 * Builds the v2 bid request payload (three-block structure):
 *  - sdk:     device state from [SDKBlockProvider]
 *  - session: session-level metrics (impression counts and duration) and key-values
 *  - load:    per-auction targeting context (adUnitId, format, dimensions, nefta, etc.)
 */
internal class BidSignalsProvider(
    private val sessionMetricsTracker: SessionMetricsTracker,
    private val sdkBlockProvider: SDKBlockProvider,
    private val adapterBidRequestExtrasCollector: AdapterBidRequestExtrasCollector,
    private val configPayloadToken: String,
    private val country: String,
    private val deviceInfoProvider: DeviceInfoProvider,
    private val advertisingIdProvider: AdvertisingIdProvider,
) {

    /**
     * Per-auction inputs; pubBidRequestExtrasProvider is called again on every payload build, so
     * the body carries the publisher's values as they are at that moment.
     */
    data class Params(
        val adUnitId: String,
        val adType: AdType,
        val tmaxMs: Int? = null,
        val pubBidRequestExtrasProvider: () -> Map<String, Any> = { emptyMap() },
        val neftaService: CXNeftaService? = null,
        /** If the publisher enabled arbiter mode. */
        val arbiterEnabled: Boolean = false,
    )

    /**
     * Build a LegacyTrackerSnapshot from the auction and device fields.
     */
    private fun buildLegacySnapshot(
        auctionId: String,
        adUnitId: String,
        deviceModel: String?,
        deviceOS: String?,
        osVersion: String?,
        advertisingId: String?
    ): LegacyTrackerSnapshot {
        // regulations is always null here, and country comes from the constructor rather than from
        // the call.
        return LegacyTrackerSnapshot(
            auctionId = auctionId,
            adUnitId = adUnitId,
            deviceModel = deviceModel,
            deviceOS = deviceOS,
            osVersion = osVersion,
            country = country,
            regulations = null,
            advertisingId = advertisingId
        )
    }

    suspend fun createBidRequestPayload(
        params: Params,
        auctionId: String,
    ): BidRequestPayload = withIOContext {
        // The device info and ad-id result read here serve only the legacy snapshot, not the JSON
        // body.
        val deviceInfo = deviceInfoProvider.deviceInfo
        val adIdResult = advertisingIdProvider.getAdvertisingId()
        val sessionMetrics = sessionMetricsTracker.getMetrics()
        val sdkBlock = sdkBlockProvider.create().toJson()
        val sessionBlock = buildSessionBlock(sessionMetrics)
        // buildLoadBlock may call incrementAndSnapshotState on the Nefta service, so each call to
        // this method advances that state once.
        val loadBlock = buildLoadBlock(params)

        // Five top-level keys (id, configPayload, sdk, session, load), serialized to a string once
        // all the blocks are built.
        val payload = JSONObject().apply {
            put("id", auctionId) // auction identifier
            put("configPayload", configPayloadToken)
            put("sdk", sdkBlock)
            put("session", sessionBlock)
            put("load", loadBlock)
        }.toString()

        // Build legacy snapshot
        val snapshot = buildLegacySnapshot(
            auctionId = auctionId,
            adUnitId = params.adUnitId,
            deviceModel = deviceInfo.model,
            deviceOS = deviceInfo.os,
            osVersion = deviceInfo.osVersion,
            advertisingId = adIdResult.advertisingId
        )

        // The body string and the snapshot share the same auctionId, which lets the two be matched
        // up later.
        BidRequestPayload(bodyJson = payload, legacySnapshot = snapshot)
    }

    /**
     * Build session block with impression metrics and session duration.
     */
    private fun buildSessionBlock(sessionMetrics: SessionMetrics): JSONObject {
        // A format appears only when its float count is above zero and is written truncated to an
        // Int, so 3.0f becomes 3; an empty session gives {} here and depthTotal 0.
        val depthByFormat = JSONObject().apply {
            if (sessionMetrics.bannerImpressionCount > 0f) put("banner", sessionMetrics.bannerImpressionCount.toInt())
            if (sessionMetrics.mrecImpressionCount > 0f) put("mrec", sessionMetrics.mrecImpressionCount.toInt())
            if (sessionMetrics.interstitialImpressionCount > 0f) put("interstitial", sessionMetrics.interstitialImpressionCount.toInt())
            if (sessionMetrics.rewardedImpressionCount > 0f) put("rewarded", sessionMetrics.rewardedImpressionCount.toInt())
            if (sessionMetrics.nativeImpressionCount > 0f) put("native", sessionMetrics.nativeImpressionCount.toInt())
        }

        return JSONObject().apply {
            put("depthByFormat", depthByFormat)
            put("depthTotal", sessionMetrics.totalImpressionCount.toInt())
            put("durationSeconds", sessionMetrics.durationSeconds)

            // A blank hashed id is treated as absent; toMap copies the key-value maps before they
            // are wrapped in JSONObject.
            val hashedUserId = SdkKeyValueState.getHashedUserId()?.takeIf { it.isNotBlank() }
            val userKeyValues = SdkKeyValueState.getUserKeyValues().toMap()
            val appKeyValues = SdkKeyValueState.getAppKeyValues().toMap()

            // The user object is omitted entirely unless there is a hashed id or at least one user
            // key-value.
            if (hashedUserId != null || userKeyValues.isNotEmpty()) {
                val userBlock = JSONObject().apply {
                    hashedUserId?.let { put("hashedUserId", it) }
                    if (userKeyValues.isNotEmpty()) {
                        put("keyValues", JSONObject(userKeyValues))
                    }
                }
                put("user", userBlock)
            }

            if (appKeyValues.isNotEmpty()) {
                put("appKeyValues", JSONObject(appKeyValues))
            }
        }
    }

    /**
     * Convert AdType to v2 bid request format string.
     * v2 format values: "banner", "mrec", "interstitial", "rewarded", "native"
     */
    private fun toV2Format(adType: AdType): String {
        // Because this when is an expression with no else branch, the compiler requires every
        // AdType subtype to be handled, so adding a subtype needs a branch here.
        return when (adType) {
            is AdType.Banner.Standard -> "banner"
            is AdType.Banner.MREC -> "mrec"
            is AdType.Interstitial -> "interstitial"
            is AdType.Rewarded -> "rewarded"
            is AdType.Native -> "native"
        }
    }

    private suspend fun buildLoadBlock(params: Params): JSONObject {
        val v2Format = toV2Format(params.adType)
        return JSONObject().apply {
            put("adUnitId", params.adUnitId)
            put("format", v2Format)

            // The flag is sent only when it is true; a false value leaves the key out.
            if (params.arbiterEnabled) {
                put("arbiterEnabled", true)
            }

            // AdType.Banner covers both Standard and MREC, so both send w and h from their size,
            // and the smart cast allows the size access.
            if (params.adType is AdType.Banner) {
                put("w", params.adType.size.w)
                put("h", params.adType.size.h)
            }

            // Every native request asks for the same fixed template, "medium".
            if (v2Format == "native") {
                put("nativeRequirements", JSONObject().apply {
                    put("template", "medium")
                })
            }

            // Nefta signals
            params.neftaService?.let { neftaService ->
                neftaService.incrementAndSnapshotState().let { neftaState ->
                    val neftaJson = JSONObject().apply {
                        // These values come from the snapshot taken after the increment, so they
                        // reflect the updated state.
                        put("nuid", neftaState.nuid)
                        put("session_id", neftaState.sessionId)
                        put("ad_opportunity_id", neftaState.adOpportunityId)
                        put("session_start_time", neftaState.sessionStartTimestamp)
                    }
                    put("nefta", neftaJson)
                }
            }

            // Publisher-provided key-value pairs (localExtraParameters)
            val pubExtras = params.pubBidRequestExtrasProvider()
            // The key is written only when the helper returns a non-null object.
            toPubBidRequestExtrasJson(pubExtras)?.let { put("localExtraParameters", it) }

            // Per-bidder extras
            val adapterExtras = collectBidderSignals(params.adType)
            // An empty collector result yields {}, and in that case bidderSignals is left out.
            if (adapterExtras.length() > 0) {
                put("bidderSignals", adapterExtras)
            }
        }
    }

    /**
     * Flattens the collector's partner-to-extras map into one JSON object keyed by each partner's
     * bid-request string, with that partner's extras nested underneath.
     */
    private suspend fun collectBidderSignals(adType: AdType): JSONObject {
        val adFormat = adType.toCloudXAdFormat()
        val extrasMap = adapterBidRequestExtrasCollector.collect(adFormat)
        val json = JSONObject()
        for ((partnerId, extras) in extrasMap) {
            val partnerJson = JSONObject()
            for ((key, value) in extras) {
                partnerJson.put(key, value)
            }
            // JSONObject.put replaces any existing key, so if two partners map to the same string,
            // the later one in iteration order wins.
            json.put(partnerId.toBidRequestString(), partnerJson)
        }
        return json
    }
}
