package io.cloudx.sdk.internal.telemetry

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import io.cloudx.sdk.isNonRetryableClientError
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/**
 * Sends telemetry events to the platform. Each event is posted as a single envelope
 * (header, sdk context and event fields).
 *
 * Auction-related events (bidReq, loadSuccess, impression, click, loss, reward) are optionally
 * deduplicated per auctionId. Deduplication state is cleared via [clearAuctionDedup].
 *
 * All methods are fire-and-forget: they launch a coroutine on [scope] and never block
 * the caller.
 *
 * @property oncePerAuctionEvents Event types (e.g. "bidReq") that should only be
 *   sent once per auctionId. Pass an empty set to disable dedup entirely.
 */
internal class EventTelemetryTracker(
    private val context: TelemetrySdkContext,
    private val configPayload: String,
    private val endpoints: EventTelemetryEndpoints,
    private val api: EventTelemetryApi,
    private val pendingEventStore: CXPendingEventStore<PendingTelemetryEvent>,
    private val trustedClock: TrustedClock,
    private val oncePerAuctionEvents: Set<String> = emptySet(),
    private val scope: CoroutineScope = ThreadUtils.createIOScope("EventTelemetryTracker"),
) {

    private val logger = CXLogger.forComponent("EventTelemetryTracker")

    /** Tracks sent (auctionId, eventType) pairs to suppress duplicates. */
    private val sentAuctionEvents = mutableSetOf<AuctionEventKey>()

    /**
     * Data-class equality on both fields defines what counts as a duplicate in the set.
     */
    private data class AuctionEventKey(val auctionId: String, val eventType: String)

    /**
     * Prepares a telemetry event payload and posts it on an IO coroutine.
     *
     * Builds a [JSONObject] with the standard envelope (header, sdk context) followed
     * by caller-supplied event fields via [buildPayload], and delegates to
     * [sendAndPersistOnFailure] on the shared [scope].
     *
     * @param endpointUrl target telemetry URL, or null (no-op)
     * @param buildPayload lambda that adds event-specific key-value pairs to the payload JSON.
     */
    private fun postAsync(
        endpointUrl: String?,
        buildPayload: JSONObject.() -> Unit,
    ) {
        // A null endpoint sends nothing and persists nothing, and the clock is not read.
        if (endpointUrl == null) return
        // The timestamp is read on the caller's thread before launching, so the header carries the
        // time of the track call, not the later time the coroutine runs.
        val clientTrustedTimestamp = trustedClock.now()

        scope.launch {
            val json = JSONObject()
            json.put("header", newTelemetryHeader(timestamp = clientTrustedTimestamp))
            json.put("sdk", context.toJson())
            // An empty config payload is omitted rather than sent as an empty string.
            if (configPayload.isNotEmpty()) {
                json.put("configTelemetryPayload", configPayload)
            }
            // Caller fields are applied last, and JSONObject.put replaces existing keys, so a
            // builder using "header", "sdk" or "configTelemetryPayload" would overwrite the
            // envelope value.
            json.buildPayload()

            // Single-element lists let new events and grouped retries share one send path.
            val payloads = listOf(json)
            val pendingEvents = listOf(
                PendingTelemetryEvent(endpointUrl = endpointUrl, event = json.toString())
            )
            sendAndPersistOnFailure(
                endpointUrl = endpointUrl,
                payloads = payloads,
                pendingEvents = pendingEvents,
            )
        }
    }

    private suspend fun sendAndPersistOnFailure(
        endpointUrl: String,
        payloads: List<JSONObject>,
        pendingEvents: List<PendingTelemetryEvent>,
    ) {
        val result = api.post(endpointUrl, payloads)
        if (result is CXResult.Failure) {
            // Client errors that are not retryable are dropped rather than stored, since a retry
            // would resend the same payload.
            if (result.error.code.isNonRetryableClientError()) {
                logger.w("Discarding ${pendingEvents.size} telemetry events after client error")
                return
            }
            logger.d("Persisting ${pendingEvents.size} failed telemetry events for retry")
            // On a transient failure the whole batch is stored, one entry per event. For example,
            // a retry group of 3 events that fails again puts all 3 back.
            pendingEvents.forEach { pendingEventStore.append(it) }
        }
    }

    /**
     * Posts an auction-related event, suppressing duplicates for event types listed in
     * [oncePerAuctionEvents].
     */
    private fun postAuctionEvent(
        endpointUrl: String?,
        eventType: String,
        auction: TelemetryAuctionContext,
        buildPayload: JSONObject.() -> Unit,
    ) {
        // Event types outside the set skip the lock and are always posted.
        if (eventType in oncePerAuctionEvents) {
            val key = AuctionEventKey(auction.auctionId, eventType)
            synchronized(sentAuctionEvents) {
                // add() returns false when the key is already present. The key is recorded before
                // the post is attempted, so a post that fails still suppresses later duplicates
                // for that auction; the failed copy is only resent through the retry path.
                if (!sentAuctionEvents.add(key)) {
                    logger.d("Suppressing duplicate $eventType for auction ${auction.auctionId}")
                    return
                }
            }
        }
        postAsync(endpointUrl, buildPayload)
    }

    /**
     * Removes deduplication state for all events associated with [auctionId].
     */
    fun clearAuctionDedup(auctionId: String) {
        synchronized(sentAuctionEvents) {
            // This clears every event type for the auction. Entries stay in the set until this is
            // called.
            sentAuctionEvents.removeAll { it.auctionId == auctionId }
        }
    }

    /**
     * Drains all pending telemetry events from the store, groups them by endpoint URL, and
     * re-attempts delivery. If a group still fails transiently, it is
     * re-persisted for the next retry cycle. If it fails with a non-retriable client error,
     * the events are discarded.
     */
    fun retryPendingEvents() {
        scope.launch {
            // The store is emptied up front. Events that fail transiently are appended again by
            // sendAndPersistOnFailure, and events rejected with a non-retryable client error are
            // dropped for good.
            val pendingEvents = pendingEventStore.readAllAndClear()
            if (pendingEvents.isEmpty()) return@launch

            logger.d("Retrying ${pendingEvents.size} pending telemetry events")

            // Events are grouped by URL so each endpoint receives one post holding all of its
            // pending events.
            val groupedByEndpoint = pendingEvents.groupBy { it.endpointUrl }

            for ((url, events) in groupedByEndpoint) {
                // Stored strings that do not parse as JSON are left out of the post, but the full
                // events list is still passed on for the persist-or-discard decision.
                val payloads = events.mapNotNull { pendingEvent ->
                    runCatching { JSONObject(pendingEvent.event) }.getOrNull()
                }
                sendAndPersistOnFailure(url, payloads, events)
            }
        }
    }

    /** Posts a bidReq event for the given [auction] context. */
    fun trackBidRequest(auction: TelemetryAuctionContext) {
        postAuctionEvent(endpoints.bidReq, "bidReq", auction) {
            put("auction", auction.toJson())
        }
    }

    /** Posts a click event for the given [auction] and [bidPayload]. */
    fun trackClick(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        clickCount: Int,
    ) {
        postAuctionEvent(endpoints.click, "click", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                put("bidTelemetryPayload", bidPayload)
            }
            put("clickCount", clickCount)
        }
    }

    /** Posts an error event with no associated demand context. */
    fun trackError(
        message: String,
        details: String?,
    ) {
        postAsync(endpoints.error) {
            put("message", message)
            // Null or blank details are left out of the event.
            if (!details.isNullOrBlank()) {
                put("details", details)
            }
        }
    }

    /** Posts an impression event for the given [auction] and [bidPayload]. */
    fun trackImpression(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        realizedRevenueUsd: Double? = null,
    ) {
        postAuctionEvent(endpoints.impression, "impression", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                put("bidTelemetryPayload", bidPayload)
            }
            // The "bid" object is added only when realized revenue is known.
            if (realizedRevenueUsd != null) {
                put(
                    "bid",
                    JSONObject().put("realizedRevenueUsd", realizedRevenueUsd),
                )
            }
        }
    }

    /** Posts an init event for SDK initialization telemetry. */
    fun trackInit() {
        postAsync(endpoints.init) {}
    }

    /** Posts a loadSuccess event for the given [auction] and [bidPayload]. */
    fun trackLoadSuccess(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
    ) {
        postAuctionEvent(endpoints.loadSuccess, "loadSuccess", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                put("bidTelemetryPayload", bidPayload)
            }
        }
    }

    /** Posts a loss event for the given [auction] and [lossReason], with optional [error]. */
    fun trackLoss(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        lossReason: LossReason,
        error: CloudXError? = null,
    ) {
        postAuctionEvent(endpoints.loss, "loss", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                put("bidTelemetryPayload", bidPayload)
            }
            put("lossReason", lossReason.code)
            if (error != null) {
                put("errorCode", error.code.code)
                put("errorMessage", error.message)
            }
        }
    }

    /** Posts a reward event for the given [auction], [rewardAmount], and [rewardLabel]. */
    fun trackReward(
        auction: TelemetryAuctionContext,
        auctionPayload: String,
        bidPayload: String,
        rewardAmount: Int,
        rewardLabel: String,
    ) {
        postAuctionEvent(endpoints.reward, "reward", auction) {
            put("auction", auction.toJson())
            if (auctionPayload.isNotEmpty()) {
                put("auctionTelemetryPayload", auctionPayload)
            }
            if (bidPayload.isNotEmpty()) {
                put("bidTelemetryPayload", bidPayload)
            }
            put("rewardAmount", rewardAmount)
            put("rewardLabel", rewardLabel)
        }
    }
}
