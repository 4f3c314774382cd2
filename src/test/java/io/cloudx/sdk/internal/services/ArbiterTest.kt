/*
 * Tests CXArbiterCoordinator choosing a winner from the SDK's own bid and the levelPlay and
 * pubMatic bids. It uses a real ArbiterService and ArbiterApi against a StandInRecorder, whose
 * /arbiter route is served by ArbiterHandler and whose recorded request bodies the tests inspect.
 * run builds the service, starts the coordinator and waits for the listener's result. The cases
 * are: the server picks the winner, an unreachable server falls back to the highest plain price, a
 * lone bid wins without a request, and a 204 reply means no winner.
 */
package io.cloudx.sdk.internal.services

import io.cloudx.sdk.CloudXArbiterBid
import io.cloudx.sdk.CloudXArbiterConfiguration
import io.cloudx.sdk.CloudXArbiterListener
import io.cloudx.sdk.CloudXArbiterPlatform
import io.cloudx.sdk.CloudXArbiterResult
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.CXArbiterBid
import io.cloudx.sdk.internal.arbiter.ArbiterApi
import io.cloudx.sdk.internal.arbiter.ArbiterRequestProvider
import io.cloudx.sdk.internal.arbiter.ArbiterService
import io.cloudx.sdk.internal.arbiter.CXArbiterCoordinator
import io.cloudx.sdk.internal.wire.v2.SDKBlockProvider
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.ArbiterHandler
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class ArbiterTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * Besides serving routes, StandInRecorder keeps the bodies it receives, which bodies and json
     * return.
     */
    private val stand = StandInRecorder().apply { route("/arbiter", ArbiterHandler()) }

    /**
     * The last argument, "abp", is the arbiterBidPayload that the first test expects in the
     * request.
     */
    private val own = CXArbiterBid("cx-1", "inter-1", "CloudX", null, 1.0, "ap", "bp", null, "abp")
    private val levelPlay = LevelPlayBid("lp-1", "ironSource", 2.5, "exact", mapOf("k" to "v"))
    private val pubMatic = PubMaticBid("pm-1", 1.7)

    @After
    fun tearDown() { runCatching { stand.stop() } }

    private fun run(bids: List<CloudXArbiterBid>, url: String = stand.url("/arbiter")): CloudXArbiterResult {
        // "cfg" becomes the request's configPayload.
        val service = ArbiterService("key", ArbiterApi(context, url, 5_000), ArbiterRequestProvider(SDKBlockProvider(context, "4.1.1", null), "cfg"))
        var res: CloudXArbiterResult? = null
        CXArbiterCoordinator({ service }).run(CloudXArbiterConfiguration(bids), object : CloudXArbiterListener {
            override fun onCompleted(result: CloudXArbiterResult) { res = result }
        })
        // The result arrives through the listener, so run waits until it is set.
        awaitTrue { res != null }
        return res!!
    }

    @Test
    fun theArbiterServerPicksTheWinner() {
        val result = run(listOf(own, levelPlay, pubMatic))
        assertEquals("LEVELPLAY" to "lp-1", result.platform.name to result.bidId)
        // The winner's extras are the map given to levelPlay.
        assertEquals(mapOf("k" to "v"), result.extras)
        val sent = stand.json("/arbiter").single()
        assertEquals("cfg", sent.getString("configPayload"))
        assertEquals(3, sent.getJSONArray("bids").length())
        // All three bids are sent, in list order, with the own bid's payload first.
        assertEquals("abp", sent.getJSONArray("bids").getJSONObject(0).getString("arbiterBidPayload"))
    }

    @Test
    fun theHighestPlaintextBidWinsWhenTheServerIsDown() {
        // Takes the URL first, then stops the server, so the request fails.
        val down = stand.url("/arbiter").also { stand.stop() }
        val result = run(listOf(own, pubMatic), down)
        // pubMatic at 1.7 beats the own bid at 1.0.
        assertEquals("PUBMATIC" to "pm-1", result.platform.name to result.bidId)
    }

    @Test
    fun oneBidWinsWithoutARequest() {
        val result = run(listOf(own))
        assertEquals("cx-1", result.bidId)
        // With a single bid, the server receives no body.
        assertTrue(stand.bodies("/arbiter").isEmpty())
    }

    @Test
    fun noContentMeansNoWinner() {
        // Replaces ArbiterHandler with an empty 204 reply.
        stand.route("/arbiter") { _, _ -> StandInServer.Reply(204, "") }
        val result = run(listOf(own, levelPlay))
        // Platforms are compared by name, and no winner means NONE with a null bidId.
        assertEquals(CloudXArbiterPlatform.NONE.name, result.platform.name)
        assertNull(result.bidId)
    }
}
