/*
 * Builds win/loss payloads for bids, posts them from a background coroutine scope, and keeps
 * failed ones for a later retry. sendEvent resolves the payload fields, turns them into a JSON
 * string and hands it to trackWinLoss, which sends it through WinLossTrackerApi. A failure whose
 * code isNonRetryableClientError flags is logged and dropped; any other failure is appended to the
 * pending store. sendPendingEvents drains that store and runs each saved string through the same
 * path.
 */
package io.cloudx.sdk.internal.tracker.winloss

import android.content.Context
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.isNonRetryableClientError
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

internal class WinLossTracker(
    private val scope: CoroutineScope,
    private val winLossFieldResolver: WinLossFieldResolver,
    private val pendingEventStore: CXPendingEventStore<String>,
    private val winLossTrackerApi: WinLossTrackerApi,
) {

    private val logger = CXLogger.forComponent("WinLossTracker")

    companion object {
        fun create(
            context: Context,
            appKey: String,
            endpointUrl: String,
            payloadMap: Map<String, String>,
            trackingFieldResolver: TrackingFieldResolver,
            pendingEventStore: CXPendingEventStore<String>,
        ): WinLossTracker {
            // Every send and retry launched by the tracker runs on this one scope.
            val scope = ThreadUtils.createIOScope("WinLossTracker")
            val winLossFieldResolver = WinLossFieldResolver(
                payloadMap = payloadMap,
                trackingFieldResolver = trackingFieldResolver
            )
            val winLossTrackerApi = WinLossTrackerApi(
                context = context,
                appKey = appKey,
                endpointUrl = endpointUrl,
            )

            return WinLossTracker(
                scope = scope,
                winLossFieldResolver = winLossFieldResolver,
                pendingEventStore = pendingEventStore,
                winLossTrackerApi = winLossTrackerApi,
            )
        }
    }

    fun sendEvent(
        auctionId: String,
        bid: Bid,
        event: BidLifecycleEvent,
        lossReason: LossReason,
        error: CloudXError? = null,
    ) {
        // Each call launches its own coroutine, so the caller returns before the payload is built
        // or sent.
        scope.launch {
            val payload = winLossFieldResolver.buildWinLossPayload(
                auctionId = auctionId,
                bid = bid,
                lossReason = lossReason,
                event = event,
                error = error
            )
            trackWinLoss(JSONObject(payload).toString())
        }
    }

    /**
     * The exact JSON string is what gets stored on failure, so a later retry resends the same body
     * without rebuilding it.
     */
    private suspend fun trackWinLoss(payloadJson: String) {
        val result = winLossTrackerApi.send(payloadJson)
        if (result is CXResult.Failure) {
            val error = result.error
            if (error.code.isNonRetryableClientError()) {
                logger.w("Discarding win/loss event due to client error: ${error.message}")
            } else {
                pendingEventStore.append(payloadJson)
            }
        }
    }

    fun sendPendingEvents() {
        scope.launch {
            // The store is cleared before sending, so events that fail again are appended to the
            // emptied store and wait for the next call instead of looping here.
            val allPendingWinLossInfo = pendingEventStore.readAllAndClear()

            if (allPendingWinLossInfo.isEmpty()) {
                return@launch
            }

            logger.d("Processing ${allPendingWinLossInfo.size} pending win/loss events")

            // Send sequentially; each failed event is re-queued by trackWinLoss
            for (payloadJson in allPendingWinLossInfo) {
                trackWinLoss(payloadJson)
            }
        }
    }
}
