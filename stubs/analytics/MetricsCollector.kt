// Stand-in for the analytics metrics collector (analytics.MetricsCollector): keeps the last value of each
// metric and writes it to Android's log.
package analytics

import android.util.Log

class MetricsCollector {
    private val values = mutableMapOf<String, String>()

    @Synchronized
    fun record(name: String, value: String, extra: Any?) {
        values[name] = value
        Log.i("MetricsCollector", "$name = $value" + (extra?.let { " ($it)" } ?: ""))
    }

    companion object {
        val instance = MetricsCollector()
    }
}
