/*
 * Turns the config JSON into a Config in a single pass. Root fields map directly, while ad units,
 * bidders, telemetry metrics and remote logging each get their own nested parsing. Optional
 * endpoint URLs go through optStringOrNull, so missing or blank values become null. Any exception
 * in the try block, whether from a missing required key, a wrong type or an unknown log level, is
 * logged and turned into a failure. One bad field therefore rejects the whole config.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.telemetry.TelemetryLogsConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.toAdNetwork
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toBundle
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import org.json.JSONObject

/**
 * Parses the config answer. `auctionEndpointUrl`, `winLossEndpointUrl` and `adUnits` are required; unknown
 * ad unit types and unknown bidder networks are skipped; anything malformed gives NETWORK_INVALID_RESPONSE.
 */
internal fun jsonToConfig(json: String): CXResult<Config> = try {
    val root = JSONObject(json)
    val metrics = root.optJSONObject("metrics")
    val remoteLog = root.optJSONObject("remoteLog")
    // configPayload and country default to an empty string and testMode to false, because these
    // use the plain opt getters.
    Config(
        configPayload = root.optString("configPayload"),
        country = root.optString("country"),
        testMode = root.optBoolean("testMode"),
        adUnits = root.getJSONArray("adUnits").let { array ->
            (0 until array.length()).mapNotNull { parseAdUnit(array.getJSONObject(it)) }.associateBy { it.id }
        },
        bidders = root.optJSONObject("bidders")?.let { bidders ->
            bidders.keys().asSequence().mapNotNull { name ->
                val network = name.toAdNetwork() ?: return@mapNotNull null
                val bidder = bidders.getJSONObject(name)
                network to Config.Bidder(
                    initTimeoutMs = bidder.optLongOrNull("initTimeoutMs"),
                    initData = (bidder.optJSONObject("initData") ?: JSONObject()).toBundle(),
                )
            }.toMap()
        }.orEmpty(),
        auctionEndpointUrl = root.getString("auctionEndpointUrl"),
        arbiterEndpointUrl = root.optStringOrNull("arbiterEndpointUrl"),
        arbiterTimeoutMillis = root.optLongOrNull("arbiterTimeoutMillis"),
        sdkInitEndpointUrl = root.optStringOrNull("sdkInitEndpointUrl"),
        sdkBidReqEndpointUrl = root.optStringOrNull("sdkBidReqEndpointUrl"),
        sdkLoadSuccessEndpointUrl = root.optStringOrNull("sdkLoadSuccessEndpointUrl"),
        sdkLossEndpointUrl = root.optStringOrNull("sdkLossEndpointUrl"),
        sdkImpressionEndpointUrl = root.optStringOrNull("sdkImpressionEndpointUrl"),
        sdkClickEndpointUrl = root.optStringOrNull("sdkClickEndpointUrl"),
        sdkRewardEndpointUrl = root.optStringOrNull("sdkRewardEndpointUrl"),
        sdkErrorEndpointUrl = root.optStringOrNull("sdkErrorEndpointUrl"),
        metricsEndpointUrl = root.optStringOrNull("metricsEndpointUrl"),
        metrics = metrics?.let { m ->
            TelemetryMetricsConfig(
                sendIntervalSeconds = m.optLong("sendIntervalSeconds", 60L),
                maxQueueSize = m.optInt("maxQueueSize", 300),
                sampleRate = m.optDouble("sampleRate", 1.0),
                metrics = m.optJSONObject("metrics")?.let { per ->
                    per.keys().asSequence().associateWith { TelemetryMetricConfig(per.getJSONObject(it).optDouble("sampleRate", 1.0)) }
                }.orEmpty(),
            )
        } ?: TelemetryMetricsConfig(),
        crashEndpointUrl = root.optStringOrNull("crashEndpointUrl"),
        remoteLogEndpointUrl = root.optStringOrNull("remoteLogEndpointUrl"),
        remoteLog = remoteLog?.let { r ->
            RemoteLogConfig(
                minLevel = CloudXLogLevel.valueOf(r.optString("minLevel", "WARN").uppercase()),
                messageFilters = r.optJSONArray("messageFilters")?.let { a -> (0 until a.length()).map { a.getString(it) } }.orEmpty(),
                durationSeconds = r.optLongOrNull("durationSeconds"),
                maxEntries = r.optLongOrNull("maxEntries")?.toInt(),
            )
        },
        remoteLogTelemetry = TelemetryLogsConfig(
            flushIntervalSeconds = remoteLog?.optLong("flushIntervalSeconds", 30L) ?: 30L,
            maxBufferSize = remoteLog?.optInt("maxBufferSize", 200) ?: 200,
        ),
        winLossEndpointUrl = root.getString("winLossEndpointUrl"),
        winLossPayload = root.optJSONObject("winLossPayload")?.let { p -> p.keys().asSequence().associateWith { p.getString(it) } }.orEmpty(),
        bulkEventsEndpointUrl = root.optStringOrNull("bulkEventsEndpointUrl"),
        ilrdEndpointUrl = root.optStringOrNull("ilrdEndpointUrl"),
        neftaEndpointUrl = root.optStringOrNull("neftaEndpointUrl"),
    ).toSuccess()
} catch (e: Exception) {
    CXLogger.e("ConfigJson", "Failed to parse config JSON", e)
    CloudXErrorCode.NETWORK_INVALID_RESPONSE.toFailure("Invalid config: ${e.message}", e)
}

/**
 * Defaults: name falls back to id, bid timeout 3000 ms, retries 1, adapter load timeout 10000 ms,
 * arbiter off, refresh 30000 ms (used only by the banner types). id and type are required, and
 * type is matched case-insensitively.
 */
private fun parseAdUnit(json: JSONObject): Config.AdUnit? {
    val id = json.getString("id")
    val name = json.optString("name", id)
    val timeout = json.optInt("bidResponseTimeoutMillis", 3000)
    val retries = json.optInt("bidRequestMaxRetries", 1)
    val loadTimeout = json.optInt("adapterLoadTimeoutMillis", 10_000)
    val arbiter = json.optBoolean("arbiterEnabled")
    val refresh = json.optInt("refreshRateMillis", 30_000)
    return when (json.getString("type").lowercase()) {
        "banner" -> Config.AdUnit.Banner.Standard(id, name, timeout, retries, loadTimeout, arbiter, refresh)
        "mrec" -> Config.AdUnit.Banner.MREC(id, name, timeout, retries, loadTimeout, arbiter, refresh)
        "interstitial" -> Config.AdUnit.Interstitial(id, name, timeout, retries, loadTimeout, arbiter)
        "rewarded" -> Config.AdUnit.Rewarded(id, name, timeout, retries, loadTimeout, arbiter,
            json.optJSONObject("reward")?.let { CloudXReward(it.optString("label"), it.optInt("amount")) } ?: CloudXReward("", 0))
        "native" -> Config.AdUnit.Native(id, name, timeout, retries, loadTimeout, arbiter)
        else -> null.also { CXLogger.w("ConfigJson", "Skipping ad unit $id of unknown type ${json.getString("type")}") }
    }
}

/**
 * isNull is true for a missing key or JSON null. Blank strings such as "  " also become null.
 */
private fun JSONObject.optStringOrNull(key: String): String? = if (isNull(key)) null else optString(key).ifBlank { null }

/**
 * org.json's optLong gives 0 for a present value that is not numeric, so such a value yields 0,
 * not null.
 */
private fun JSONObject.optLongOrNull(key: String): Long? = if (isNull(key)) null else optLong(key)
