/*
 * Screens log entries by level, a tracker self-exclusion rule and optional case-insensitive
 * substrings, and forwards accepted ones to the telemetry tracker. onAdded starts the tracker and
 * arms an optional timer on the IO scope. Once the timer fires, the entry cap is passed or stop()
 * runs, the stopped flag makes log() drop everything. The flag is volatile because the timer
 * coroutine and logging threads both touch it.
 */
package io.cloudx.sdk.internal.remotelog

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogHandler
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.util.ThreadUtils
import java.util.concurrent.atomic.AtomicInteger
import kotlin.time.DurationUnit
import kotlin.time.toDuration
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * CXLogHandler that forwards matching log entries to the [RemoteLogTelemetryTracker].
 * Collection stops after the configured duration or number of entries.
 */
internal class RemoteLogHandler(
    private val config: RemoteLogConfig,
    private val remoteLogTracker: RemoteLogTelemetryTracker,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("RemoteLogHandler"),
) : CXLogHandler {

    private val logger = CXLogger.forComponent("RemoteLogHandler")

    @Volatile
    internal var stopped = false
        private set

    /**
     * Counts only entries that pass shouldCollect, not every call to log().
     */
    private val entryCount = AtomicInteger(0)

    @Volatile
    private var durationJob: Job? = null

    init {
        logger.i("Created: minLevel=${config.minLevel}, filters=${config.messageFilters}, " +
                "durationSeconds=${config.durationSeconds}, maxEntries=${config.maxEntries}")
    }

    override fun onAdded() {
        remoteLogTracker.start()
        // A null duration means no timer, so only maxEntries or stop() can end collection.
        config.durationSeconds?.let { seconds ->
            durationJob = scope.launch {
                delay(seconds.toDuration(DurationUnit.SECONDS))
                // Only the flag is set here; the tracker is stopped by stop(), which onRemoved
                // calls.
                stopped = true
            }
        }
    }

    override fun onRemoved() {
        stop()
    }

    override fun log(entry: CXLogger.LogEntry) {
        if (stopped) return
        if (!shouldCollect(entry)) return

        config.maxEntries?.let { max ->
            if (entryCount.incrementAndGet() > max) {
                stopped = true
                return
            }
        }

        remoteLogTracker.trackLogEntry(
            level = toWireString(entry.level),
            message = entry.message,
            timestamp = entry.timestamp,
            throwable = entry.throwable?.toString(),
        )
    }

    fun stop() {
        // Setting the flag before cancelling and stopping the tracker makes concurrent log() calls
        // return early.
        stopped = true
        durationJob?.cancel()
        durationJob = null
        remoteLogTracker.stop()
    }

    private fun shouldCollect(entry: CXLogger.LogEntry): Boolean {
        if (entry.level == CloudXLogLevel.NONE) return false
        // Entries whose priority is lower than minLevel's priority are dropped.
        if (entry.level.priority < config.minLevel.priority) return false

        // Always exclude the tracker's own log messages
        if (entry.message.contains("[RemoteLogTelemetryTracker]")) return false

        // No filters means every entry that passed the checks above is collected.
        if (config.messageFilters.isEmpty()) return true

        return config.messageFilters.any { filter ->
            entry.message.contains(filter, ignoreCase = true)
        }
    }

    /**
     * VERBOSE and DEBUG share "DEBUG"; NONE never arrives here because shouldCollect rejects it,
     * but the when must stay exhaustive.
     */
    private fun toWireString(level: CloudXLogLevel): String = when (level) {
        CloudXLogLevel.VERBOSE, CloudXLogLevel.DEBUG -> "DEBUG"
        CloudXLogLevel.INFO -> "INFO"
        CloudXLogLevel.WARN -> "WARNING"
        CloudXLogLevel.ERROR -> "ERROR"
        CloudXLogLevel.NONE -> "DEBUG"
    }
}
