/*
 * Queues sampled telemetry metrics under a lock and, when an endpoint is set, a background
 * coroutine posts them in batches at a fixed interval. track filters by config, applies a global
 * and then a per-metric random sample gate, stamps a header and appends to a bounded deque that
 * evicts the oldest entry when full. flush drains the deque atomically, groups entries by metric
 * name into JSON arrays beside the SDK context, and posts one body. stop cancels the loop, but
 * queued metrics stay until a later flush.
 */
package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID

import kotlin.random.Random
import kotlin.time.DurationUnit
import kotlin.time.toDuration

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

import org.json.JSONArray
import org.json.JSONObject

/**
 * Collects and sends [TelemetryMetric]s to [MetricsTelemetryApi].
 *
 * The tracker periodically flushes queued metrics as a single JSON POST request.
 * Each metric includes an individual telemetry header with a unique id and timestamps.
 * The request body contains:
 * - "sdk" with SDK context
 * - "configTelemetryPayload" when a config payload is present
 * - one array per metric name, each entry carrying its own "header"
 */
internal class MetricsTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val configPayload: String,
    private val endpointUrl: String?,
    private val api: MetricsTelemetryApi,
    private val config: TelemetryMetricsConfig = TelemetryMetricsConfig(),
    private val trustedClock: TrustedClock,
    private val random: Random = Random,
    scope: CoroutineScope = ThreadUtils.createIOScope("MetricsTelemetryTracker"),
) {

    private val logger: CloudXLogger = CXLogger.forComponent("MetricsTelemetryTracker")

    private data class QueueEntry(
        val header: JSONObject,
        val metric: TelemetryMetric,
    )

    /**
     * Shared by track callers and the flush coroutine, so every access holds the lock on this
     * tracker.
     */
    private val queue = ArrayDeque<QueueEntry>()

    /**
     * Written by init and by stop, which may run on different threads.
     */
    @Volatile
    private var sendJob: Job? = null

    init {
        // With no endpoint no loop starts, and track and flush return early, so nothing is ever
        // queued.
        if (endpointUrl != null) {
            logger.d("Starting metrics tracker (interval=${config.sendIntervalSeconds}s, maxQueue=${config.maxQueueSize}, sampleRate=${config.sampleRate}, metrics=${config.metrics.keys})")
            sendJob = scope.launch {
                while (isActive) {
                    // The delay comes first, so the first send happens one interval after
                    // construction, and cancelling during the delay ends the loop.
                    delay(config.sendIntervalSeconds.toDuration(DurationUnit.SECONDS))
                    flush()
                }
            }
        }
    }

    internal suspend fun flush() {
        val url = endpointUrl ?: return

        // Copy and clear under the same lock as track, so a concurrent metric lands in either this
        // batch or the next.
        val drained: List<QueueEntry> = synchronized(this) {
            val copy = queue.toList()
            queue.clear()
            copy
        }

        if (drained.isEmpty()) return

        val body = JSONObject()
            .put("sdk", context.toJson())
            .also { if (configPayload.isNotEmpty()) it.put("configTelemetryPayload", configPayload) }

        // Group metrics by name for compact output
        val grouped = drained.groupBy { it.metric.name }
        // Entries named a, b, a become key "a" holding two objects and key "b" holding one, each
        // in queue order.
        for ((name, entries) in grouped) {
            val array = JSONArray()
            for (entry in entries) {
                array.put(entry.metric.toJson().apply { put("header", entry.header) })
            }
            body.put(name, array)
        }

        logger.d("Flushing ${drained.size} metrics")

        // On failure the drained entries are already gone from the queue and are not re-added.
        when (val result = api.post(url, body)) {
            is CXResult.Success -> logger.d("Successfully sent ${drained.size} metrics (first-party)")
            is CXResult.Failure -> logger.w("First-party metrics send failed: ${result.error.formattedMessage}")
        }
    }

    fun stop() {
        logger.d("Stopping metrics tracker")
        sendJob?.cancel()
        sendJob = null
    }

    fun track(metric: TelemetryMetric) {
        if (endpointUrl == null) return

        // Only collect metrics that are in the provided config
        val perMetricConfig = config.metrics[metric.name]
        if (perMetricConfig == null) {
            logger.v("Skipping ${metric.name} (not in config)")
            return
        }

        // Global sample gate
        if (config.sampleRate < 1.0 && random.nextDouble() > config.sampleRate) {
            logger.v("Sampled out ${metric.name} (global gate)")
            return
        }

        // Per-metric sample gate
        if (perMetricConfig.sampleRate < 1.0 && random.nextDouble() > perMetricConfig.sampleRate) {
            logger.v("Sampled out ${metric.name} (per-metric gate)")
            return
        }

        // The header id is a fresh random UUID. sendTimestamp records enqueue time, not the time
        // the POST goes out.
        val entry = QueueEntry(
            header = newTelemetryHeader(
                uid = randomUUID(),
                timestamp = metric.timestamp,
                sendTimestamp = trustedClock.now(),
            ),
            metric = metric,
        )

        synchronized(this) {
            // A zero or negative maxQueueSize still keeps the newest metric. With capacity 3 and 3
            // queued, the oldest is removed and the size stays 3.
            val capacity = config.maxQueueSize.coerceAtLeast(1)
            if (queue.size >= capacity) {
                val dropped = queue.removeFirst()
                logger.d("Queue full, dropped oldest metric: ${dropped.metric.name}")
            }
            queue.addLast(entry)
            logger.v("Queued ${metric.name} (queue size: ${queue.size})")
        }
    }
}
