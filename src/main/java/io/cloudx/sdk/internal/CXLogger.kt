package io.cloudx.sdk.internal

import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.CloudXLogger
import java.util.concurrent.CopyOnWriteArrayList

/** Receives every SDK log entry; each handler filters for itself. */
public interface CXLogHandler {
    fun log(entry: CXLogger.LogEntry)
    fun onAdded() {}
    fun onRemoved() {}
}

/**
 * The SDK's log hub: entries go to every registered handler (Logcat by default). The message of an
 * entry starts with "[tag] ", so handlers that keep only the message still know its source.
 */
public object CXLogger {

    public data class LogEntry(
        val level: CloudXLogLevel,
        val tag: String,
        val message: String,
        val throwable: Throwable?,
        val timestamp: Long,
    )

    private const val TAG = "CloudX"

    private val handlers = CopyOnWriteArrayList<CXLogHandler>(listOf(LogcatHandler))

    fun addHandler(handler: CXLogHandler) {
        if (handlers.addIfAbsent(handler)) handler.onAdded()
    }

    fun removeHandler(handler: CXLogHandler) {
        if (handlers.remove(handler)) handler.onRemoved()
    }

    fun forComponent(component: String): CloudXLogger = ScopedLogger(component)

    fun forAdUnit(tag: String, adUnitId: String): CloudXLogger = ScopedLogger(tag, adUnitId)

    fun v(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.VERBOSE, tag, message, throwable)
    fun d(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.DEBUG, tag, message, throwable)
    fun i(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.INFO, tag, message, throwable)
    fun w(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.WARN, tag, message, throwable)
    fun e(tag: String, message: String, throwable: Throwable? = null) = log(CloudXLogLevel.ERROR, tag, message, throwable)

    private fun log(level: CloudXLogLevel, tag: String, message: String, throwable: Throwable?) {
        val entry = LogEntry(level, TAG, "[$tag] $message", throwable, System.currentTimeMillis())
        handlers.forEach { handler ->
            runCatching { handler.log(entry) }
        }
    }
}
