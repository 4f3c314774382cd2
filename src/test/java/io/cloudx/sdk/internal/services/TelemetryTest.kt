package io.cloudx.sdk.internal.services

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.remotelog.RemoteLogConfig
import io.cloudx.sdk.internal.remotelog.RemoteLogHandler
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.telemetry.CrashTelemetryApi
import io.cloudx.sdk.internal.telemetry.CrashTelemetryTracker
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryApi
import io.cloudx.sdk.internal.telemetry.MetricsTelemetryTracker
import io.cloudx.sdk.internal.telemetry.PendingTelemetryEvent
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryApi
import io.cloudx.sdk.internal.telemetry.RemoteLogTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetryAuctionContext
import io.cloudx.sdk.internal.telemetry.TelemetryMetric
import io.cloudx.sdk.internal.telemetry.TelemetryMetricConfig
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsCollector
import io.cloudx.sdk.internal.telemetry.TelemetryMetricsConfig
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.winloss.LossReason
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.ReportHandler
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class TelemetryTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * One prefix route covers every /telemetry sub-path, because the recorder matches request
     * paths with startsWith.
     */
    private val stand = StandInRecorder().apply { route("/telemetry", ReportHandler()) }
    private val sdk = TelemetrySdkContext("4.1.1", "session-1", "key", "com.example", osVersion = "15", deviceModel = "Pixel")
    private val auction = TelemetryAuctionContext("a-1", "inter-1", "INTERSTITIAL")

    /**
     * Wrapped in runCatching because the crash test has already stopped this server itself.
     */
    @After
    fun tearDown() { runCatching { stand.stop() } }

    /**
     * Only the bid-request, loss and error URLs are set and the other endpoints are null. "bidReq"
     * is declared as a once-per-auction event.
     */
    private fun eventTracker(store: CXPendingEventStore<PendingTelemetryEvent>) = EventTelemetryTracker(
        sdk, "cfg", EventTelemetryEndpoints(null, stand.url("/telemetry/bidreq"), null, stand.url("/telemetry/loss"), null, null, null, stand.url("/telemetry/error")),
        EventTelemetryApi(context, "key"), store,
        TrustedClock(), oncePerAuctionEvents = setOf("bidReq"),
    )

    @Test
    fun eventsArePostedOncePerAuctionAndKeptWhenTheServerFails() {
        val store = CXPendingEventStore.forTelemetry(context, "events-" + System.nanoTime())
        val tracker = eventTracker(store)
        tracker.trackBidRequest(auction)
        // This is a repeat for the same auction, and the assertion below expects it to send
        // nothing.
        tracker.trackBidRequest(auction)
        tracker.trackLoss(auction, "ap", "bp", LossReason.LOST_TO_HIGHER_BID, CloudXErrorCode.ADAPTER_TIMEOUT.toCloudXError("slow"))
        awaitTrue { stand.bodies("/telemetry/loss").isNotEmpty() }
        // The loss has already arrived, so this pause lets any duplicate bid request land before
        // it is counted.
        Thread.sleep(200)
        assertEquals(1, stand.bodies("/telemetry/bidreq").size)
        // The loss body is a JSON array of events. The first event carries the loss reason, the
        // error code, the nested auction and the "cfg" config payload.
        val loss = JSONArray(stand.bodies("/telemetry/loss").single()).getJSONObject(0)
        assertEquals(102, loss.getInt("lossReason"))
        assertEquals(CloudXErrorCode.ADAPTER_TIMEOUT.code, loss.getInt("errorCode"))
        assertEquals("a-1", loss.getJSONObject("auction").getString("auctionId"))
        assertEquals("cfg", loss.getString("configTelemetryPayload"))

        // From here on the error route answers 503, so every post of the error fails.
        stand.route("/telemetry/error") { _, _ -> StandInServer.Reply(503, "") }
        tracker.trackError("boom", "details")
        // The test expects the single error to be tried three times against the failing route.
        awaitTrue { stand.bodies("/telemetry/error").size == 3 }
        // The pause lets the retries finish and the event settle in the pending store before the
        // route is restored. A further attempt in this window would break the count of 4 below.
        Thread.sleep(500)
        stand.route("/telemetry/error", ReportHandler())
        tracker.retryPendingEvents()
        awaitTrue { stand.bodies("/telemetry/error").size == 4 }
        assertEquals("boom", JSONArray(stand.bodies("/telemetry/error").last()).getJSONObject(0).getString("message"))
    }

    @Test
    fun metricsOfHttpCallsReachTheMetricsEndpoint() = runBlocking {
        // Only "arbiterRequest" is configured, so the LoadToBid metric tracked below is expected
        // to be left out of the body.
        val tracker = MetricsTelemetryTracker(
            sdk, "cfg", stand.url("/telemetry/metrics"), MetricsTelemetryApi(context, "key"),
            TelemetryMetricsConfig(metrics = mapOf("arbiterRequest" to TelemetryMetricConfig())), TrustedClock(),
        )
        // The collector is a process-wide instance. After attaching, it passes metrics from any
        // code to this tracker, including the ArbiterApi call below.
        TelemetryMetricsCollector.instance.attachTracker(tracker)
        TelemetryMetricsCollector.instance.track(TelemetryMetric.LoadToBid(5))
        stand.route("/arbiter") { _, _ -> StandInServer.Reply(204, "") }
        ArbiterApi(context, stand.url("/arbiter"), 5_000).runArbiter("key", JSONObject())
        awaitTrue { stand.bodies("/arbiter").isNotEmpty() }
        Thread.sleep(300)
        // The condition flushes on every poll, nesting runBlocking because the condition lambda
        // cannot suspend, until a metrics body has arrived.
        awaitTrue { runBlocking { tracker.flush() }; stand.bodies("/telemetry/metrics").isNotEmpty() }
        tracker.stop()
        val body = stand.json("/telemetry/metrics").single()
        assertFalse(body.has("loadToBid"))
        val metric = body.getJSONArray("arbiterRequest").getJSONObject(0)
        assertEquals(204, metric.getInt("httpCode"))
        // Each metric entry is expected to carry an httpCode and a header object with an id.
        assertTrue(metric.getJSONObject("header").has("id"))
    }

    @Test
    fun aCrashIsKeptWhileTheServerIsDownAndSentAtTheNextStart() {
        // The URL is taken before the server stops, so the first tracker posts to an address where
        // nothing listens.
        val down = stand.url("/telemetry/crash").also { stand.stop() }
        CrashTelemetryTracker.create(context, sdk, "cfg", down, CrashTelemetryApi(context, "key"), TrustedClock())
            .cacheCrash("IllegalStateException: boom", "at Game.update")

        // A new recorder stands for the next app start. The crash cached above is expected to be
        // found by a tracker created with the same context.
        val next = StandInRecorder().apply { route("/telemetry", ReportHandler()) }
        try {
            val tracker = CrashTelemetryTracker.create(context, sdk, "cfg", next.url("/telemetry/crash"), CrashTelemetryApi(context, "key"), TrustedClock())
            tracker.sendPendingCrash()
            awaitTrue { next.bodies("/telemetry/crash").isNotEmpty() }
            assertEquals("at Game.update", next.json("/telemetry/crash").single().getString("stackTrace"))
            // A second send is expected to post nothing, so the pending crash is gone after a
            // successful send.
            tracker.sendPendingCrash()
            Thread.sleep(300)
            assertEquals(1, next.bodies("/telemetry/crash").size)
        } finally {
            next.stop()
        }
    }

    @Test
    fun remoteLogsAboveTheLevelAreSent() = runBlocking {
        val tracker = RemoteLogTelemetryTracker(sdk, "cfg", stand.url("/telemetry/logs"), RemoteLogTelemetryApi(context, "key"), trustedClock = TrustedClock())
        // The threshold is WARN, so the debug line "quiet" is expected to be dropped.
        val handler = RemoteLogHandler(RemoteLogConfig(CloudXLogLevel.WARN), tracker)
        CXLogger.addHandler(handler)
        CXLogger.d("Game", "quiet")
        CXLogger.w("Game", "loud")
        // The warning logged after removal must not reach the tracker.
        CXLogger.removeHandler(handler)
        CXLogger.w("Game", "after removal")
        // The bodies are read right after flush with no wait, so the test relies on flush
        // returning only after the post.
        tracker.flush()
        val logs = stand.json("/telemetry/logs").single().getJSONArray("logs")
        assertEquals(1, logs.length())
        assertEquals("WARNING", logs.getJSONObject(0).getString("level"))
        // The sent message is the tag in brackets followed by the text, and the WARN level is
        // reported as "WARNING".
        assertEquals("[Game] loud", logs.getJSONObject(0).getString("message"))
    }
}
