/*
 * Shared fixture for the ads tests. It writes SETTINGS to a temporary file, starts a StandInServer
 * on it, points the SDK's init URL at that server and resets CXSdk by reflection, then optionally
 * initializes and waits until the state is Initialized. Recorder turns each listener callback into
 * one line in events, which the tests compare to expected lists. until, advance and pagesUntil
 * keep sleeping briefly and advancing Robolectric's main looper, so background threads and
 * main-thread work both make progress. until gives up after 10 s of wall time.
 */
package io.cloudx.sdk.internal.ads

import android.os.Looper
import com.melneren.ballmayhem.examples.WebViews
import io.cloudx.sdk.CloudXAd
import io.cloudx.sdk.CloudXAdRevenueListener
import io.cloudx.sdk.CloudXAdViewListener
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXNativeAdListener
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.CloudXRewardedListener
import io.cloudx.sdk.internal.CXSdk
import io.cloudx.sdk.internal.initialization.InitializationState
import org.junit.Assert.assertTrue
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.server.StandInServer
import java.io.File
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** Ad units for the ads tests: CloudX HTML bids (rendered by the SDK) and moloco bids (its stand-in). */
private const val SETTINGS = """{"appKeys": ["ads-key"], "adUnits": [
  {"id": "inter", "type": "interstitial", "bids": [{"adNetwork": "cloudx", "revenue": 1.5}]},
  {"id": "inter-none", "type": "interstitial", "bids": []},
  {"id": "inter-vast", "type": "interstitial", "bids": [{"adNetwork": "cloudx", "revenue": 3.0, "creativeType": "VAST"}, {"adNetwork": "cloudx", "revenue": 1.0}]},
  {"id": "inter-slow", "type": "interstitial", "adapterLoadTimeoutMillis": 300, "bids": [{"adNetwork": "cloudx", "revenue": 3.0}, {"adNetwork": "cloudx", "revenue": 1.0}]},
  {"id": "rew", "type": "rewarded", "reward": {"label": "coins", "amount": 7}, "bids": [{"adNetwork": "cloudx", "revenue": 2.0}]},
  {"id": "ban", "type": "banner", "refreshRateMillis": 1000, "bids": [{"adNetwork": "cloudx", "revenue": 0.5}]},
  {"id": "mrec", "type": "mrec", "bids": [{"adNetwork": "moloco", "revenue": 0.8, "adm": "mrec-markup", "adapterExtras": {"placement_id": "m-mrec"}}]},
  {"id": "nat", "type": "native", "bids": [{"adNetwork": "moloco", "revenue": 1.2, "adm": "{\"title\": \"Ball game\", \"description\": \"Play now\", \"cta\": \"Install\"}", "adapterExtras": {"placement_id": "m-native"}}]}],
  "bidders": {"moloco": {"initData": {"appKey": "moloco-key"}}}}"""

/**
 * A fresh SDK on the stand-in server; [init] initializes it with [appKey] ("ads-key" is known).
 * [events] records every callback of [listener], one line each.
 */
internal class AdsStandIn(init: Boolean = true, private val appKey: String = "ads-key") {
    /**
     * The temporary file is removed when the JVM exits.
     */
    val server: StandInServer = StandInServer.start(File.createTempFile("ads", ".json").apply { writeText(SETTINGS); deleteOnExit() })
    /**
     * A copy-on-write list, so callbacks can append to it from any thread while the test thread
     * reads it in until loops.
     */
    val events = CopyOnWriteArrayList<String>()

    init {
        // Set before CXSdk is touched, so the init request built below targets this server's
        // /config.
        System.setProperty("cloudx.initServerUrl", server.baseUrl() + "/config")
        // Sets the private static field "created" to null, so this test does not reuse a previous
        // test's SDK.
        CXSdk::class.java.getDeclaredField("created").apply { isAccessible = true }.set(null, null)
        if (init) {
            initialize()
            // Blocks for up to 10 s, then fails with "timed out".
            until { CXSdk.instance.initState.value is InitializationState.Initialized }
        }
    }

    /**
     * The default appKey "ads-key" is the one SETTINGS lists in appKeys.
     */
    fun initialize() = CXSdk.instance.initialize(RuntimeEnvironment.getApplication(), appKey, null, null)

    fun stop() = server.stop()

    /**
     * Initialized after the init block; it only needs events, which is assigned before that block.
     */
    val listener = Recorder(events)
}

/** Records every callback as one line. */
internal class Recorder(private val events: MutableList<String>) : CloudXRewardedListener, CloudXAdViewListener, CloudXNativeAdListener, CloudXAdRevenueListener {
    /**
     * The tests expect revenue formatted such as "1.5" and "2.0".
     */
    override fun onAdLoaded(ad: CloudXAd) { events += "loaded ${ad.adUnitId} ${ad.revenue}" }
    override fun onAdLoadFailed(adUnitId: String, error: CloudXError) { events += "failed $adUnitId ${error.code}" }
    override fun onAdDisplayed(ad: CloudXAd) { events += "displayed" }
    override fun onAdDisplayFailed(ad: CloudXAd, error: CloudXError) { events += "displayFailed ${error.code}" }
    override fun onAdHidden(ad: CloudXAd) { events += "hidden" }
    override fun onAdClicked(ad: CloudXAd) { events += "clicked" }
    override fun onUserRewarded(ad: CloudXAd, reward: CloudXReward) { events += "rewarded ${reward.label} ${reward.amount}" }
    override fun onAdExpanded(ad: CloudXAd) { events += "expanded" }
    override fun onAdCollapsed(ad: CloudXAd) { events += "collapsed" }
    /**
     * A missing nativeAd makes the line end in "null".
     */
    override fun onNativeAdLoaded(adView: CloudXNativeAdView?, ad: CloudXAd) { events += "nativeLoaded ${ad.adUnitId} ${ad.nativeAd?.title}" }
    override fun onNativeAdLoadFailed(adUnitId: String, error: CloudXError) { events += "nativeFailed $adUnitId ${error.code}" }
    override fun onNativeAdClicked(ad: CloudXAd) { events += "nativeClicked" }
    override fun onNativeAdClosed(ad: CloudXAd) { events += "nativeClosed" }
    override fun onNativeAdExpired(ad: CloudXAd) { events += "nativeExpired" }
    override fun onAdRevenuePaid(ad: CloudXAd) { events += "revenue ${ad.revenue}" }
}

/** Lets background work and the main looper (its clock moving with real time) run until [condition] holds. */
internal fun until(condition: () -> Boolean) {
    // The deadline is wall time, not looper time.
    val end = System.currentTimeMillis() + 10_000
    // The condition is checked before every 10 ms step, so the loop stops as soon as it holds.
    while (!condition() && System.currentTimeMillis() < end) advance(10)
    // Checks once more, so a condition that became true on the last step still passes.
    assertTrue("timed out", condition())
}

/** Lets background work and the main looper run for [ms] milliseconds. */
internal fun advance(ms: Long) {
    // Steps of 10 ms with a shorter last step: ms 25 gives left 25, 15 and 5, idling 10 + 10 + 5 =
    // 25 ms of looper time. ms 0 does nothing.
    for (left in ms downTo 1 step 10) {
        // The 5 ms sleep gives background threads real time to run between looper steps.
        Thread.sleep(5)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(minOf(10, left)))
    }
}

/** The browser engine finishing the newest page still loading, until [condition] holds. */
internal fun pagesUntil(condition: () -> Boolean) = until { WebViews.page(); condition() }

