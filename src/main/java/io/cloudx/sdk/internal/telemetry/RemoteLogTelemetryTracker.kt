package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.internal.util.randomUUID
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Streams structured log entries to the telemetry endpoint with timed batching.
 */
internal class RemoteLogTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val configPayload: String,
    private val endpointUrl: String,
    private val api: RemoteLogTelemetryApi,
    private val config: TelemetryLogsConfig = TelemetryLogsConfig(),
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogTelemetryTracker")
) {

    private val logger: CloudXLogger = CXLogger.forComponent("RemoteLogTelemetryTracker")
    private val queue = ArrayDeque<JSONObject>()

    @Volatile
    private var sendJob: Job? = null

    /**
     * Appends a single log entry to the in-memory buffer.
     *
     * @param level Log level.
     * @param message Log message content.
     * @param timestamp Time when the log occurred.
     * @param throwable Optional throwable text attached to the log line.
     */
    fun trackLogEntry(
        level: String,
        message: String,
        timestamp: Long,
        throwable: String? = null
    ) {
        val header = newTelemetryHeader(
            uid = randomUUID(),
            timestamp = timestamp,
            sendTimestamp = trustedClock.now()
        )
        val payload = JSONObject().apply {
            put("header", header)
            put("level", level)
            put("message", message)
            throwable?.let { put("throwable", it) }
        }
        // ArrayDeque is not thread-safe; this lock is shared with flush, which drains the queue
        // from the flush coroutine.
        synchronized(this) {
            // A full buffer drops the oldest entry to keep the newest. coerceAtLeast(1) makes a
            // size of zero or less still keep one entry instead of calling removeFirst on an empty
            // deque.
            if (queue.size >= config.maxBufferSize.coerceAtLeast(1)) {
                queue.removeFirst()
            }
            queue.addLast(payload)
        }
    }

    /**
     * Starts the coroutine that flushes queued logs on a fixed interval.
     */
    fun start() {
        if (sendJob != null) return
        logger.d("Starting remote log tracker (interval=${config.flushIntervalSeconds}s, maxQueue=${config.maxBufferSize})")
        sendJob = scope.launch {
            while (isActive) {
                // The delay comes before flush, so the first send happens one full interval after
                // start.
                delay(config.flushIntervalSeconds.seconds)
                flush()
            }
        }
    }

    /**
     * Cancels the background flush coroutine and stops processing the queue.
     */
    fun stop() {
        sendJob?.cancel()
        // Cleared so a later start() can launch a new loop.
        sendJob = null
    }

    /**
     * Sends all queued entries in one batch and empties the queue.
     */
    internal suspend fun flush() {
        val snapshot: List<JSONObject>
        synchronized(this) {
            // Copy and clear under one lock, so entries added during the send land in the next
            // batch and none is sent twice.
            snapshot = queue.toList()
            queue.clear()
        }
        // An empty queue sends no request.
        if (snapshot.isEmpty()) return

        val payload = JSONObject().apply {
            put("sdk", context.toJson())
            if (configPayload.isNotEmpty()) {
                put("configTelemetryPayload", configPayload)
            }
            put(
                "logs",
                JSONArray().apply {
                    snapshot.forEach { put(it) }
                }
            )
        }

        logger.d("Flushing ${snapshot.size} remote log entries")
        when (val result = api.post(endpointUrl, payload)) {
            is CXResult.Success -> logger.d("Successfully sent ${snapshot.size} log entries")
            is CXResult.Failure -> {
                // A failed batch is only logged; its entries are not put back in the queue.
                logger.w("Remote log send failed: ${result.error.formattedMessage}")
            }
        }
    }
}
