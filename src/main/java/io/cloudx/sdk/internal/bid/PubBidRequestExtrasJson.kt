package io.cloudx.sdk.internal.bid

import io.cloudx.sdk.CloudXLogger
import org.json.JSONArray
import org.json.JSONObject

/**
 * The value a publisher's extra is sent as: strings, booleans, finite numbers and JSON as they
 * are, maps and collections as JSON; anything else is refused (null) with a warning.
 */
internal fun coercePubBidRequestExtra(key: String, value: Any, logger: CloudXLogger): Any? = when (value) {
    is String, is Boolean, is JSONObject, is JSONArray -> value
    is Number -> value.takeIf { it.toDouble().isFinite() }
    is Map<*, *> -> runCatching { JSONObject(value) }.getOrNull()
    is Collection<*> -> runCatching { JSONArray(value) }.getOrNull()
    else -> null
} ?: run {
    logger.w("Ignoring local extra parameter '$key': unsupported value $value")
    null
}

/** The extras as the `localExtraParameters` object of the bid request; null when there are none. */
internal fun toPubBidRequestExtrasJson(extras: Map<String, Any>): JSONObject? = extras.takeIf { it.isNotEmpty() }?.let { JSONObject(it) }
