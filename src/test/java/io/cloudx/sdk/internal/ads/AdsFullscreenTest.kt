/*
 * Runs interstitial and rewarded ads end to end under Robolectric against an AdsStandIn server,
 * and checks the exact order of listener callbacks, which are recorded as strings. Each test
 * builds at most one AdsStandIn, either through interstitial or directly, and tearDown stops its
 * server. A load finishes once pagesUntil has WebViews complete the pending pages. A show goes
 * through showAndClose, which waits for Android to start the ad's activity, has the page close it
 * and then waits for "hidden". Timing cases use advance, which moves wall time and looper time
 * together.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import com.melneren.ballmayhem.examples.WebViews
import io.cloudx.sdk.internal.ads.fullscreen.interstitial.CXInterstitialAd
import io.cloudx.sdk.internal.ads.fullscreen.rewarded.CXRewardedAd
import io.cloudx.sdk.jni_bridge.JniBridge
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViews.Recorder::class])
class AdsFullscreenTest {
    /**
     * Stays null until a test builds one, which is why tearDown uses a safe call.
     */
    private var stand: AdsStandIn? = null
    /**
     * Built on first use, so tests that never show or call the bridge create no activity.
     */
    private val activity by lazy { Robolectric.buildActivity(Activity::class.java).setup().get() }

    @After
    fun tearDown() { stand?.stop() }

    /**
     * Reuses the existing AdsStandIn, so a second call in the same test neither resets the SDK nor
     * starts another server, and init only counts on the first call. Because one Recorder serves
     * as both listeners, load, display and revenue lines all land in one events list in arrival
     * order.
     */
    private fun interstitial(adUnitId: String, init: Boolean = true) =
        (stand ?: AdsStandIn(init).also { stand = it }).let { s ->
            CXInterstitialAd(adUnitId).apply { listener = s.listener; revenueListener = s.listener }
        }

    /**
     * Throws if it is read before any AdsStandIn exists.
     */
    private val events get() = stand!!.events

    /** Shows, lets Android start the ad's activity, and has the ad's script close it. */
    private fun showAndClose(show: () -> Unit) {
        show()
        // Only peeks, so the started activity stays queued.
        until { shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null }
        WebViews.js(null, "close")
        // "hidden" is the last callback of a show, so all earlier lines are already recorded once
        // it appears.
        until { "hidden" in events }
    }

    @Test
    fun interstitialLoadsShowsPaysRevenueAndHides() {
        val ad = interstitial("inter")
        ad.load()
        pagesUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded inter 1.5"), events)
        assertTrue(ad.isAdReady)
        showAndClose { ad.show(activity, "level-end", null) }
        // Revenue is the 1.5 of the unit's only bid in SETTINGS, and it is paid between displayed
        // and hidden; afterwards the ad is no longer ready.
        assertEquals(listOf("loaded inter 1.5", "displayed", "revenue 1.5", "hidden"), events)
        assertFalse(ad.isAdReady)
    }

    @Test
    fun rewardedGrantsTheAdUnitsRewardFromTheConfig() {
        val s = AdsStandIn().also { stand = it }
        val ad = CXRewardedAd("rew").apply { listener = s.listener; revenueListener = s.listener }
        ad.load()
        pagesUntil { events.isNotEmpty() }
        showAndClose { ad.show(activity, null, null) }
        // "coins 7" comes from the unit's reward entry in SETTINGS, not from the bid, and it
        // follows the revenue line.
        assertEquals(listOf("loaded rew 2.0", "displayed", "revenue 2.0", "rewarded coins 7", "hidden"), events)
    }

    @Test
    fun noBidFailsTheLoadAndShowBeforeLoadFailsTheDisplay() {
        val ad = interstitial("inter-none")
        // Shown before any load, so the display failure is recorded first; the load of a unit with
        // no bids then fails with NO_FILL.
        ad.show(activity, null, null)
        ad.load()
        // No pagesUntil here, because no bid means no page to finish.
        until { events.size == 2 }
        assertEquals(listOf("displayFailed AD_NOT_READY", "failed inter-none NO_FILL"), events)
    }

    @Test
    fun theEngineHearsAShowOfAnUnloadedUnitAndDestroyEndsReadinessAtOnce() {
        val s = AdsStandIn().also { stand = it }
        // Goes through JniBridge with the same Recorder as both listeners.
        JniBridge.loadInterstitial(activity, "inter", s.listener, s.listener)
        pagesUntil { events.isNotEmpty() }
        assertTrue(JniBridge.isInterstitialReady("inter"))
        JniBridge.showInterstitial(activity, "never-loaded", null, null)
        until { events.size == 2 }
        assertEquals("displayFailed AD_NOT_READY", events[1])
        JniBridge.destroyInterstitial("inter")
        // Asserted straight after destroy with no waiting, so readiness ends synchronously.
        assertFalse(JniBridge.isInterstitialReady("inter"))
    }

    @Test
    fun aBidThatFailsGivesWayToTheNext() {
        // The first bid is VAST, which the SDK's renderer cannot make; the second (HTML) loads.
        interstitial("inter-vast").load()
        pagesUntil { events.isNotEmpty() }
        // The VAST bid at 3.0 cannot be rendered, so the 1.0 bid is the one that loads.
        assertEquals(listOf("loaded inter-vast 1.0"), events)
    }

    @Test
    fun aBidWhoseAdapterDoesNotLoadInTimeGivesWayToTheNext() {
        val ad = interstitial("inter-slow")
        // Counts the recorded pages before load, so the wait below sees the first bid's page
        // start.
        val pages = WebViews.Recorder.loaded.size
        ad.load()
        until { WebViews.Recorder.loaded.size > pages } // the first bid's page is loading
        // 500 ms is longer than the unit's adapterLoadTimeoutMillis of 300.
        advance(500) // it never finishes: its 300 ms run out
        // This now finishes the second bid's page.
        pagesUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded inter-slow 1.0"), events)
    }

    @Test
    fun destroyDuringALoadEndsItQuietly() {
        val ad = interstitial("inter")
        ad.load()
        // Lets the load get under way before it is destroyed.
        advance(100)
        ad.destroy()
        // Twenty rounds of finishing pages and 20 ms steps give any late callback the chance to
        // arrive, and none may.
        repeat(20) { WebViews.page(); advance(20) }
        assertEquals(emptyList<String>(), events)
        assertFalse(ad.isAdReady)
    }
}
