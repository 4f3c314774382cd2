package io.cloudx.sdk.internal.tracker

import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.tracker.bulk.EventAM
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Tracks events with the fields the [TrackingFieldResolver] holds for their auction and posts them
 * in bulk. Events whose post fails for a transient reason go out with the next post. Without an
 * API (no endpoint in the config) nothing is tracked.
 */
internal class EventTracker(
    private val bulkApi: EventTrackerBulkApi?,
    private val trackingFieldResolver: TrackingFieldResolver,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTracker"),
    private val clock: () -> Long = System::currentTimeMillis,
) {
    private val logger = CXLogger.forComponent("EventTracker")
    private val pending = mutableListOf<EventAM>()

    fun trackBidRequest(auctionId: String) =
        track(EventAM("bidRequest", auctionId, clock(), trackingFieldResolver.fields(auctionId)))

    fun trackError(name: String, reason: String) =
        track(EventAM("error", null, clock(), mapOf("name" to name, "reason" to reason)))

    fun trackMetric(name: String, fields: Map<String, Any?>) = track(EventAM(name, null, clock(), fields))

    private fun track(event: EventAM) {
        val api = bulkApi ?: return
        synchronized(pending) { pending += event }
        scope.launch {
            val batch = synchronized(pending) { pending.toList().also { pending.clear() } }
            if (batch.isEmpty()) return@launch
            val result = api.send(batch)
            if (result is CXResult.Failure) {
                if (result.error.code.isNonRetryableClientError()) {
                    logger.w("Dropping ${batch.size} events: ${result.error.formattedMessage}")
                } else {
                    synchronized(pending) { pending.addAll(0, batch) }
                }
            }
        }
    }
}
