/*
 * Pairs an endpoint with its serialized event as a one-line JSON object and parses such lines
 * back, rejecting records in which either field is blank.
 */
package io.cloudx.sdk.internal.telemetry

import org.json.JSONObject

/**
 * A telemetry send to [endpointUrl] with an already serialized JSON [event] payload,
 * convertible to and from a single JSON line.
 */
internal data class PendingTelemetryEvent(
    val endpointUrl: String,
    val event: String,
) {
    fun toJsonLine(): String = JSONObject()
        .put("endpointUrl", endpointUrl)
        .put("event", event)
        .toString()

    companion object {
        fun fromJsonLine(json: String): PendingTelemetryEvent? {
            // Malformed JSON throws here rather than returning null. Missing fields become empty
            // strings through optString and are rejected below.
            val jsonObject = JSONObject(json)
            val endpointUrl = jsonObject.optString("endpointUrl")
            val event = jsonObject.optString("event")
            if (endpointUrl.isBlank() || event.isBlank()) {
                return null
            }
            return PendingTelemetryEvent(
                endpointUrl = endpointUrl,
                event = event,
            )
        }
    }
}
