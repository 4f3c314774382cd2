/*
 * Writes SDK log entries to Android Logcat and drops any entry below a threshold that all threads
 * share. Because minLevel is read on every call, a change applies to the next entry logged from
 * any thread.
 */
package io.cloudx.sdk.internal

import android.util.Log

import io.cloudx.sdk.CloudXLogLevel

/**
 * Log handler that outputs to Android Logcat.
 *
 * Default implementation that respects the minimum log level.
 *
 * Thread-safety: @Volatile minLevel allows safe cross-thread reads/writes.
 * Safe for concurrent calls from multiple threads.
 */
public object LogcatHandler : CXLogHandler {
    /**
     * Minimum log level to emit.
     *
     * Only events at this level or above are output to Logcat.
     * Set to CloudXLogLevel.NONE to disable all output.
     * Defaults to CloudXLogLevel.NONE.
     */
    @Volatile
    var minLevel: CloudXLogLevel = CloudXLogLevel.NONE

    override fun log(entry: CXLogger.LogEntry) {
        // Filter by minimum level
        if (entry.level.priority < minLevel.priority) {
            return
        }

        // Output to Logcat
        when (entry.level) {
            CloudXLogLevel.ERROR -> Log.e(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.WARN -> Log.w(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.INFO -> Log.i(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.DEBUG -> Log.d(entry.tag, entry.message, entry.throwable)
            CloudXLogLevel.VERBOSE -> Log.v(entry.tag, entry.message, entry.throwable)
            // An entry marked NONE that gets past the filter is still never written.
            CloudXLogLevel.NONE -> { /* Skip logging */
            }
        }
    }
}
