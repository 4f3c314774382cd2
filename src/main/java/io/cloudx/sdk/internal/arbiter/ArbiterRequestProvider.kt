/*
 * Builds the arbiter request body from the request id, the stored config payload token, a freshly
 * created SDK block and the configured bids as a JSON array.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.json.JSONObject

internal class ArbiterRequestProvider(
    private val sdkBlockProvider: SDKBlockProvider,
    private val configPayloadToken: String,
) {
    suspend fun create(
        id: String,
        configuration: CloudXArbiterConfiguration,
    ): JSONObject = JSONObject().apply {
        put("id", id)
        put("configPayload", configPayloadToken)
        put("sdk", sdkBlockProvider.create().toJson())
        put("bids", configuration.bids.toJsonArray())
    }
}
