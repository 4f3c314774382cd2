package io.cloudx.sdk.internal.store

import android.content.Context
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import java.io.File

/**
 * Events that could not be sent, kept one a line in a file of the app's storage until the next
 * attempt reads them back.
 */
internal class CXPendingEventStore<T>(
    private val file: File,
    private val encode: (T) -> String,
    private val decode: (String) -> T?,
) {
    @Synchronized
    fun append(item: T) {
        file.parentFile?.mkdirs()
        file.appendText(encode(item).replace('\n', ' ') + "\n")
    }

    @Synchronized
    fun readAllAndClear(): List<T> {
        if (!file.exists()) return emptyList()
        val lines = file.readLines()
        file.delete()
        return lines.filter { it.isNotBlank() }.mapNotNull { runCatching { decode(it) }.getOrNull() }
    }

    companion object {
        private fun file(context: Context, name: String) = File(context.filesDir, "cloudx_pending/$name")

        fun forStrings(context: Context, name: String) = CXPendingEventStore<String>(file(context, name), { it }, { it })

        fun forTelemetry(context: Context, name: String) = CXPendingEventStore(
            file(context, name), PendingTelemetryEvent::toJsonLine, PendingTelemetryEvent::fromJsonLine
        )
    }
}
