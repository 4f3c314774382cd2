/*
 * Runs an MRAID interstitial. load starts coroutines on the main scope that fetch the advertising
 * id, force the manager and viewability tracker to exist, load the markup into the web view, and
 * then report either load or load error. show opens the activity that hosts the same web view and
 * reports show, impression, complete and hide around it. Clicks come from both the web view's
 * clickthrough flow and the manager's open-url callback. After a successful load, the first
 * unrecoverable web-view error is reported as a show error or a load error, depending on whether
 * show was called. destroy cancels the scope, then tears down the tracker, the manager and the web
 * view.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.ExternalLinkHandlerImpl
import io.cloudx.sdk.internal.renderer.FullscreenAd
import io.cloudx.sdk.internal.renderer.NoopRendererTelemetry
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class MraidFullscreenAdImpl(
    private val context: Context,
    private val adm: String,
    override var listener: FullscreenAd.Listener?,
    private val advertisingIdProvider: AdvertisingIdProvider,
) : FullscreenAd<FullscreenAd.Listener> {

    /**
     * Every coroutine and flow collector here runs in this scope, so cancelling it in destroy
     * stops pending loads, shows and forwarding.
     */
    private val scope = ThreadUtils.createMainScope("MraidFullscreenAd")
    private val externalLinkHandler: ExternalLinkHandler = ExternalLinkHandlerImpl(context)

    private val mraidWebView: MraidWebView by lazy {
        MraidWebView(
            context = context,
            placementType = MraidPlacementType.INTERSTITIAL,
            externalLinkHandler = externalLinkHandler,
            telemetry = NoopRendererTelemetry,
        )
    }

    private val mraidManager: MraidManager by lazy {
        MraidManager(
            context = context,
            webView = mraidWebView,
            externalLinkHandler = externalLinkHandler,
            listener = createFullscreenMraidManagerListener(),
            placementType = MraidPlacementType.INTERSTITIAL,
            rendererTelemetry = NoopRendererTelemetry,
        )
    }

    /**
     * Building the tracker also starts two collectors that forward viewability and exposure into
     * the manager, so forwarding begins on first access.
     */
    private val visibilityTracker by lazy {
        val tracker = mraidWebView.createViewabilityTracker(scope)
        tracker.isViewable.onEach { mraidManager.updateViewability(it) }
            .launchIn(scope)
        tracker.exposure.onEach { mraidManager.updateExposure(it) }
            .launchIn(scope)
        tracker
    }

    /**
     * Set inside show's coroutine; onError reads it to choose between a show error and a load
     * error.
     */
    private var showCalled = false

    override fun load() {
        mraidWebView.clickthroughEvent.onEach {
            listener?.onClick()
        }.launchIn(scope)

        scope.launch {
            val advertisingIdData = advertisingIdProvider.getAdvertisingId()
            val advertisingId = advertisingIdData.advertisingId
            val isLimitAdTrackingEnabled = advertisingIdData.isLimitAdTrackingEnabled

            // Force creation of the manager and the tracker before the content is loaded.
            @Suppress("UNUSED_VARIABLE")
            val managerKeepAlive = mraidManager
            @Suppress("UNUSED_VARIABLE")
            val visibilityTrackerKeepAlive = visibilityTracker

            when (val result = mraidWebView.loadHtml(adm, advertisingId, isLimitAdTrackingEnabled)) {
                is CXResult.Success -> {
                    listener?.onLoad()
                    // Watched only after a successful load, so a failed load is reported once,
                    // and at most one later error is reported.
                    mraidWebView.hasUnrecoverableError.first { it }
                    onError()
                }
                is CXResult.Failure -> listener?.onLoadError()
            }
        }
    }

    override fun show() {
        scope.launch {
            showCalled = true
            listener?.let {
                it.onShow()
                it.onImpression()
            }
            try {
                // The try/finally makes sure complete and hide are reported even if this call
                // throws or the coroutine is cancelled while inside it.
                MraidAdActivity.show(context, mraidWebView)
            } finally {
                listener?.onComplete()
                listener?.onHide()
            }
        }
    }

    private fun onError() {
        if (showCalled) {
            listener?.onShowError()
        } else {
            listener?.onLoadError()
        }
    }

    override fun destroy() {
        // Cancelling first stops the collectors before the tracker, manager and web view they
        // forward to are cleaned up.
        scope.cancel()
        visibilityTracker.destroy()
        mraidManager.cleanup()
        mraidWebView.destroy()
    }

    private fun createFullscreenMraidManagerListener(): MraidManagerListener =
        object : MraidManagerListener {
            override fun onMraidClose() {
                // Route the close request to the currently shown MRAID activity.
                MraidAdActivity.dismissCurrent()
            }

            override fun onMraidReady() {
            }

            // These clicks are reported on top of those from the web view's clickthrough flow.
            override fun onMraidOpenUrl(url: String) {
                listener?.onClick()
            }

            override fun onMraidContentError(mediaType: String, src: String, error: String) {
            }
        }

}
