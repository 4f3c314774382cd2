/*
 * Robolectric tests for the app's components: the application class, the full-screen video player,
 * the EULA web view, the MTG service and the ad choices view. Several tests set the system
 * property safedk.disabled to a package prefix to switch a component off. They then check that the
 * component stays inactive: it finishes, stops itself, or logs nothing. The @After method clears
 * the property, so every test starts with all components enabled.
 */
package com.melneren.ballmayhem

import android.app.Activity
import android.app.Service
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.widget.VideoView
import com.bridano.sdkandroid.FullScreenPlayerActivity
import com.bridano.sdkandroid.R
import com.facebook.ads.AdChoicesView
import com.facebook.ads.NativeAdBase
import com.mintegral.msdk.shell.MTGService
import io.presage.EulaWebView
import io.voodoo.fabricmultidex.FabricMultiDexApplication
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowVideoView
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AppComponentsTest {
    @After
    fun gatesOn() {
        // System properties are shared across the whole JVM. Clearing this one after every test,
        // including failed ones, keeps a gate from one test switching components off in the tests
        // that follow.
        System.clearProperty("safedk.disabled")
    }

    /**
     * The URL is passed in the extra "urlOfcampaignToPlay", and a null URL leaves the extra out.
     * setup() takes the activity through create, start and resume.
     */
    private fun player(url: String?) = Robolectric.buildActivity(FullScreenPlayerActivity::class.java,
        Intent().apply { url?.let { putExtra("urlOfcampaignToPlay", it) } }).setup()

    private fun videoView(activity: Activity) = activity.findViewById<VideoView>(R.id.vc__fullscreen_player_video_view)!!

    private fun video(activity: Activity): ShadowVideoView = shadowOf(videoView(activity))

    /**
     * Moves the main looper's clock forward by ms and runs every delayed message that becomes due
     * in that time.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test
    fun applicationInitializesFabricUnlessItsGateIsOff() {
        val app = RuntimeEnvironment.getApplication()
        assertTrue(app is FabricMultiDexApplication)
        // The logs are cleared before each onCreate, so single() and isEmpty() see only what that
        // call logged.
        ShadowLog.clear()
        app.onCreate()
        assertTrue(ShadowLog.getLogsForTag("Fabric").single().msg.contains("initialized for com.melneren.ballmayhem by Android"))
        // With the gate set, a second onCreate on the same application must log nothing under the
        // tag.
        System.setProperty("safedk.disabled", "io.fabric.sdk.android")
        ShadowLog.clear()
        app.onCreate()
        assertTrue(ShadowLog.getLogsForTag("Fabric").isEmpty())
    }

    @Test
    fun playerPlaysItsUrlAndKeepsThePositionAcrossRecreation() {
        val controller = player("http://127.0.0.1:8/clip.mp4")
        assertEquals("http://127.0.0.1:8/clip.mp4", video(controller.get()).videoPath)
        assertEquals(ShadowVideoView.START, video(controller.get()).currentVideoState)
        videoView(controller.get()).seekTo(4200)
        // The VideoView is moved to 4200 ms and the activity is then recreated. The new activity's
        // view must report 4200, which shows the position is saved and restored across recreation.
        controller.recreate()
        assertEquals(4200, videoView(controller.get()).currentPosition)
    }

    @Test
    fun playerFinishesWithoutItsExtraOrWithItsGateOff() {
        // A player started without its URL extra finishes right away.
        assertTrue(player(null).get().isFinishing)
        // The prefix "com.bridano" covers the player's own package, so a player with a valid URL
        // also finishes.
        System.setProperty("safedk.disabled", "com.bridano")
        assertTrue(player("http://127.0.0.1:8/clip.mp4").get().isFinishing)
    }

    @Test
    fun eulaViewLoadsItsPageOpensLinksOutsideAndDismissesItsActivity() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val view = EulaWebView(activity, "<p>terms</p>", "key1")
        val page = shadowOf(view).lastLoadDataWithBaseURL
        assertEquals("http://eula.ogury.com/", page.baseUrl)
        // The markup passed to the view appears at the very end of the loaded data.
        assertTrue(page.data.endsWith("?><p>terms</p>"))
        // The client consumes the link (returns true) and opens it from the activity as an
        // ACTION_VIEW intent.
        assertTrue(shadowOf(view).webViewClient.shouldOverrideUrlLoading(view, "http://127.0.0.1:8/more"))
        val opened = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "http://127.0.0.1:8/more", opened.action to opened.dataString)
        view.dismiss()
        assertTrue(activity.isFinishing)
        // Dismissing the view finishes the activity at once. The broadcast is checked only after
        // the looper has run 2000 ms of delayed work.
        idleFor(2000)
        assertEquals("io.presage.receiver.action.UPDATE_PROFIG", shadowOf(activity.application).broadcastIntents.last().action)
    }

    @Test
    fun mtgServiceRunsItsPluginOrStopsWithItsGateOff() {
        val service = Robolectric.buildService(MTGService::class.java).create().get()
        // When the component is enabled, the service returns START_NOT_STICKY and hands out a
        // non-null binder.
        assertEquals(Service.START_NOT_STICKY, service.onStartCommand(Intent(), 0, 1))
        assertTrue(service.onBind(Intent()) != null)
        System.setProperty("safedk.disabled", "com.mintegral.msdk")
        val stopped = Robolectric.buildService(MTGService::class.java).create().get()
        // With the gate set for "com.mintegral.msdk", a freshly created service stops itself.
        assertTrue(shadowOf(stopped).isStoppedBySelf)
    }

    @Test
    fun adChoicesLabelExpandsOnTouchAndCollapsesAfterThreeSeconds() {
        val activity = Robolectric.setupActivity(Activity::class.java)
        val ad = NativeAdBase(activity, "native-1").apply { loadAd() }
        // The looper is idled once after loadAd, so the ad has loaded before the view is built. It
        // is idled again after the view is added, so the collapsed width can be measured.
        shadowOf(Looper.getMainLooper()).idle()
        val view = AdChoicesView(activity, ad, true)
        activity.addContentView(view, view.layoutParams)
        shadowOf(Looper.getMainLooper()).idle()
        val collapsed = view.width
        val now = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1f, 1f, 0))
        // 400 ms after a touch at (1, 1), the label must be wider than its collapsed width.
        idleFor(400)
        assertTrue(view.width > collapsed)
        // 3800 ms after the touch, the label must be back at its collapsed width exactly.
        idleFor(3400)
        assertEquals(collapsed, view.width)
    }
}
