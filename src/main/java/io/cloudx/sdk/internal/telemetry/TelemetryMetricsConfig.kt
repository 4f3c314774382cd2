package io.cloudx.sdk.internal.telemetry

/**
 * Telemetry metrics configuration.
 *
 * @property sendIntervalSeconds Interval between metric sends in seconds (default: 60).
 * @property maxQueueSize Maximum number of buffered metrics (default: 300).
 * @property sampleRate Global sample rate (default: 1.0).
 * @property metrics Per-metric configuration.
 */
data class TelemetryMetricsConfig(
    val sendIntervalSeconds: Long = 60L,
    val maxQueueSize: Int = 300,
    val sampleRate: Double = 1.0,
    val metrics: Map<String, TelemetryMetricConfig> = emptyMap(),
)
