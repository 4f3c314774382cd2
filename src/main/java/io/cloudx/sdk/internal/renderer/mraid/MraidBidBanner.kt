/*
 * Shows a bid's ad markup as an MRAID banner in a web view and reports its lifecycle to the
 * adapter listener. The constructor starts a viewability tracker. It also forwards the tracker's
 * viewability and exposure values to the MRAID manager. load() gets the advertising ID, loads the
 * HTML and then reports either a loaded ad or an error. After a successful load it watches for a
 * later unrecoverable web view failure. All of this work runs in one coroutine scope, and
 * destroy() cancels that scope before tearing down the tracker, the manager and the web view.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.view.View
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.adapter.CloudXAdViewAdapter
import io.cloudx.sdk.adapter.CloudXAdViewAdapterListener
import io.cloudx.sdk.adapter.CloudXAdapterLoadParams
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.advertisingid.AdvertisingIdProvider
import io.cloudx.sdk.internal.common.ViewabilityTracker
import io.cloudx.sdk.internal.common.createViewabilityTracker
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.toRendererErrorCode
import io.cloudx.sdk.internal.renderer.toRendererErrorDomain
import io.cloudx.sdk.internal.renderer.toRendererReason
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.launchIn
import kotlinx.coroutines.flow.onEach
import kotlinx.coroutines.launch

internal class MraidBidBanner(
    private val adm: String,
    private val listener: CloudXAdViewAdapterListener,
    private val mraidWebView: MraidWebView,
    private val mraidManager: MraidManager,
    private val advertisingIdProvider: AdvertisingIdProvider,
    private val rendererTelemetry: RendererTelemetry,
    createVisibilityTracker: (CoroutineScope) -> ViewabilityTracker = mraidWebView::createViewabilityTracker,
) : CloudXAdViewAdapter() {

    private val logger: CloudXLogger = CXLogger.forComponent("MraidBidBanner")
    private val scope = ThreadUtils.createMainScope(TAG)
    /**
     * The tracker is built on this class's scope, so its flows stop when destroy() cancels the
     * scope.
     */
    private val visibilityTracker = createVisibilityTracker(scope)

    init {
        scope.launch {
            // first() waits for only the first qualified impression, so displayed and impression
            // are each reported at most once, in that order.
            visibilityTracker.qualifiedImpression.first()
            listener.onAdDisplayed()
            listener.onAdImpression()
        }

        // Every viewability and exposure value goes to the manager until the scope is cancelled.
        visibilityTracker.isViewable
            .onEach { mraidManager.updateViewability(it) }
            .launchIn(scope)
        visibilityTracker.exposure
            .onEach { mraidManager.updateExposure(it) }
            .launchIn(scope)
    }

    // A render process crash is reported under its own metric and fallback reason.
    private fun emitRendererFailure(
        error: CloudXError,
        nonCrashMetricName: String,
        nonCrashFallbackReason: String,
    ) {
        // Only a RendererError.Exception cause with category RenderProcessGone counts as a crash.
        // For example, a post-load crash is reported as "renderer_webview_crash" instead of
        // "renderer_render_failed".
        val isCrash = (error.cause as? RendererError.Exception)?.category ==
            RendererError.Category.RenderProcessGone
        val metricName = if (isCrash) "renderer_webview_crash" else nonCrashMetricName
        // A reason taken from the error itself wins, and the fallback strings apply only when
        // toRendererReason() returns null.
        val reason = error.toRendererReason()
            ?: if (isCrash) "webcontent_terminated" else nonCrashFallbackReason

        rendererTelemetry.emitFailure(
            metricName = metricName,
            reason = reason,
            errorDomain = error.toRendererErrorDomain(),
            errorCode = error.toRendererErrorCode(),
        )
    }

    private fun observePostLoadError(): Job = scope.launch {
        // Suspends until the flag first becomes true, then reports that single failure and ends.
        mraidWebView.hasUnrecoverableError.first { it }
        // Uses the web view's last recorded error if there is one, otherwise a generic
        // unrecoverable-error value.
        val error = mraidWebView.lastLoadError.value
            ?: RendererError.UnrecoverableWebViewError("MraidWebView").toCloudXError()
        logger.w("MRAID banner WebView failed after load: ${error.formattedMessage}", error.cause)
        emitRendererFailure(
            error = error,
            nonCrashMetricName = "renderer_render_failed",
            nonCrashFallbackReason = "post_load_failure",
        )
        listener.onAdError(error)
    }

    override fun destroy() {
        // The scope is cancelled first, so no collector is still forwarding values while the other
        // parts are destroyed.
        scope.cancel()
        visibilityTracker.destroy()
        mraidManager.cleanup()
        mraidWebView.destroy()
    }

    override fun load(params: CloudXAdapterLoadParams) {
        // Each clickthrough becomes one onAdClicked call. Every load() call adds another collector
        // that lasts as long as the scope.
        mraidWebView.clickthroughEvent.onEach { listener.onAdClicked() }.launchIn(scope)

        scope.launch {
            // The ID is needed first because loadHtml takes it as input.
            val advertisingIdData = advertisingIdProvider.getAdvertisingId()
            when (
                val result = mraidWebView.loadHtml(
                    adm = adm,
                    advertisingId = advertisingIdData.advertisingId,
                    isLimitAdTrackingEnabled = advertisingIdData.isLimitAdTrackingEnabled,
                )
            ) {
                is CXResult.Success -> {
                    listener.onAdLoaded(mraidWebView)
                    // Make web view visible after the ad was loaded.
                    mraidWebView.visibility = View.VISIBLE
                    // The post-load watcher starts only on success, so a failed load is reported
                    // once, through the Failure branch.
                    observePostLoadError()
                }

                is CXResult.Failure -> {
                    logger.w("MRAID banner load failed: ${result.error.formattedMessage}", result.error.cause)
                    // A non-crash failure here is recorded as "renderer_load_failed" with the
                    // reason "initial_load_failure".
                    emitRendererFailure(
                        error = result.error,
                        nonCrashMetricName = "renderer_load_failed",
                        nonCrashFallbackReason = "initial_load_failure",
                    )
                    listener.onAdError(result.error)
                }
            }
        }
    }

    private companion object {
        /**
         * The same name is used for the coroutine scope and the logger component.
         */
        private const val TAG = "MraidBidBanner"
    }
}
