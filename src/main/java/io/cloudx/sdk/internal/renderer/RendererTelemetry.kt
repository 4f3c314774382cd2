package io.cloudx.sdk.internal.renderer

/**
 * Reports renderer failures under a metric name.
 */
internal interface RendererTelemetry {
    fun emitFailure(
        metricName: String,
        reason: String? = null,
        errorDomain: String? = null,
        errorCode: Int? = null,
    )
}
