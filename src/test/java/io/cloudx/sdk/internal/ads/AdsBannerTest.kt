/*
 * Tests CXAdView banners and MRECs, with an AdsStandIn recording listener and revenue callbacks as
 * strings in events and a WebViews.Recorder shadow for web pages. A view starts loading as soon as
 * it is built, so tests only create it, then drive it with WebViews.page and the advance,
 * pagesUntil and until helpers until the expected events appear. The checks cover placement in the
 * activity's content view, refusing manual loads during auto-refresh, and pausing refresh while
 * the view is hidden. They also cover rejecting a wrong unit type and destroying a view mid-load.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.view.Gravity
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import com.melneren.ballmayhem.examples.WebViews
import io.cloudx.sdk.internal.AdType
import io.cloudx.sdk.internal.ads.banner.CXAdView
import io.cloudx.sdk.jni_bridge.AdViewPosition
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViews.Recorder::class])
class AdsBannerTest {
    private val stand = AdsStandIn()
    private val events = stand.events
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val content = activity.findViewById<ViewGroup>(android.R.id.content)

    @After
    fun tearDown() = stand.stop()

    private fun adView(adUnitId: String, type: AdType.Banner, position: AdViewPosition) =
        CXAdView(activity, adUnitId, type, position).apply { listener = stand.listener; revenueListener = stand.listener }

    /**
     * Counts load entries for one unit. The trailing space stops ban from matching a unit whose id
     * only starts with ban.
     */
    private fun loads(adUnitId: String) = events.count { it.startsWith("loaded $adUnitId ") }

    @Test
    fun bannerAndMrecArePlacedAtTheirPositionAndShowTheirAdWithItsRevenue() {
        // Expected sizes are dp times density, truncated. At density 1.0, a banner is 320 by 50
        // pixels and an MREC 300 by 250.
        val density = activity.resources.displayMetrics.density
        val banner = adView("ban", AdType.Banner.Standard, AdViewPosition.fromString("TopCenter"))
        val mrec = adView("mrec", AdType.Banner.MREC, AdViewPosition.fromString("nowhere"))
        pagesUntil { loads("ban") > 0 && loads("mrec") > 0 }
        for ((view, size, gravity) in listOf(
            Triple(banner, 320 to 50, Gravity.TOP or Gravity.CENTER_HORIZONTAL),
            Triple(mrec, 300 to 250, Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL), // an unknown position falls back
        )) {
            val params = view.layoutParams as FrameLayout.LayoutParams
            assertEquals(content, view.parent)
            assertEquals(listOf((size.first * density).toInt(), (size.second * density).toInt(), gravity), listOf(params.width, params.height, params.gravity))
        }
        // The last child holds the shown ad: a WebView for the ban unit and Moloco's Banner for
        // the mrec unit.
        assertTrue(banner.getChildAt(banner.childCount - 1) is WebView)
        assertTrue(mrec.getChildAt(mrec.childCount - 1) is com.moloco.sdk.publisher.Banner)
        until { "revenue 0.8" in events } // the moloco MREC counted its impression once shown
    }

    @Test
    fun aManualLoadIsRefusedWhileAutoRefreshRuns() {
        val mrec = adView("mrec", AdType.Banner.MREC, AdViewPosition.Centered)
        pagesUntil { loads("mrec") == 1 }
        // This load arrives while auto-refresh runs. After 25 rounds of 20 ms (500 ms), the count
        // must still be 1. Only after stopAutoRefresh does a manual load produce a second.
        mrec.load()
        repeat(25) { WebViews.page(); advance(20) }
        assertEquals(1, loads("mrec"))
        mrec.stopAutoRefresh()
        mrec.load()
        pagesUntil { loads("mrec") == 2 }
    }

    @Test
    fun theRefreshTimerCountsOnlyWhileTheBannerIsShown() {
        val banner = adView("ban", AdType.Banner.Standard, AdViewPosition.BottomCenter)
        pagesUntil { loads("ban") == 1 }
        banner.hide()
        repeat(150) { WebViews.page(); advance(20) } // 3 s hidden: no refresh at 1 s
        assertEquals(1, loads("ban"))
        // Showing the banner again resumes the refresh timer, so a second load must follow.
        banner.show()
        pagesUntil { loads("ban") == 2 }
    }

    @Test
    fun aStandardUnitIsRefusedAsMrec() {
        // Unit ban is requested as an MREC. The only event must be its INVALID_AD_UNIT failure,
        // and no load follows.
        adView("ban", AdType.Banner.MREC, AdViewPosition.TopLeft)
        until { events.isNotEmpty() }
        assertEquals(listOf("failed ban INVALID_AD_UNIT"), events)
    }

    @Test
    fun destroyDuringALoadTakesTheViewAwayQuietly() {
        val banner = adView("ban", AdType.Banner.Standard, AdViewPosition.TopRight)
        // Destroyed 100 ms in. A further 500 ms of pages must produce no callback at all, and the
        // view must have been removed from its parent.
        advance(100)
        banner.destroy()
        repeat(25) { WebViews.page(); advance(20) }
        assertEquals(emptyList<String>(), events)
        assertNull(banner.parent)
    }
}
