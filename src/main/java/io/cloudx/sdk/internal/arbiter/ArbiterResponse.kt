/*
 * Holds the parsed arbiter decision, and bidId is null when the arbiter returns 204.
 */
package io.cloudx.sdk.internal.arbiter

import io.cloudx.sdk.CloudXArbiterPlatform

internal data class ArbiterResponse(
    val platform: CloudXArbiterPlatform,
    val bidId: String?,
    val extras: Map<String, String>,
)
