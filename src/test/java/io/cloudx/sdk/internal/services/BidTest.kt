/*
 * Tests the bid request path. BidSignalsProvider builds a payload from session metrics, the SDK
 * block, adapter extras, a config token, a country and the device and ad-id providers. BidApi
 * posts it to the /auction route of a StandInRecorder, where AuctionHandler answers from the
 * inline ad-unit config. The tests check that key-values, the hashed user id, local extras, the
 * CXNeftaService state and the config token reach the JSON body, and that the ranked bids come
 * back with their creative type and markup. They also check that an empty unit gives NO_FILL,
 * written to the TrackingFieldResolver, and that a 503 is retried up to the attempt count.
 * tearDown clears the global SdkKeyValueState and ManualPrivacyState, so values do not leak
 * between tests.
 */
package io.cloudx.sdk.internal.services

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.AdNetwork
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.bid.AdapterBidRequestExtrasCollector
import io.cloudx.sdk.internal.bid.BidApi
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.deviceinfo.DeviceInfoProvider
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import io.cloudx.sdk.internal.nefta.NeftaState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.renderer.CreativeType
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.internal.telemetry.EventTelemetryApi
import io.cloudx.sdk.internal.telemetry.EventTelemetryEndpoints
import io.cloudx.sdk.internal.telemetry.EventTelemetryTracker
import io.cloudx.sdk.internal.telemetry.TelemetrySdkContext
import io.cloudx.sdk.internal.store.CXPendingEventStore
import io.cloudx.sdk.internal.time.TrustedClock
import io.cloudx.sdk.internal.tracker.EventTracker
import io.cloudx.sdk.internal.tracker.SessionMetricsTracker
import io.cloudx.sdk.internal.tracker.TrackingFieldResolver
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.AuctionHandler
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class BidTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * "inter-1" has a network bid at 1.2 with its own placement and markup and an SDK bid at 1.5,
     * with no adm given; "empty" has no bids.
     */
    private val stand = StandInRecorder(
        """{"adUnits": [
             {"id": "inter-1", "type": "interstitial", "bids": [
               {"adNetwork": "moloco", "revenue": 1.2, "networkPlacement": "m-1", "adm": "moloco-markup"},
               {"adNetwork": "cloudx", "revenue": 1.5}]},
             {"id": "empty", "type": "interstitial", "bids": []}]}"""
    ).apply { route("/auction", AuctionHandler()) }
    /**
     * Shared with BidApi, so the test can read back the result that BidApi records for an auction
     * id.
     */
    private val resolver = TrackingFieldResolver()

    @After
    fun tearDown() {
        stand.stop()
        SdkKeyValueState.clear()
        ManualPrivacyState.clear()
    }

    /**
     * attempts is how many times BidApi tries the request; the telemetry parts are built only to
     * satisfy the constructor, with every endpoint null.
     */
    private fun bidApi(attempts: Int = 1) = BidApi(
        context, stand.url("/auction"), 5_000, attempts, resolver, EventTracker(null, resolver),
        EventTelemetryTracker(
            TelemetrySdkContext("4.1.1", "s", "key", "b", osVersion = "15", deviceModel = "m"), "",
            EventTelemetryEndpoints(null, null, null, null, null, null, null, null), EventTelemetryApi(context, "key"),
            CXPendingEventStore.forTelemetry(context, "bid-test"), TrustedClock(),
        ),
    )

    private fun signals() = BidSignalsProvider(
        SessionMetricsTracker(), SDKBlockProvider(context, "4.1.1", null), AdapterBidRequestExtrasCollector(context, emptyMap()),
        "cfg-token", "US", DeviceInfoProvider.instance(context), AdvertisingIdProvider.instance(context),
    )

    @Test
    fun signalsReachTheBidRequestAndTheRankedBidsComeBack() = runBlocking {
        // Global state is set before the payload is built, so it is read into the request.
        SdkKeyValueState.setUserKeyValue("level", "7")
        SdkKeyValueState.setAppKeyValue("build", "beta")
        SdkKeyValueState.setHashedUserId("h-42")
        ManualPrivacyState.isDoNotSell = true
        val nefta = CXNeftaService(
            CXNeftaStateRepository.create(context).apply { save(NeftaState(nuid = "n-1", sessionId = 3)) },
            CXNeftaRequestProvider(context), CXNeftaApi(context, stand.url("/nefta")), appLifecycleEvents = emptyFlow(),
        )
        // The lambda supplies the local extra parameters ("tier" to "gold").
        val params = BidSignalsProvider.Params("inter-1", AdType.Interstitial, null, { mapOf("tier" to "gold") }, nefta)
        val payload = signals().createBidRequestPayload(params, "auction-1")

        // The cast throws, and so fails the test, if the request did not succeed.
        val response = (bidApi().requestBid("key", payload) as CXResult.Success).value

        // Flattens every seat and orders by rank: the SDK bid at 1.5 ranks ahead of the network
        // bid at 1.2.
        val bids = response.seatBids.flatMap { it.bids }.sortedBy { it.rank }
        assertEquals(listOf(AdNetwork.CloudX, AdNetwork.Moloco), bids.map { it.adNetwork })
        assertEquals(CreativeType.HTML, bids[0].creativeType)
        // The SDK bid had no adm in the config, so its markup is HTML filled in by AuctionHandler.
        assertTrue(bids[0].adm.contains("<html"))
        assertEquals("m-1", bids[1].networkPlacement)
        assertEquals("moloco-markup", bids[1].adm)
        val sent = stand.json("/auction").single()
        val session = sent.getJSONObject("session")
        assertEquals("h-42", session.getJSONObject("user").getString("hashedUserId"))
        assertEquals("7", session.getJSONObject("user").getJSONObject("keyValues").getString("level"))
        assertEquals("beta", session.getJSONObject("appKeyValues").getString("build"))
        val load = sent.getJSONObject("load")
        assertEquals("gold", load.getJSONObject("localExtraParameters").getString("tier"))
        assertEquals("n-1", load.getJSONObject("nefta").getString("nuid"))
        assertEquals(1, load.getJSONObject("nefta").getInt("ad_opportunity_id"))
        // The token passed to BidSignalsProvider comes back as configPayload.
        assertEquals("cfg-token", sent.getString("configPayload"))
    }

    @Test
    fun noBidIsNoFill() = runBlocking {
        val payload = signals().createBidRequestPayload(BidSignalsProvider.Params("empty", AdType.Interstitial), "auction-2")
        val result = bidApi().requestBid("key", payload)
        assertEquals(CloudXErrorCode.NO_FILL, result.failureOrNull()?.code)
        // Besides the failure code, the NO_FILL result is recorded under the auction id for the
        // "sdk.bidResult" field.
        assertEquals("NO_FILL", resolver.resolve("auction-2", "sdk.bidResult"))
    }

    @Test
    fun aFailedBidRequestIsRetriedUpToItsAttempts() = runBlocking {
        var failures = 1
        // With failures at 1, the first request sees 1 > 0, drops the counter to 0 and gets a 503;
        // later requests see 0 > 0 and reach the auction.
        stand.route("/auction") { s, r -> if (failures-- > 0) StandInServer.Reply(503, "busy") else AuctionHandler().handle(s, r) }
        val payload = signals().createBidRequestPayload(BidSignalsProvider.Params("inter-1", AdType.Interstitial), "auction-3")
        assertTrue(bidApi(attempts = 2).requestBid("key", payload) is CXResult.Success)
        // Two bodies: the failed request and its retry.
        assertEquals(2, stand.bodies("/auction").size)

        // Resetting the counter makes the single attempt meet the 503, with no retry left.
        failures = 1
        assertEquals(CloudXErrorCode.NETWORK_SERVER_ERROR, bidApi(attempts = 1).requestBid("key", payload).failureOrNull()?.code)
    }
}
