/*
 * Serializes a ConfigRequest to a JSON string, delegating the sdk and privacy blocks to their own
 * toJson.
 */
package io.cloudx.sdk.internal.config

import io.cloudx.sdk.internal.toBidRequestString
import org.json.JSONArray
import org.json.JSONObject

internal fun ConfigRequest.toJson(): String = JSONObject().apply {

    put("id", id)
    put("sdk", sdk.toJson())
    put("privacy", privacy.toJson())
    // Attach test mode only if explicitly set
    forceTestMode?.let { put("forceTestMode", it) }
    put(
        "adapters",
        JSONArray().apply {
            // An empty adapter list still writes "adapters" as an empty array, and each entry
            // becomes one object.
            adapterMetadata.forEach { metadata ->
                put(
                    JSONObject().apply {
                        // The network is written in its bid-request string form.
                        put("network", metadata.network.toBidRequestString())
                        put("adapterVersion", metadata.adapterVersion)
                        put("networkSdkVersion", metadata.networkSdkVersion)
                    })
            }
        })
}.toString()
