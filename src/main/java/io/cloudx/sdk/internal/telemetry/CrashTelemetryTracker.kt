package io.cloudx.sdk.internal.telemetry

import android.content.Context
import android.content.SharedPreferences
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Tracker for SDK crashes.
 *
 * **Persistence strategy:**
 * 1. [cacheCrash] synchronously persists the crash event payload to
 *    [SharedPreferences] via `commit()`, without any coroutine work.
 * 2. [sendPendingCrash] reads the cached crash event, deletes it from
 *    storage and sends it in a single POST.
 *
 * This avoids coroutine scheduling and network I/O on the crash path entirely.
 */
internal class CrashTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val configPayload: String,
    private val endpointUrl: String?,
    private val api: CrashTelemetryApi,
    private val prefs: SharedPreferences,
    private val trustedClock: TrustedClock,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("CrashTelemetryTracker"),
) {

    private val logger = CXLogger.forComponent("CrashTelemetryTracker")

    /**
     * Cache the crash event synchronously for delivery on the next launch.
     *
     * Uses [SharedPreferences.Editor.commit] (not apply) so the data is
     * written synchronously.
     */
    fun cacheCrash(message: String, stackTrace: String) {
        val timestamp = trustedClock.now()
        val json = JSONObject()

        json.put("header", newTelemetryHeader(timestamp = timestamp))
        json.put("sdk", context.toJson())

        if (configPayload.isNotEmpty()) {
            json.put("configTelemetryPayload", configPayload)
        }

        json.put("message", message)
        json.put("stackTrace", stackTrace)

        // commit() blocks until the write finishes, so the payload survives if the process dies
        // right after this call. With apply() the pending write could be lost on a crash.
        prefs.edit()
            .putString(KEY_PENDING_CRASH, json.toString())
            .commit()

        logger.d("Crash cached for next launch: $message")
    }

    /**
     * Send any crash event cached from a previous launch.
     *
     * Does nothing when no endpoint is configured. Deletes the stored payload
     * **before** launching the send coroutine. If the payload cannot be parsed
     * a warning is logged and nothing is sent.
     */
    fun sendPendingCrash() {
        // With no endpoint the cached crash is left in storage. A later launch that has an
        // endpoint can still send it.
        val endpoint = endpointUrl ?: return
        val pendingRaw = prefs.getString(KEY_PENDING_CRASH, null)

        // Nothing to send.
        if (pendingRaw == null) return

        // The cached crash is deleted before sending, so it is sent at most once. If the POST
        // fails, the event is lost rather than retried on the next launch.
        prefs.edit().remove(KEY_PENDING_CRASH).apply()

        logger.d("Found pending crash, sending telemetry")

        scope.launch {
            // Parsing runs off the caller's thread. A corrupt payload has already been deleted, so
            // it is dropped for good.
            val json = try {
                JSONObject(pendingRaw)
            } catch (t: Throwable) {
                logger.w("Discarding corrupt pending crash payload")
                return@launch
            }

            // post() turns errors into a failure result, so only cancellation can end this
            // coroutine early. The outcome is only logged.
            val sendResult = api.post(endpoint, json)

            when (sendResult) {
                is CXResult.Success -> logger.d("Crash telemetry sent successfully")
                is CXResult.Failure -> logger.w("Crash telemetry send failed: ${sendResult.error.formattedMessage}")
            }
        }
    }

    companion object {
        private const val PREFS_NAME = "cloudx_crash_telemetry_store"
        private const val KEY_PENDING_CRASH = "pending_crash"

        /** Create a [CrashTelemetryTracker] backed by the app's [SharedPreferences]. */
        fun create(
            context: Context,
            telemetrySdkContext: TelemetrySdkContext,
            configPayload: String,
            endpointUrl: String?,
            api: CrashTelemetryApi,
            trustedClock: TrustedClock,
        ): CrashTelemetryTracker {
            // MODE_PRIVATE keeps the crash store readable only by this app.
            val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)
            return CrashTelemetryTracker(
                context = telemetrySdkContext,
                configPayload = configPayload,
                endpointUrl = endpointUrl,
                api = api,
                prefs = prefs,
                trustedClock = trustedClock,
            )
        }
    }
}
