package io.cloudx.sdk.internal.services

import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.bid.Bid
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.LegacyTrackerSnapshot
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.tracker.bulk.EventTrackerBulkApi
import io.cloudx.sdk.internal.tracker.metrics.MetricsData
import io.cloudx.sdk.internal.tracker.metrics.MetricsTracker
import io.cloudx.sdk.internal.tracker.metrics.MetricsType
import io.cloudx.sdk.internal.tracker.winloss.BidLifecycleEvent
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.internal.tracker.winloss.WinLossTracker
import org.json.JSONArray
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.ReportHandler
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class TrackerTest {
    private val context get() = RuntimeEnvironment.getApplication()
    private val stand = StandInRecorder().apply { route("/track", ReportHandler()) }
    private val resolver = TrackingFieldResolver().apply {
        setLegacyTrackerSnapshot("a-1", LegacyTrackerSnapshot("a-1", "inter-1", "Pixel", "android", "15", "US", null, "ifa-1"))
        setSdkParam("a-1", "sdk.placement", "menu")
    }
    /**
     * The 1.2 in this bid is the value that the "bid.price" path yields in the win/loss body.
     */
    private val bid = Bid(AdNetwork.Moloco, "adm", null, null, 1.2, 2, "bp", null, "m-1")

    @After
    fun tearDown() = stand.stop()

    @Test
    fun winLossEventsFollowThePayloadMapAndFailedOnesAreSentLater() {
        val tracker = WinLossTracker.create(
            context, "key", stand.url("/track/winloss"),
            mapOf("auction" to "auctionId", "price" to "bid.price", "reason" to "lossReason", "placement" to "sdk.placement", "event" to "event"),
            resolver, CXPendingEventStore.forStrings(context, "winloss-" + System.nanoTime()),
        )
        tracker.sendEvent("a-1", bid, BidLifecycleEvent.LOSS, LossReason.LOST_TO_HIGHER_BID)
        awaitTrue { stand.bodies("/track/winloss").isNotEmpty() }
        val sent = stand.json("/track/winloss").single()
        assertEquals(listOf("a-1", 1.2, 102, "menu", "LOSS"), listOf("auction", "price", "reason", "placement", "event").map { sent.get(it) })

        stand.route("/track/winloss") { _, _ -> StandInServer.Reply(503, "") }
        tracker.sendEvent("a-1", bid, BidLifecycleEvent.RENDER_SUCCESS, LossReason.BID_WON)
        // There is 1 earlier body, then 3 failing attempts of the new event, giving a total of 4.
        awaitTrue { stand.bodies("/track/winloss").size == 4 }
        // The pause lets the failed event settle in the pending store before the route answers
        // again.
        Thread.sleep(500)
        stand.route("/track/winloss", ReportHandler())
        tracker.sendPendingEvents()
        // The fifth body is the RENDER_SUCCESS event resent from the pending store.
        awaitTrue { stand.bodies("/track/winloss").size == 5 }
        assertEquals("RENDER_SUCCESS", stand.json("/track/winloss").last().getString("event"))
    }

    @Test
    fun eventsAndMetricsGoOutInBulkWithTheAuctionsFields() {
        val events = EventTracker(EventTrackerBulkApi(context, stand.url("/track/events")), resolver)
        events.trackBidRequest("a-1")
        awaitTrue { stand.bodies("/track/events").isNotEmpty() }
        // The metric goes through the same EventTracker, so it arrives as a second bulk body whose
        // fields hold a type of "bidRequest", durationMs 42 and httpCode 200.
        MetricsTracker(events).trackNetworkCall(MetricsType.Network.BidRequest, MetricsData().durationMs(42).httpCode(200))
        // Waiting for the first body before tracking the metric fixes the order of the indexes 0
        // and 1 read below.
        awaitTrue { stand.bodies("/track/events").size == 2 }

        val bidRequest = JSONArray(stand.bodies("/track/events")[0]).getJSONObject(0)
        assertEquals("bidRequest", bidRequest.getString("event"))
        assertEquals("Pixel", bidRequest.getJSONObject("fields").getString("deviceModel"))
        assertEquals("menu", bidRequest.getJSONObject("fields").getString("sdk.placement"))
        val metric = JSONArray(stand.bodies("/track/events")[1]).getJSONObject(0).getJSONObject("fields")
        assertEquals(listOf("bidRequest", 42, 200), listOf(metric.get("type"), metric.get("durationMs"), metric.get("httpCode")))
    }
}
