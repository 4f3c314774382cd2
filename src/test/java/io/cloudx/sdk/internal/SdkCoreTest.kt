/*
 * Tests CXSdk start-up and the JniBridge calls around it, against a StandInServer. It covers
 * initialization through the bridge, the error code each kind of failed config reply produces, and
 * how stored consent strings and key-values reach the config and bid requests. It also covers
 * log-level filtering and the arbiter bid round trip. setUp clears the singleton and points
 * cloudx.initServerUrl at a new server. Most tests then build a fresh CXSdk through initFresh and
 * wait on an Outcome. tearDown clears SdkKeyValueState and ManualPrivacyState, because values set
 * through JniBridge stay there across tests.
 */
package io.cloudx.sdk.internal

import android.app.Activity
import android.os.Looper
import android.preference.PreferenceManager
import com.moloco.sdk.publisher.privacy.MolocoPrivacy
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.CloudXInitializationListener
import io.cloudx.sdk.CloudXLogLevel
import io.cloudx.sdk.LevelPlayBid
import io.cloudx.sdk.PubMaticBid
import io.cloudx.sdk.internal.arbiter.toJsonArray
import io.cloudx.sdk.internal.bid.BidSignalsProvider
import io.cloudx.sdk.internal.config.Config
import io.cloudx.sdk.internal.config.createConfigRequest
import io.cloudx.sdk.internal.config.toJson
import io.cloudx.sdk.internal.initialization.InitializationState
import io.cloudx.sdk.internal.privacy.ManualPrivacyState
import io.cloudx.sdk.internal.privacy.PrivacyService
import io.cloudx.sdk.internal.privacy.TCFProviderImpl
import io.cloudx.sdk.internal.privacy.USPrivacyProviderImpl
import io.cloudx.sdk.internal.state.SdkKeyValueState
import io.cloudx.sdk.jni_bridge.JniBridge
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import standin.server.StandInServer
import java.io.File

@RunWith(RobolectricTestRunner::class)
class SdkCoreTest {

    private lateinit var server: StandInServer
    private val context get() = RuntimeEnvironment.getApplication()

    /**
     * done turns true on either callback, so await ends on success and failure alike. The test
     * then reads which of the two happened.
     */
    private class Outcome : CloudXInitializationListener {
        var initialized = false
        var error: CloudXError? = null
        override fun onInitialized() { initialized = true }
        override fun onInitializationFailed(error: CloudXError) { this.error = error }
        val done get() = initialized || error != null
    }

    @Before
    fun setUp() {
        // The SDK is a process singleton: each test starts from an uninitialized one.
        CXSdk::class.java.getDeclaredField("created").apply { isAccessible = true }.set(null, null)
        server = StandInServer.start(File("stubs/standin/server/settings.json"))
        System.setProperty("cloudx.initServerUrl", server.baseUrl() + "/config")
    }

    @After
    fun tearDown() {
        // Wrapped so that a failing stop cannot skip the clears below, for instance after
        // initFailuresReachTheListener has already stopped the server.
        runCatching { server.stop() }
        SdkKeyValueState.clear()
        ManualPrivacyState.clear()
    }

    /**
     * Polls for up to 20 000 ms, idling the main looper every 10 ms, then asserts so that a
     * timeout fails the test.
     */
    private fun await(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 20_000
        while (!condition() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        assertTrue("timed out", condition())
    }

    /**
     * Uses a new CXSdk, not CXSdk.instance, so several inits in one test do not share state. It
     * returns once either callback has fired.
     */
    private fun initFresh(appKey: String = "demo-app-key"): Pair<CXSdk, Outcome> {
        val sdk = CXSdk()
        val outcome = Outcome()
        sdk.initialize(context, appKey, "1.0", outcome)
        await { outcome.done }
        return sdk to outcome
    }

    @Test
    fun initializeThroughJniBridgeReachesTheServerAndBuildsTheSdk() {
        // The version is pinned to 4.1.1. isInitialized must be false here, which relies on setUp
        // clearing the singleton.
        assertEquals("4.1.1", JniBridge.getVersion())
        assertFalse(JniBridge.isInitialized())
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val outcome = Outcome()

        JniBridge.initialize(activity, "demo-app-key", "1.0", outcome)
        // Checked right after initialize returns and before await: the state must already have
        // left Uninitialized, while the outcome arrives later.
        assertNotEquals(InitializationState.Uninitialized, CXSdk.instance.initState.value)
        await { outcome.done }

        assertNull(outcome.error)
        assertTrue(JniBridge.isInitialized())
        val config = CXSdk.instance.sdkContext!!.config
        // These must match settings.json for ban-1 and rew-1. The auction endpoint must equal the
        // server's base URL plus /auction.
        assertEquals(5000, (config.adUnits["ban-1"] as Config.AdUnit.Banner.Standard).refreshRateMillis)
        assertEquals(10, (config.adUnits["rew-1"] as Config.AdUnit.Rewarded).reward.amount)
        assertEquals(server.baseUrl() + "/auction", config.auctionEndpointUrl)
    }

    @Test
    fun initFailuresReachTheListener() {
        // Each step ties one server outcome to a code. A rejected key gives NETWORK_CLIENT_ERROR.
        // A 204 with the SDK_DISABLED header gives SDK_DISABLED and a Failed state. A non-JSON 200
        // body gives NETWORK_INVALID_RESPONSE. No server at all gives NETWORK_ERROR.
        assertEquals(CloudXErrorCode.NETWORK_CLIENT_ERROR, initFresh("wrong-key").second.error?.code)

        server.route("/config") { _, _ -> StandInServer.Reply(204, "").header("X-CloudX-Status", "SDK_DISABLED") }
        val (sdk, disabled) = initFresh()
        assertEquals(CloudXErrorCode.SDK_DISABLED, disabled.error?.code)
        assertTrue(sdk.initState.value is InitializationState.Failed)

        server.route("/config") { _, _ -> StandInServer.Reply(200, "<html>not json</html>") }
        assertEquals(CloudXErrorCode.NETWORK_INVALID_RESPONSE, initFresh().second.error?.code)

        server.stop()
        assertEquals(CloudXErrorCode.NETWORK_ERROR, initFresh().second.error?.code)
    }

    @Test
    fun keyValuesAndPrivacyReachTheRequests() = runBlocking {
        // The TCF and US privacy values are written to the default shared preferences, which the
        // providers built below read. commit writes synchronously, so the values are there before
        // the request is built.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
            .putString("IABTCF_TCString", "CPtcf").putInt("IABTCF_gdprApplies", 1)
            .putString("IABUSPrivacy_String", "1YNN").commit()
        // Fresh providers: the process-wide ones keep the first test's Application.
        val privacyService = PrivacyService(context, TCFProviderImpl.create(context), USPrivacyProviderImpl.create(context))
        // The config request built with this service must carry gdpr as true, plus the TC string
        // and the US privacy string unchanged.
        val privacy = JSONObject(createConfigRequest(context, "s1", privacyService = privacyService).toJson())
            .getJSONObject("privacy")
        assertEquals(true, privacy.getBoolean("gdpr"))
        assertEquals("CPtcf", privacy.getString("gdprConsent"))
        assertEquals("1YNN", privacy.getString("usPrivacy"))

        // Set before any initFresh, so these values must survive in SdkKeyValueState and
        // ManualPrivacyState until the SDK starts and builds its requests.
        JniBridge.setUserKeyValue("level", "7")
        JniBridge.setAppKeyValue("build", "12")
        JniBridge.setHashedUserId("abc123")
        JniBridge.setHasUserConsentState(1)
        JniBridge.setDoNotSellState(0)
        assertEquals(true, ManualPrivacyState.hasUserConsent)
        assertEquals(false, ManualPrivacyState.isDoNotSell)

        val (sdk, outcome) = initFresh()
        assertTrue(outcome.initialized)
        // The state set before init reaches the adapters' privacy handlers.
        assertEquals(listOf(true, false), MolocoPrivacy.privacySettings?.let { listOf(it.isUserConsent, it.isDoNotSell) })
        // A bid request payload for inter-1 must carry the hashed user id and user key-values
        // under session.user, and app key-values under session.appKeyValues.
        val session = JSONObject(
            sdk.sdkContext!!.bidSignalsProvider
                .createBidRequestPayload(BidSignalsProvider.Params("inter-1", AdType.Interstitial), "a1").bodyJson
        ).getJSONObject("session")
        assertEquals("abc123", session.getJSONObject("user").getString("hashedUserId"))
        assertEquals("7", session.getJSONObject("user").getJSONObject("keyValues").getString("level"))
        assertEquals("12", session.getJSONObject("appKeyValues").getString("build"))

        JniBridge.clearAllKeyValues()
        assertTrue(SdkKeyValueState.getUserKeyValues().isEmpty() && SdkKeyValueState.getAppKeyValues().isEmpty())
        assertNull(SdkKeyValueState.getHashedUserId())
    }

    @Test
    fun minLogLevelFiltersLogcatOutput() {
        // Level names match regardless of case, as "Debug" and "error" show. Setting "loud" leaves
        // the level at ERROR. Only the message logged while at DEBUG may reach logcat.
        JniBridge.setMinLogLevel("Debug")
        assertEquals(CloudXLogLevel.DEBUG, LogcatHandler.minLevel)
        ShadowLog.clear()
        CXLogger.d("Probe", "visible")
        JniBridge.setMinLogLevel("error")
        CXLogger.d("Probe", "hidden")
        JniBridge.setMinLogLevel("loud")
        assertEquals(CloudXLogLevel.ERROR, LogcatHandler.minLevel)
        val messages = ShadowLog.getLogs().map { it.msg }
        assertTrue(messages.any { it.contains("visible") })
        assertFalse(messages.any { it.contains("hidden") })
        // Reset to None so the level set here does not carry into later tests.
        JniBridge.setMinLogLevel("None")
    }

    @Test
    fun arbiterBidsParseAsTheArbiterRequestWritesThem() {
        val bids = listOf(
            CXArbiterBid("c1", "inter-1", "CloudX", null, 1.5, "ap", "bp", null, "abp", mapOf("k" to "v")),
            LevelPlayBid("l1", "ironSource", 2.0, "exact"),
            PubMaticBid("p1", 0.7, null),
        )
        // Three bid kinds, including null fields and a key-value map, are written by toJsonArray.
        // They must parse back to an equal list, so parseArbiterBids reads exactly the layout the
        // writer produces.
        assertEquals(bids, JniBridge.parseArbiterBids(bids.toJsonArray().toString()))
    }
}

