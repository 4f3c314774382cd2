/*
 * Tests the HTML/MRAID renderer directly through its interstitial, rewarded and ad-view factories,
 * with no auction, recording each adapter-listener callback into events. WebViews.Recorder shadows
 * the web views and is reset before each test. WebViews.page() finishes the pending page, and
 * WebViews.js delivers a message as the ad's script would. idleUntil drains the main looper with a
 * 5 s wall-clock limit. The tests cover load on page finish, the order of displayed, impression,
 * rewarded and hidden, the script injected ahead of the creative, the banner's timed impression,
 * reporting a main-frame error once, creative-type parsing and VAST refusal, MraidAdActivity
 * without a web view, and gating "open" on a touch.
 */
package io.cloudx.sdk.internal.renderer

import android.app.Activity
import android.os.Bundle
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import com.melneren.ballmayhem.examples.WebViews
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXReward
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.adapter.CloudXAdapterShowParams
import io.cloudx.sdk.adapter.CloudXRewardedAdapterListener
import io.cloudx.sdk.internal.renderer.mraid.MraidAdActivity
import io.cloudx.sdk.internal.renderer.mraid.MraidPlacementType
import io.cloudx.sdk.internal.renderer.mraid.MraidWebView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [WebViews.Recorder::class])
class MraidRendererTest {
    private val app = RuntimeEnvironment.getApplication()
    private val events = mutableListOf<String>()
    /**
     * Holds the view that the ad-view factory's banner hands to onAdLoaded, for the banner tests.
     */
    private var view: View? = null

    /** Records every callback of the three adapter listeners. */
    private val listener = object : CloudXRewardedAdapterListener, CloudXAdViewAdapterListener {
        override fun onAdLoaded(extraInfo: Bundle?) { events += "loaded" }
        // Only the view-carrying load records the view's class name, so "loaded MraidWebView"
        // marks a banner load.
        override fun onAdLoaded(view: View, extraInfo: Bundle?) { events += "loaded ${view.javaClass.simpleName}"; this@MraidRendererTest.view = view }
        override fun onAdDisplayed(extraInfo: Bundle?) { events += "displayed" }
        override fun onAdImpression(extraInfo: Bundle?) { events += "impression" }
        override fun onAdClicked(extraInfo: Bundle?) { events += "clicked" }
        override fun onAdHidden(extraInfo: Bundle?) { events += "hidden" }
        override fun onUserRewarded(reward: CloudXReward, extraInfo: Bundle?) { events += "rewarded ${reward.amount}" }
        override fun onAdError(error: CloudXError, extraInfo: Bundle?) { events += "error ${error.code}" }
    }

    @Before
    fun forgetWebViews() = WebViews.Recorder.reset()

    /**
     * Unlike until, this drains due looper tasks without moving the clock, and its failure message
     * includes events.
     */
    private fun idleUntil(condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 5_000
        while (!condition()) {
            check(System.currentTimeMillis() < end) { "timed out; events $events" }
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
    }

    /** Loads, finishes the page, shows and closes a full-screen ad, as the ads flow and the ad's script do. */
    private fun showFullscreen(load: () -> Unit, show: () -> Unit) {
        load()
        // page() returns this string when nothing is loading, so the loop waits until a page has
        // actually been finished.
        idleUntil { WebViews.page() != "page: no web view is loading" }
        idleUntil { events.isNotEmpty() }
        // The interstitial and rewarded ads report loaded only after their page has finished.
        assertEquals(listOf("loaded"), events)
        show()
        idleUntil { shadowOf(app).peekNextStartedActivity() != null }
        // The show started MraidAdActivity.
        assertEquals(MraidAdActivity::class.java.name, shadowOf(app).peekNextStartedActivity().component!!.className)
        // The close message must end by finishing MraidAdActivity.
        assertTrue(WebViews.js(null, "close").endsWith("activity MraidAdActivity finished"))
        idleUntil { "hidden" in events }
    }

    @Test
    fun interstitialLoadsWhenThePageFinishesAndHidesOnClose() {
        // The same listener object serves as the interstitial's listener.
        val ad = CloudXRendererInterstitialFactory.create(app, "<div>ad</div>", listener, CreativeType.HTML)
        showFullscreen({ ad.load(CloudXAdapterLoadParams()) }) {
            assertTrue(ad.isAdReady())
            ad.show(CloudXAdapterShowParams(Robolectric.buildActivity(Activity::class.java).setup().get()))
        }
        // For full-screen ads, impression follows displayed directly, with none of the banner's
        // timed wait.
        assertEquals(listOf("loaded", "displayed", "impression", "hidden"), events)
        assertFalse(ad.isAdReady())
    }

    @Test
    fun rewardedRewardsBeforeHiding() {
        val ad = CloudXRendererRewardedFactory.create(app, "<div>ad</div>", CloudXReward("coins", 5), listener, CreativeType.HTML)
        showFullscreen({ ad.load(CloudXAdapterLoadParams()) }) {
            ad.show(CloudXAdapterShowParams(Robolectric.buildActivity(Activity::class.java).setup().get()))
        }
        // The reward is reported before hidden.
        assertEquals(listOf("loaded", "displayed", "impression", "rewarded 5", "hidden"), events)
    }

    @Test
    fun bannerGivesItsWebViewOnceLoadedWithTheScriptInFront() {
        val banner = CloudXRendererAdViewFactory.create(app, "<p>banner</p>", listener, CreativeType.HTML, rendererTelemetry = NoopRendererTelemetry)
        banner.load(CloudXAdapterLoadParams())
        idleUntil { WebViews.page() != "page: no web view is loading" }
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("loaded MraidWebView"), events)
        val webView = view as WebView
        assertEquals(View.VISIBLE, webView.visibility)
        // The HTML the renderer actually passed to loadDataWithBaseURL.
        val html = shadowOf(webView).lastLoadDataWithBaseURL.data
        // The MRAID script must come before the creative. A missing script gives -1, which fails
        // the range check.
        assertTrue(html.indexOf("window.mraid") in 0 until html.indexOf("<p>banner</p>"))
        // A banner's placement type is "inline".
        assertTrue("getPlacementType: function () { return placementType; }" in html && "var placementType = \"inline\";" in html)

        // Shown on screen for a second, it makes its impression.
        WebViews.windowShown(Robolectric.buildActivity(Activity::class.java).setup().get().apply { setContentView(webView) })
        // The tracker times the second by the wall clock.
        repeat(15) { Thread.sleep(100); shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)) }
        assertEquals(listOf("loaded MraidWebView", "displayed", "impression"), events)
        // Cleared so the error check below sees only new lines.
        events.clear()

        // The main frame failing after the load fails the banner, once.
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_FAILED", "https://appassets.androidplatform.net")
        idleUntil { events.isNotEmpty() }
        assertEquals(listOf("error ADAPTER_WEBVIEW_ERROR"), events)
        banner.destroy()
    }

    @Test
    fun htmlStaticAndMraidAreRenderedAndVastIsRefused() {
        // Parsing ignores case, and "html", "STATIC" and "Mraid" all map to HTML; an unknown value
        // such as "video" maps to null.
        assertEquals(listOf(CreativeType.HTML, CreativeType.HTML, CreativeType.HTML, CreativeType.VAST, null),
            listOf("html", "STATIC", "Mraid", "VAST", "video").map(CreativeType::from))
        val refusals = listOf(
            { CloudXRendererInterstitialFactory.create(app, "x", listener, CreativeType.VAST) },
            { CloudXRendererRewardedFactory.create(app, "x", CloudXReward("c", 1), listener, CreativeType.VAST) },
            { CloudXRendererAdViewFactory.create(app, "x", listener, CreativeType.VAST, rendererTelemetry = NoopRendererTelemetry) },
        ).map { runCatching(it).exceptionOrNull() }
        // Each factory refuses VAST when created, by throwing IllegalStateException, before any
        // load.
        assertTrue(refusals.all { it is IllegalStateException })
    }

    @Test
    fun aMainFrameFailureWhileLoadingIsReportedOnce() {
        val ad = CloudXRendererInterstitialFactory.create(app, "<div>ad</div>", listener, CreativeType.HTML)
        ad.load(CloudXAdapterLoadParams())
        idleUntil { WebViews.Recorder.loaded.isNotEmpty() }
        // No page has finished, so the test takes the newest recorded web view.
        val webView = WebViews.Recorder.loaded.last()
        shadowOf(webView).webViewClient.onReceivedError(webView, -2, "net::ERR_FAILED", "https://appassets.androidplatform.net")
        idleUntil { events.isNotEmpty() }
        // Extra idling gives a second report time to appear; the list must still hold exactly one
        // line.
        repeat(20) { Thread.sleep(5); shadowOf(Looper.getMainLooper()).idle() }
        assertEquals(listOf("error ADAPTER_INTERNAL_ERROR"), events)
        assertFalse(ad.isAdReady())
    }

    @Test
    fun anActivityWithoutItsWebViewFinishesAndLeavesTheNextShowWaiting() {
        val blank = Robolectric.buildActivity(MraidAdActivity::class.java).setup()
        // Started without a web view, the activity is already finishing once setup completes.
        assertTrue(blank.get().isFinishing)
        blank.pause().stop().destroy()

        val webView = MraidWebView(app, MraidPlacementType.INTERSTITIAL, ExternalLinkHandlerImpl(app), NoopRendererTelemetry)
        // show suspends on Main; Robolectric records the started activity without creating it, so
        // nothing takes the web view.
        val show = CoroutineScope(Dispatchers.Main).launch { MraidAdActivity.show(app, webView) }
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(show.isActive)
        // Cancels so the coroutine does not outlive the test.
        show.cancel()
    }

    @Test
    fun openIsAClickOnlyAfterATouch() {
        val banner = CloudXRendererAdViewFactory.create(app, "<p>banner</p>", listener, CreativeType.HTML, rendererTelemetry = NoopRendererTelemetry)
        banner.load(CloudXAdapterLoadParams())
        idleUntil { WebViews.page() != "page: no web view is loading" }
        idleUntil { view != null }
        val open = """{"action":"open","url":"https://example.com/landing"}"""
        WebViews.js(null, open)
        // An "open" before any touch starts no activity.
        assertNull(shadowOf(app).nextStartedActivity)

        val now = SystemClock.uptimeMillis()
        // An ACTION_UP on the banner's view counts as the user's touch.
        view!!.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1f, 1f, 0))
        // An unknown action is ignored and adds no line to events.
        WebViews.js(null, """{"action":"bogus"}""")
        WebViews.js(null, open)
        // After the touch, "open" starts an activity whose data is the given URL and reports
        // exactly one click.
        assertEquals("https://example.com/landing", shadowOf(app).nextStartedActivity.dataString)
        assertEquals(listOf("loaded MraidWebView", "clicked"), events)
        banner.destroy()
    }
}
