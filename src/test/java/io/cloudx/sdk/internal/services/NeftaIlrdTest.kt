package io.cloudx.sdk.internal.services

import android.os.Bundle
import androidx.lifecycle.Lifecycle
import com.applovin.communicator.AppLovinCommunicator
import com.applovin.communicator.AppLovinCommunicatorMessage
import com.unity3d.mediation.LevelPlay
import com.unity3d.mediation.impression.LevelPlayImpressionData
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.AuctionResult
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
import io.cloudx.sdk.internal.ilrd.IlrdService
import io.cloudx.sdk.internal.ilrd.IlrdTracker
import io.cloudx.sdk.internal.ilrd.IlrdTrackerApiImpl
import io.cloudx.sdk.internal.ilrd.provider.ApplovinIlrd
import io.cloudx.sdk.internal.ilrd.provider.IlrdProvider
import io.cloudx.sdk.internal.ilrd.provider.LevelPlayIlrd
import io.cloudx.sdk.internal.nefta.CXNeftaApi
import io.cloudx.sdk.internal.nefta.CXNeftaRequestProvider
import io.cloudx.sdk.internal.nefta.CXNeftaService
import io.cloudx.sdk.internal.nefta.CXNeftaStateRepository
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.flowOf
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.server.NeftaHandler
import standin.server.ReportHandler
import standin.server.StandInServer

@RunWith(RobolectricTestRunner::class)
class NeftaIlrdTest {
    private val context get() = RuntimeEnvironment.getApplication()
    /**
     * JUnit makes a new instance for each test, so each test gets its own recorded server. Both
     * prefixes are routed through the recorder so that their request bodies can be asserted.
     */
    private val stand = StandInRecorder().apply {
        route("/nefta", NeftaHandler())
        route("/ilrd", ReportHandler())
    }

    @After
    fun tearDown() = stand.stop()

    /**
     * The flow emits exactly one ON_START event and the clock always returns `now`, so each call
     * runs one session start at a time the test picks.
     */
    private fun startSession(repo: CXNeftaStateRepository, now: Long) = CXNeftaService(
        repo, CXNeftaRequestProvider(context, "US"), CXNeftaApi(context, stand.url("/nefta/init")),
        appLifecycleEvents = flowOf(Lifecycle.Event.ON_START), clock = { now },
    )

    @Test
    fun aNewPlayerGetsANuidThatLaterSessionsKeep() {
        // The nanoTime suffix gives every test a fresh preferences file, so no state stored by
        // another test is seen.
        val repo = CXNeftaStateRepository(context.getSharedPreferences("nefta-" + System.nanoTime(), 0))
        startSession(repo, now = 1_000)
        awaitTrue { repo.state.nuid.isNotEmpty() }
        val nuid = repo.state.nuid
        // A new player has no nuid yet, so the first request sends an empty one.
        assertEquals("", stand.json("/nefta").single().getString("nuid"))

        // The second start is 31 minutes later, at 1_861_000 ms. The test expects this gap to move
        // sessionId to 1, and the second request to send back the nuid that the first answer
        // stored.
        startSession(repo, now = 1_000 + 31 * 60_000)
        awaitTrue { repo.state.sessionId == 1 }
        assertEquals(nuid, stand.json("/nefta").last().getString("nuid"))
        assertEquals(nuid, repo.state.nuid)
    }

    @Test
    fun anAnswerWithoutANuidKeepsTheStoredOne() {
        // The answer is an empty JSON object, so it carries no nuid.
        stand.route("/nefta") { _, _ -> StandInServer.Reply.json("{}") }
        val repo = CXNeftaStateRepository(context.getSharedPreferences("nefta-" + System.nanoTime(), 0))
        // The last activity is at 1 ms and the start is at 2_400_000 ms, a gap of nearly 40
        // minutes, which is longer than the 31-minute gap that began a new session above.
        repo.save(repo.state.copy(nuid = "kept", lastActiveTimestamp = 1))
        startSession(repo, now = 40 * 60_000)
        // The stored nuid should not change, so the session start timestamp reaching 2_400_000 is
        // the sign that the answer was handled.
        awaitTrue { repo.state.sessionStartTimestamp == 40L * 60_000 }
        assertEquals("kept", repo.state.nuid)
    }

    @Test
    fun revenueEventsOfAppLovinAndLevelPlayArePostedWithTheLastNoFill() {
        // With replay = 1, the no-fill result emitted before the tracker subscribes is still
        // delivered. The buffer has room, so tryEmit succeeds without suspending.
        val auctions = MutableSharedFlow<AuctionResult>(replay = 1)
        auctions.tryEmit(AuctionResult(AdType.Interstitial, "a-9", "inter-1", filled = false))
        val tracker = IlrdTracker(
            "account", "session", "4.1.1",
            IlrdService(mapOf(IlrdProvider.Platform.AppLovin to ApplovinIlrd(context, "MyAccount"), IlrdProvider.Platform.LevelPlay to LevelPlayIlrd())),
            IlrdTrackerApiImpl("key", stand.url("/ilrd"), CloudXHttpClient.gzipInstance(context)), auctions,
        )
        // The wait gives the tracker time to subscribe. The communicator only delivers to
        // subscribers that are already registered, so an earlier message would be lost.
        Thread.sleep(300)
        val data = Bundle().apply { putString("ad_format", "INTER"); putDouble("revenue", 0.02); putString("network_name", "Moloco") }
        AppLovinCommunicator.getInstance().publish(AppLovinCommunicatorMessage(data, "max_revenue_events"))
        // Waiting for the AppLovin report before raising the LevelPlay one fixes the order of the
        // bodies, which the destructuring below relies on.
        awaitTrue { stand.bodies("/ilrd").isNotEmpty() }
        LevelPlay.reportImpression(LevelPlayImpressionData(revenue = 0.01, adFormat = "rewarded_video", adNetwork = "UnityAds", instanceName = "Bidding", placement = "Level_End"))
        awaitTrue { stand.bodies("/ilrd").size == 2 }
        tracker.stop()

        val (appLovin, levelPlay) = stand.json("/ilrd")
        assertEquals(listOf("AppLovin", "a-9", 0.02, "Moloco"), listOf("platform", "cxAuctionId", "revenue", "networkName").map { appLovin.get(it) })
        assertEquals(listOf("LevelPlay", "UnityAds", "Level_End"), listOf("platform", "networkName", "thirdPartyAdPlacementId").map { levelPlay.get(it) })
        // Only the AppLovin report is expected to carry the id of the last no-fill auction
        // ("a-9").
        assertFalse(levelPlay.has("cxAuctionId"))
        assertTrue(levelPlay.has("timestamp"))
    }
}
