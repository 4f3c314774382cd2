package io.cloudx.sdk.internal.tracker.bulk

import org.json.JSONArray
import org.json.JSONObject

/** One tracked event as the bulk endpoint takes it: its name, auction, time and fields. */
internal data class EventAM(
    val name: String,
    val auctionId: String?,
    val timestamp: Long,
    val fields: Map<String, Any?>,
)

internal fun List<EventAM>.toJson(): String = JSONArray().also { array ->
    forEach { event ->
        array.put(
            JSONObject().put("event", event.name).putOpt("auctionId", event.auctionId)
                .put("timestamp", event.timestamp).put("fields", JSONObject(event.fields.filterValues { it != null }))
        )
    }
}.toString()
