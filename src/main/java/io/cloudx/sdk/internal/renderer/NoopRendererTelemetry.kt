/*
 * Renderer telemetry whose emitFailure ignores all its arguments and records nothing.
 */
package io.cloudx.sdk.internal.renderer

internal object NoopRendererTelemetry : RendererTelemetry {
    override fun emitFailure(
        metricName: String,
        reason: String?,
        errorDomain: String?,
        errorCode: Int?,
    ) {
    }
}
