/*
 * Holds one telemetry endpoint URL for each event kind, copied from Config, and any of them may be
 * null.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.internal.config.Config

internal data class EventTelemetryEndpoints(
    val init: String?,
    val bidReq: String?,
    val loadSuccess: String?,
    val loss: String?,
    val impression: String?,
    val click: String?,
    val reward: String?,
    val error: String?,
) {
    companion object {
        /**
         * Each sdk*EndpointUrl value from the config goes to its matching field as is, with no
         * check and no default, so a null URL in the config stays null here.
         */
        fun create(config: Config): EventTelemetryEndpoints {
            return EventTelemetryEndpoints(
                init = config.sdkInitEndpointUrl,
                bidReq = config.sdkBidReqEndpointUrl,
                loadSuccess = config.sdkLoadSuccessEndpointUrl,
                loss = config.sdkLossEndpointUrl,
                impression = config.sdkImpressionEndpointUrl,
                click = config.sdkClickEndpointUrl,
                reward = config.sdkRewardEndpointUrl,
                error = config.sdkErrorEndpointUrl
            )
        }
    }
}
