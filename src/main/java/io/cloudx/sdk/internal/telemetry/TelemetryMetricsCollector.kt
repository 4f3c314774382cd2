package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Global singleton for collecting metrics with buffering support.
 *
 * Buffers metrics until a tracker is attached, ensuring
 * metrics emitted before that are not lost.
 *
 * Usage:
 * ```kotlin
 * TelemetryMetricsCollector.instance.attachTracker(tracker)
 * TelemetryMetricsCollector.instance.track(metric)
 * TelemetryMetricsCollector.instance.detachTracker()
 * ```
 */
internal class TelemetryMetricsCollector(
    private val scope: CoroutineScope = ThreadUtils.createMainScope("TelemetryMetricsCollector"),
    private val maxPendingMetrics: Int = MAX_PENDING_METRICS,
) {
    private var tracker: MetricsTelemetryTracker? = null
    private val pendingMetrics = mutableListOf<TelemetryMetric>()
    private val logger: CloudXLogger = CXLogger.forComponent("TelemetryMetricsCollector")

    companion object {
        private const val MAX_PENDING_METRICS = 100

        /** Global singleton instance. */
        val instance: TelemetryMetricsCollector by lazy { TelemetryMetricsCollector() }
    }

    /**
     * Attaches a tracker and flushes any buffered metrics.
     *
     * @param metricsTelemetryTracker The tracker to forward metrics to.
     */
    fun attachTracker(metricsTelemetryTracker: MetricsTelemetryTracker) {
        // All reads and writes of tracker and pendingMetrics happen inside coroutines on this
        // scope, so they run on its dispatcher rather than on the caller's thread.
        scope.launch {
            pendingMetrics.forEach { metricsTelemetryTracker.track(it) }
            pendingMetrics.clear()
            // The tracker is stored only after the buffer is flushed, so buffered metrics reach it
            // ahead of metrics handled by later launches.
            tracker = metricsTelemetryTracker
        }
    }

    /**
     * Detaches the tracker. Metrics emitted after this call will be buffered.
     */
    fun detachTracker() {
        scope.launch {
            tracker = null
            pendingMetrics.clear()
        }
    }

    /**
     * Emits a metric. If a tracker is attached, forwards it; otherwise buffers it.
     *
     * @param metric The metric to emit.
     */
    fun track(metric: TelemetryMetric) {
        scope.launch {
            // A local copy lets the null check smart-cast the mutable property.
            val metricsTelemetryTracker = tracker
            when {
                metricsTelemetryTracker != null -> metricsTelemetryTracker.track(metric)
                // With the default cap of 100, the 101st unattached metric is dropped. A cap of
                // zero or less buffers nothing.
                pendingMetrics.size < maxPendingMetrics -> pendingMetrics.add(metric)
                else -> logger.w("Metrics queue full, dropping metric: ${metric.name}")
            }
        }
    }
}
