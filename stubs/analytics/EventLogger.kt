// Stand-in for the analytics event logger (analytics.EventLogger) the APS payload builder reports to:
// writes each event to Android's log.
package analytics

import android.util.Log
import events.EventSeverity
import events.EventType

object EventLogger {
    fun logEvent(severity: EventSeverity, type: EventType, message: String, error: Throwable?) {
        Log.println(if (severity == EventSeverity.ERROR) Log.ERROR else Log.INFO, "EventLogger", "$type: $message" + (error?.let { " ($it)" } ?: ""))
    }
}
