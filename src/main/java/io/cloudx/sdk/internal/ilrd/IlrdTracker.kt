/*
 * Sends ad revenue events by pairing each provider event from IlrdService with the latest unfilled
 * auction of the same ad type. Construction subscribes the service and starts two collectors in
 * scope. One turns each service event into a JSON payload for trackerApi; the other keeps
 * noFillAuctions current from auctionResults. A cached auction is removed when attached, so it
 * tags at most one event. stop unsubscribes the providers and cancels scope, ending both
 * collectors and pending sends.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.ilrd.model.IlrdEvent
import io.cloudx.sdk.internal.ilrd.model.IlrdProviderEvent
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch
import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

/**
 * ILRD tracker that:
 * 1. Subscribes to provider events
 * 2. Retrieves cached no-fill auction data from previous auctions
 * 3. Combines provider events with auction data into IlrdEvents
 * 4. Sends the ILRD events through the tracker API
 */
internal class IlrdTracker(
    private val accountId: String,
    private val sessionId: String,
    private val sdkVersion: String,
    private val ilrdService: IlrdService,
    private val trackerApi: IlrdTrackerApi,
    auctionResults: SharedFlow<AuctionResult>,
    private val scope: CoroutineScope = ThreadUtils.createIOScope("IlrdTracker"),
) {
    private val logger = CXLogger.forComponent(TAG)
    /**
     * Holds at most one auction per ad type, the latest unfilled one; it is shared by the auction
     * collector and the send coroutines.
     */
    private val noFillAuctions = ConcurrentHashMap<AdType, AuctionResult>()

    init {
        // If no provider subscribes, events are never collected, but no-fill auctions are still
        // cached below.
        when (val result = ilrdService.subscribe()) {
            is CXResult.Success -> {
                ilrdService.events.onEach(::sendEvent).launchIn(scope)
            }
            is CXResult.Failure -> {
                logger.w("ILRD subscribe failed: ${result.error.formattedMessage}")
            }
        }
        // A filled result clears the entry, so a no-fill is attached only while it is the newest
        // result for its type; e.g. no-fill A then filled B for banner leaves nothing cached.
        auctionResults.onEach { auctionResult ->
            if (!auctionResult.filled) {
                logger.d("Caching no-fill auction: $auctionResult")
                noFillAuctions[auctionResult.adType] = auctionResult
            } else {
                noFillAuctions.remove(auctionResult.adType)
            }
        }.launchIn(scope)
    }

    private fun popAuctionResult(adFormat: AdType?): AuctionResult? {
        // The remove hands each cached auction to one event only; a null ad format skips the
        // lookup and leaves the cache untouched.
        return adFormat?.let { noFillAuctions.remove(it) }
    }

    private fun sendEvent(providerEvent: IlrdProviderEvent): Job {
        // Each event gets its own coroutine, so a slow send does not hold up collection, and sends
        // may finish out of order.
        return scope.launch {
            val auctionResult = popAuctionResult(providerEvent.adFormat)
            val event = IlrdEvent(
                accountId = accountId,
                sessionId = sessionId,
                os = "android",
                sdkVersion = sdkVersion,
                cxAuctionId = auctionResult?.auctionId,
                cxAdUnitId = auctionResult?.adUnitId,
                providerEvent = providerEvent,
            )
            val json = event.toJsonString()
            logger.d("ILRD event: $json")

            when (val result = trackerApi.send(json)) {
                is CXResult.Success -> Unit
                is CXResult.Failure -> {
                    logger.w("Failed to send ILRD event: ${result.error.formattedMessage}")
                }
            }
        }
    }

    /**
     * Null optional fields are left out rather than written as JSON null; rawAdFormat goes under
     * the key adFormat.
     */
    private fun IlrdEvent.toJsonString(): String {
        return JSONObject().apply {
            put("accountId", accountId)
            put("sessionId", sessionId)
            put("os", os)
            put("sdkVersion", sdkVersion)
            cxAuctionId?.let { put("cxAuctionId", it) }
            cxAdUnitId?.let { put("cxAdUnitId", it) }
            put("timestamp", providerEvent.timestamp)
            put("platform", providerEvent.platform)
            providerEvent.revenue?.let { put("revenue", it) }
            providerEvent.precision?.let { put("precision", it) }
            providerEvent.countryCode?.let { put("countryCode", it) }
            providerEvent.networkName?.let { put("networkName", it) }
            providerEvent.adUnitId?.let { put("adUnitId", it) }
            providerEvent.thirdPartyAdPlacementId?.let { put("thirdPartyAdPlacementId", it) }
            providerEvent.rawAdFormat?.let { put("adFormat", it) }
            providerEvent.creativeId?.let { put("creativeId", it) }
            providerEvent.networkPlacement?.let { put("networkPlacement", it) }
            providerEvent.userSegment?.let { put("userSegment", it) }
            providerEvent.id?.let { put("id", it) }
        }.toString()
    }

    fun stop() {
        ilrdService.unsubscribe()
        // Cancelling stops all collectors and in-flight sends, and later launches in this scope
        // are cancelled at once.
        scope.coroutineContext.cancel()
    }

    companion object {
        private const val TAG = "IlrdTracker"
    }
}
