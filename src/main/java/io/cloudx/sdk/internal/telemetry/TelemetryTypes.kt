/*
 * The parts that telemetry bodies are made of: the SDK context, the auction context, the header of
 * each entry, errors, HTTP facts and the metrics with the names the config keys them by.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.internal.util.randomUUID
import org.json.JSONObject

/** Who is sending: written as "sdk" into every telemetry body. */
internal data class TelemetrySdkContext(
    val sdkVersion: String,
    val sessionId: String,
    val appKey: String,
    val bundle: String,
    val os: String = "android",
    val osVersion: String,
    val deviceModel: String,
) {
    /**
     * Every field is always written, os included, so the sdk object always has all seven keys.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("sdkVersion", sdkVersion).put("sessionId", sessionId).put("appKey", appKey).put("bundle", bundle)
        .put("os", os).put("osVersion", osVersion).put("deviceModel", deviceModel)
}

/**
 * Identifies the auction that a telemetry entry belongs to. putOpt skips null values, so a missing
 * adUnitName or adNetwork is left out rather than written as null.
 */
internal data class TelemetryAuctionContext(
    val auctionId: String,
    val adUnitId: String,
    val adFormat: String,
    val adUnitName: String? = null,
    val adNetwork: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().put("auctionId", auctionId).put("adUnitId", adUnitId)
        .put("adFormat", adFormat).putOpt("adUnitName", adUnitName).putOpt("adNetwork", adNetwork)
}

/** The header of one telemetry entry: its own id, when it happened and when it was queued or sent. */
internal fun newTelemetryHeader(uid: String = randomUUID(), timestamp: Long, sendTimestamp: Long = timestamp): JSONObject =
    JSONObject().put("id", uid).put("timestamp", timestamp).put("sendTimestamp", sendTimestamp)

internal data class TelemetryError(val code: Int, val name: String, val message: String?) {
    fun toJson(): JSONObject = JSONObject().put("code", code).put("name", name).putOpt("message", message)
}

/**
 * Flattens a CloudXError into its code's number and name plus its message. A null message is later
 * omitted by toJson.
 */
internal fun CloudXError.toTelemetryError() = TelemetryError(code.code, code.name, message)

/**
 * Facts of one HTTP call. When Http.fields writes it, each null field is left out of the JSON.
 */
internal data class TelemetryHttp(
    val duration: Long,
    val code: Int?,
    val requestSize: Long?,
    val responseSize: Long?,
    val error: TelemetryError?,
)

data class TelemetryMetricConfig(val sampleRate: Double = 1.0)

internal data class TelemetryLogsConfig(val flushIntervalSeconds: Long = 30L, val maxBufferSize: Int = 200)

/** One measurement; [name] is the key the config enables it by and the body groups it under. */
internal sealed class TelemetryMetric(val name: String) {
    // Set when the metric object is built, not when it is serialized or sent, so a queued metric
    // keeps the time it was measured.
    val timestamp: Long = System.currentTimeMillis()

    protected abstract fun fields(json: JSONObject)

    // timestamp is put first, and each subclass then adds its own keys to the same object through
    // fields.
    fun toJson(): JSONObject = JSONObject().put("timestamp", timestamp).also { fields(it) }

    sealed class Http(name: String, private val http: TelemetryHttp) : TelemetryMetric(name) {
        override fun fields(json: JSONObject) {
            // A metric built with code = null has no httpCode key, and the same holds for the
            // sizes and the error.
            json.put("durationMs", http.duration).putOpt("httpCode", http.code).putOpt("requestSize", http.requestSize)
                .putOpt("responseSize", http.responseSize).putOpt("error", http.error?.toJson())
        }
    }

    // These three request metrics share the Http layout and differ only in the name the config and
    // body use.
    class SdkInitRequest(http: TelemetryHttp) : Http("sdkInitRequest", http)
    class BidRequest(http: TelemetryHttp) : Http("bidRequest", http)
    class ArbiterRequest(http: TelemetryHttp) : Http("arbiterRequest", http)

    /** A metric that is a duration alone. */
    sealed class Duration(name: String, private val durationMs: Long) : TelemetryMetric(name) {
        /**
         * Duration metrics carry only durationMs beside the timestamp.
         */
        override fun fields(json: JSONObject) {
            json.put("durationMs", durationMs)
        }
    }

    class LoadToBid(durationMs: Long) : Duration("loadToBid", durationMs)
    class BidToAuction(durationMs: Long) : Duration("bidToAuction", durationMs)
    class BannerRefresh(durationMs: Long) : Duration("bannerRefresh", durationMs)

    // Written with durationMs and networkCount together, so one entry gives the whole collection
    // pass and how many networks it covered.
    class BidTokenCollectionAll(val durationMs: Long, val networkCount: Int) : TelemetryMetric("bidTokenCollectionAll") {
        override fun fields(json: JSONObject) {
            json.put("durationMs", durationMs).put("networkCount", networkCount)
        }
    }

    class BidTokenCollection(val network: String, val durationMs: Long, val error: TelemetryError?) : TelemetryMetric("bidTokenCollection") {
        override fun fields(json: JSONObject) {
            json.put("network", network).put("durationMs", durationMs).putOpt("error", error?.toJson())
        }
    }

    class AdapterInitAll(val durationMs: Long, val count: Int) : TelemetryMetric("adapterInitAll") {
        override fun fields(json: JSONObject) {
            json.put("durationMs", durationMs).put("count", count)
        }
    }

    // The property is networkName, but it is written under the key "network", the same key
    // BidTokenCollection uses.
    class AdapterInit(val networkName: String, val durationMs: Long, val error: TelemetryError?) : TelemetryMetric("adapterInit") {
        override fun fields(json: JSONObject) {
            json.put("network", networkName).put("durationMs", durationMs).putOpt("error", error?.toJson())
        }
    }

    class MethodLoad(
        val loadTimeMs: Long,
        val auctionContext: TelemetryAuctionContext?,
        val auctionPayload: String?,
        val error: TelemetryError?,
    ) : TelemetryMetric("methodLoad") {
        /**
         * An empty payload string is dropped just like null, so auctionTelemetryPayload appears
         * only when it has content.
         */
        override fun fields(json: JSONObject) {
            json.put("loadTimeMs", loadTimeMs).putOpt("auction", auctionContext?.toJson())
                .putOpt("auctionTelemetryPayload", auctionPayload?.takeIf { it.isNotEmpty() }).putOpt("error", error?.toJson())
        }
    }

    // Inside TelemetryMetric this name means the nested metric, not renderer.RendererError. Its
    // reason, domain and code are the values that renderer error's extension functions return.
    class RendererError(
        val auction: TelemetryAuctionContext,
        val action: String,
        val reason: String?,
        val errorDomain: String?,
        val errorCode: Int?,
    ) : TelemetryMetric("rendererError") {
        /**
         * auction is required and always written. Reason, domain and code are omitted when null,
         * as they are for errors not raised by the renderer.
         */
        override fun fields(json: JSONObject) {
            json.put("auction", auction.toJson()).put("action", action).putOpt("reason", reason)
                .putOpt("errorDomain", errorDomain).putOpt("errorCode", errorCode)
        }
    }
}
