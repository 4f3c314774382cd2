/*
 * Forwards renderer failures to the metrics tracker as RendererError metrics, tagging each one
 * with the auction context fixed at construction.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric

internal class MetricsRendererTelemetry(
    private val tracker: MetricsTelemetryTracker,
    private val auction: TelemetryAuctionContext,
) : RendererTelemetry {

    override fun emitFailure(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
    ) {
        // A blank metric name is dropped, so an empty or whitespace-only name tracks nothing.
        if (metricName.isBlank()) return
        tracker.track(
            TelemetryMetric.RendererError(
                auction = auction,
                action = metricName,
                reason = reason,
                errorDomain = errorDomain,
                errorCode = errorCode,
            ),
        )
    }
}
