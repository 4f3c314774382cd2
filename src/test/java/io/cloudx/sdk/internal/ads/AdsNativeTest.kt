/*
 * Tests the native ad loader for the "nat" unit, whose single bid in AdsStandIn's SETTINGS carries
 * JSON markup with a title, description and cta. Each test builds one AdsStandIn through loader(),
 * and tearDown stops its server. The tests cover filling a CloudXNativeAdView, click reporting, a
 * load issued while initialization may still be running, expiry after an hour, and a quiet
 * destroy.
 */
package io.cloudx.sdk.internal.ads

import android.app.Activity
import android.os.Looper
import android.widget.LinearLayout
import android.widget.TextView
import io.cloudx.sdk.CloudXNativeAdView
import io.cloudx.sdk.internal.ads.nativead.CXNativeAdLoader
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AdsNativeTest {
    private var stand: AdsStandIn? = null
    private val events get() = stand!!.events
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()

    @After
    fun tearDown() { stand?.stop() }

    /**
     * With init false, the SDK is reset but not initialized, so the test chooses when
     * initialization starts.
     */
    private fun loader(init: Boolean = true) = AdsStandIn(init).also { stand = it }.let { s ->
        CXNativeAdLoader("nat").apply { nativeAdListener = s.listener; revenueListener = s.listener }
    }

    @Test
    fun aNativeAdLoadsThroughTheAuctionIntoTheViewAndReportsImpressionAndClick() {
        val title = TextView(activity)
        val cta = TextView(activity)
        // Registers the title and call-to-action views so the loader knows where the markup's
        // title and cta go.
        val view = CloudXNativeAdView(activity).apply {
            addView(LinearLayout(activity).apply { addView(title); addView(cta) })
            titleView = title
            callToActionView = cta
        }
        activity.setContentView(view)
        loader().loadAd(view)
        // Waits for two lines: nativeLoaded and revenue.
        until { events.size >= 2 }
        // The texts come from the bid's adm JSON.
        assertEquals(listOf("Ball game", "Install"), listOf(title.text.toString(), cta.text.toString()))
        cta.performClick()
        until { "nativeClicked" in events }
        assertEquals(listOf("nativeLoaded nat Ball game", "revenue 1.2", "nativeClicked"), events)
    }

    @Test
    fun aLoadMadeBeforeInitFinishedWaitsForItThenExpiresAfterAnHour() {
        val loader = loader(init = false)
        // Initialization is started but not awaited, so loadAd below may be issued before it
        // completes.
        stand!!.initialize()
        loader.loadAd()
        until { events.isNotEmpty() }
        assertEquals(listOf("nativeLoaded nat Ball game"), events)
        // 61 minutes moves the looper clock past the hour, and the expiry callback follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        assertEquals(listOf("nativeLoaded nat Ball game", "nativeExpired"), events)
    }

    @Test
    fun destroyDuringALoadEndsItQuietly() {
        val loader = loader()
        loader.loadAd()
        // Destroyed before any looper time passes, so nothing the load started may report.
        loader.destroy()
        advance(500)
        assertEquals(emptyList<String>(), events)
    }
}
