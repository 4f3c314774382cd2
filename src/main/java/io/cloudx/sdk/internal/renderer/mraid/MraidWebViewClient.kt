/*
 * Handles WebView navigation and load callbacks for an MRAID creative and turns them into state
 * flows and telemetry. A main-frame load failure or a lost render process sets lastLoadError and
 * hasUnrecoverableError, while a failed subresource is only logged and reported. A main-frame
 * navigation opens externally only when RendererClickUrlPolicy accepts the URL and the touch
 * tracker reports a touch. Every main-frame navigation is kept out of the WebView. A successful
 * external open emits clickthroughEvent, and isPageLoaded turns true on onPageFinished.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.os.Build
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

import androidx.annotation.RequiresApi
import androidx.annotation.VisibleForTesting

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker

import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow

@VisibleForTesting
internal class MraidWebViewClient(
    private val logger: CloudXLogger,
    private val externalLinkHandler: ExternalLinkHandler,
    private val touchTracker: RendererTouchTracker,
    private val destroyUnusableWebView: () -> Unit,
    private val rendererTelemetry: RendererTelemetry
) : WebViewClient() {

    /**
     * Nothing in this class resets this flag, so it stays true even after a later error.
     */
    private val _isPageLoaded = MutableStateFlow(false)
    val isPageLoaded: StateFlow<Boolean> = _isPageLoaded.asStateFlow()

    /**
     * Nothing in this class clears this flag once it is true.
     */
    private val _hasUnrecoverableError = MutableStateFlow(false)
    val hasUnrecoverableError: StateFlow<Boolean> = _hasUnrecoverableError.asStateFlow()

    private val _lastLoadError = MutableStateFlow<CloudXError?>(null)
    val lastLoadError: StateFlow<CloudXError?> = _lastLoadError.asStateFlow()

    /**
     * With no replay and one extra slot, tryEmit never suspends, and an event emitted while no
     * collector is subscribed is dropped rather than kept.
     */
    private val _clickthroughEvent = MutableSharedFlow<Unit>(extraBufferCapacity = 1)
    val clickthroughEvent: SharedFlow<Unit> = _clickthroughEvent.asSharedFlow()

    override fun onReceivedError(
        view: WebView,
        request: WebResourceRequest,
        error: WebResourceError
    ) {
        // This overload passes on the real main-frame flag and the error code.
        handleLoadError(
            description = error.description.toString(),
            failingUrl = request.url.toString(),
            isMainFrame = request.isForMainFrame,
            errorCode = error.errorCode
        )
    }

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
        // Subframe navigations return false, so the WebView loads them without the policy or touch
        // checks.
        if (!request.isForMainFrame) {
            return false
        }

        val requestUrl = request.url.toString()
        // A null result means the URL is rejected, and two failure metrics are emitted with the
        // same reason.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(requestUrl)
        if (externalUrl == null) {
            logger.w("Blocking renderer navigation with unsupported URL (${requestUrl.toMraidLogUrlSummary()})")
            rendererTelemetry.emitFailure(
                metricName = "method_renderer_navigation_denied",
                reason = "disallowed_scheme"
            )
            rendererTelemetry.emitFailure(
                metricName = "renderer_click_blocked",
                reason = "disallowed_scheme"
            )
            return true
        }

        // Even an allowed URL is blocked unless the touch tracker reports a user touch.
        if (!touchTracker.wasTouched()) {
            logger.w("Blocking renderer navigation without user touch (${requestUrl.toMraidLogUrlSummary()})")
            rendererTelemetry.emitFailure(
                metricName = "method_renderer_navigation_denied",
                reason = "user_activation_required"
            )
            rendererTelemetry.emitFailure(
                metricName = "renderer_click_blocked",
                reason = "user_activation_required"
            )
            return true
        }

        // A failed open is logged and reported but still returns true below, so the WebView never
        // loads the URL as a fallback.
        externalLinkHandler.invoke(externalUrl)
            .onSuccess {
                _clickthroughEvent.tryEmit(Unit)
            }
            .onFailure { throwable ->
                logger.e("Failed to open external URL (${externalUrl.toMraidLogUrlSummary()})", throwable)
                rendererTelemetry.emitFailure(
                    metricName = "method_renderer_navigation_denied",
                    reason = "external_open_failed"
                )
            }

        // Every main-frame path returns true, so the WebView itself never navigates the top frame.
        return true
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun onReceivedError(
        view: WebView,
        errorCode: Int,
        description: String,
        failingUrl: String
    ) {
        // The deprecated overload gives no frame information, so every error here counts as
        // main-frame and becomes unrecoverable.
        handleLoadError(description, failingUrl, isMainFrame = true)
    }

    @Suppress("OVERRIDE_DEPRECATION")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String?): Boolean {
        logger.w("Blocking MRAID navigation via legacy WebView callback")
        rendererTelemetry.emitFailure(
            metricName = "method_renderer_navigation_denied",
            reason = "legacy_callback"
        )
        return true
    }

    private fun handleLoadError(
        description: String,
        failingUrl: String,
        isMainFrame: Boolean,
        errorCode: Int? = null
    ) {
        // A main-frame failure stores the error, marks the client unrecoverable and returns before
        // any subresource telemetry.
        if (isMainFrame) {
            _lastLoadError.value = RendererError.MainFrameLoadFailed(
                rendererName = "MraidWebView",
                description = description,
                failingUrl = failingUrl,
                errorCode = errorCode
            ).toCloudXError()
            _hasUnrecoverableError.value = true
            logger.e("Main-frame onReceivedError $description (${failingUrl.toMraidLogUrlSummary()})")
            return
        }

        // A subresource failure leaves all state flows unchanged.
        logger.w(
            "Optional creative subresource failed to load, but the ad can usually still render: $description (${failingUrl.toMraidLogUrlSummary()})"
        )
        rendererTelemetry.emitFailure(
            metricName = "renderer_subresource_failure",
            errorDomain = "android.webkit",
            errorCode = errorCode
        )
    }

    override fun onPageFinished(view: WebView, url: String) {
        super.onPageFinished(view, url)
        _isPageLoaded.value = true
        logger.d("onPageFinished ${url.toMraidLogUrlSummary()}")
    }

    @RequiresApi(Build.VERSION_CODES.O)
    override fun onRenderProcessGone(view: WebView, detail: RenderProcessGoneDetail): Boolean {
        // Returning true tells the WebView that the app handled the loss, so the app process keeps
        // running, but this WebView can't be used again and is handed to destroyUnusableWebView.
        _lastLoadError.value = RendererError.RenderProcessGone("MraidWebView").toCloudXError()
        _hasUnrecoverableError.value = true
        logger.e("onRenderProcessGone didCrash=${detail.didCrash()}")
        destroyUnusableWebView()
        return true
    }
}
