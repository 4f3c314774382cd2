/*
 * Connects an MRAID creative running in a WebView to the hosting ad code. Construction registers
 * the bridge and starts watching the page-load flow. The first load moves the state from LOADING
 * to DEFAULT, replays cached viewability and exposure, reports positions and tells the listener.
 * Creative calls (close, expand, resize, open, content errors) arrive through the
 * MraidBridgeHandler overrides. Unsupported calls emit a telemetry failure and an onError back
 * into the page. Host signals are pushed as guarded JavaScript calls into window.mraid._internal,
 * and cleanup tears everything down, sets HIDDEN and cancels the scope.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View
import io.cloudx.sdk.CloudXLogger
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.common.ViewExposure
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererClickUrlPolicy
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.util.ThreadUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Central manager implementing the MRAID bridge. Holds the [MraidWebView] instance
 * and drives a deterministic finite state machine:
 *
 * Loading -> Default -> Hidden
 *
 * Supports Interstitial close, except expand/resize are not supported.
 */
internal class MraidManager(
    private val context: Context,
    private val webView: MraidWebView,
    private val externalLinkHandler: ExternalLinkHandler,
    private val listener: MraidManagerListener,  // Notification listener
    private val placementType: MraidPlacementType = MraidPlacementType.INLINE,
    private val scope: CoroutineScope = ThreadUtils.createMainScope("MraidManager"),
    mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) : MraidBridgeHandler {

    private val logger: CloudXLogger = CXLogger.forComponent("MraidManager")

    // MRAID bridge implementation
    private val bridge = MraidBridge(this, { webView }, mainHandler, rendererTelemetry)

    /**
     * Written only by updateState and exposed read-only through state; it starts at LOADING.
     */
    private val _state = MutableStateFlow(MraidState.LOADING)
    val state: StateFlow<MraidState> = _state.asStateFlow()

    /**
     * Queried with hasSentDefaultPosition from both markRendererLoadComplete and updatePositions,
     * so whichever of the two finishes last can trigger markReady.
     */
    private val creativeReadyGate = CreativeReadyGate()
    /**
     * Holds the last viewability and exposure the host reported, even before load, so they can be
     * replayed once the page is loaded.
     */
    private val cachedSignals = CachedMraidSignals()

    /**
     * Pushes each reported volume into the page's onAudioVolumeChange; started and stopped from
     * updateAudioVolumeTracking.
     */
    private val audioVolumeTracker = AudioVolumeTracker(
        context,
        mainHandler,
        { vol ->
            runMraidInternalJavaScript(
                method = "onAudioVolumeChange",
                argumentsJson = vol.toString(),
            )
        },
    )

    init {
        // Register the bridge with the WebView
        webView.registerBridge(bridge)
        observeWebViewLoad()
    }

    /**
     * Builds a guarded call that does nothing when window.mraid or the named _internal method is
     * absent. argumentsJson is inserted verbatim, so strings must already be quoted via
     * toJavaScriptArgument; for example, method markReady with no arguments becomes
     * window.mraid._internal.markReady().
     */
    private fun runMraidInternalJavaScript(method: String, argumentsJson: String = "") {
        webView.runJavaScript(
            "if(window.mraid&&window.mraid._internal&&window.mraid._internal.$method){window.mraid._internal.$method($argumentsJson);}"
        )
    }

    private fun fireCreativeReadyEventIfReady() {
        if (!creativeReadyGate.canFire(hasSentDefaultPosition)) return

        creativeReadyGate.markCreativeReadySent()
        runMraidInternalJavaScript(method = "markReady")
    }

    /**
     * Set by the first updatePositions and reset in cleanup; it is the condition the ready gate
     * checks besides renderer preparation.
     */
    private var hasSentDefaultPosition = false
    /**
     * At most one layout listener is kept; the null check in updatePositionsWhenLaidOut relies on
     * this field.
     */
    private var positionLayoutListener: View.OnLayoutChangeListener? = null

    /**
     * Unattached or unmeasured views would report zero sizes, so positions are only sent when
     * attached with positive width and height.
     */
    private fun hasValidPositionSize(): Boolean =
        webView.isAttachedToWindow && webView.width > 0 && webView.height > 0

    /** Called once [MraidWebView.isPageLoaded] emits true. */
    internal fun markRendererLoadComplete() {
        // Makes the method idempotent: repeated true emissions, or a call after cleanup has set
        // HIDDEN, return here.
        if (_state.value != MraidState.LOADING) return

        // The state must leave LOADING before the viewability replay below, because
        // updateAudioVolumeTracking does not start the tracker while LOADING. No onStateChange is
        // sent to the page here.
        updateState(MraidState.DEFAULT, updateJavaScript = false)

        // The page can finish loading before the view has been measured/laid out.
        // Defer the initial default/current position until attached and sized.
        updatePositionsWhenLaidOut()

        // Only forward the viewability/exposure the host last reported.
        cachedSignals.lastViewability?.let(::updateViewability)
        cachedSignals.lastExposure?.let(::updateExposure)

        // Notify the host that the creative is ready.
        listener.onMraidReady()

        // Mark the renderer as prepared and fire markReady if the gate allows it.
        creativeReadyGate.markRendererPrepared()
        // If the view was already sized, the default position has been sent and markReady fires
        // now; otherwise a later updatePositions fires it.
        fireCreativeReadyEventIfReady()

        logger.d("MRAID renderer load complete")
    }

    private fun observeWebViewLoad() {
        // Collection lasts until cleanup cancels scope.
        scope.launch {
            webView.isPageLoaded().collect { isLoaded ->
                if (isLoaded) {
                    markRendererLoadComplete()
                }
            }
        }
    }

    /**
     * Clearing the field lets updatePositionsWhenLaidOut register a fresh listener later.
     */
    private fun removePositionLayoutListener() {
        positionLayoutListener?.let { listener -> webView.removeOnLayoutChangeListener(listener) }
        positionLayoutListener = null
    }

    /**
     * Both strings are escaped and single-quoted; for example, ("Close is not supported", "close")
     * becomes onError('Close is not supported', 'close').
     */
    private fun reportMraidError(message: String, action: String) {
        runMraidInternalJavaScript(
            method = "onError",
            argumentsJson = "${message.toJavaScriptArgument()}, ${action.toJavaScriptArgument()}",
        )
    }

    /**
     * A viewable signal during LOADING is ignored here; the tracker starts later when
     * markRendererLoadComplete replays the cached viewability. Not viewable always stops the
     * tracker and sends a null volume.
     */
    private fun updateAudioVolumeTracking(viewable: Boolean) {
        if (viewable && _state.value != MraidState.LOADING) {
            audioVolumeTracker.start()
        } else if (!viewable) {
            audioVolumeTracker.stop()
            runMraidInternalJavaScript(method = "onAudioVolumeChange", argumentsJson = "null")
        }
    }

    /**
     * Converts screen location and size from pixels to dp, truncating; for example, at density
     * 2.75 an x of 550 px gives 200 and a width of 1080 px gives 392 (392.7 truncated).
     */
    private fun updatePositions() {
        val location = IntArray(2)
        webView.getLocationOnScreen(location)
        // A non-positive density falls back to 1 so the division cannot fail or flip signs.
        val density = context.resources.displayMetrics.density.let { if (it > 0f) it else 1f }

        val xDp = (location[0] / density).toInt()
        val yDp = (location[1] / density).toInt()
        val widthDp = (webView.width / density).toInt()
        val heightDp = (webView.height / density).toInt()

        // Report the default position once, then the current position on every update.
        if (!hasSentDefaultPosition) {
            hasSentDefaultPosition = true
            runMraidInternalJavaScript(
                method = "setDefaultPosition",
                argumentsJson = "$xDp, $yDp, $widthDp, $heightDp",
            )
        }
        runMraidInternalJavaScript(
            method = "setCurrentPosition",
            argumentsJson = "$xDp, $yDp, $widthDp, $heightDp",
        )
        // The default position is now marked as sent, so the gate may allow markReady if the
        // renderer is prepared.
        fireCreativeReadyEventIfReady()
    }

    /**
     * Report positions immediately when the WebView already has a valid size, and also when
     * layout finishes later (initial layout or size change). Cleared on [cleanup].
     */
    private fun updatePositionsWhenLaidOut() {
        // The layout listener is still added after an immediate report, so later size changes are
        // also reported.
        if (hasValidPositionSize()) {
            updatePositions()
        }

        // Prevents stacking duplicate layout listeners when called more than once.
        if (positionLayoutListener != null) return

        // Runs on every layout pass, resending setCurrentPosition each time the view has a valid
        // size.
        val listener = View.OnLayoutChangeListener { _, _, _, _, _, _, _, _, _ ->
            if (hasValidPositionSize()) {
                updatePositions()
            }
        }
        positionLayoutListener = listener
        webView.addOnLayoutChangeListener(listener)
    }

    /**
     * With updateJavaScript true, DEFAULT, for example, is sent as onStateChange('default').
     */
    private fun updateState(newState: MraidState, updateJavaScript: Boolean = true) {
        _state.value = newState

        if (updateJavaScript) {
            // Set mraid.state via the MRAID internal helper.
            runMraidInternalJavaScript(
                method = "onStateChange",
                argumentsJson = newState.value.toJavaScriptArgument(),
            )
        }

        logger.d("State changed to $newState")
    }

    /**
     * Clean up resources when the ad is closed or destroyed.
     */
    fun cleanup() {
        logger.d("Cleaning up MRAID manager")

        // dispose goes first, then viewability false and exposure none are pushed; the viewability
        // call also stops audio tracking and sends a null volume.
        runMraidInternalJavaScript(method = "dispose")
        updateViewability(false)
        updateExposure(ViewExposure.none)
        audioVolumeTracker.stop()
        removePositionLayoutListener()
        creativeReadyGate.reset()
        hasSentDefaultPosition = false
        // Reset comes after the updateViewability and updateExposure calls above, because those
        // calls write the cache.
        cachedSignals.reset()

        updateState(MraidState.HIDDEN, updateJavaScript = false)
        // Ends the isPageLoaded collection; together with HIDDEN, no load completion can run after
        // this.
        scope.cancel()
    }

    // MRAID Bridge Handler implementation

    override fun onClose() {
        logger.d("mraid.close()")

        // INLINE rejects close with telemetry and an onError to the creative; INTERSTITIAL hands
        // it to the listener.
        when (placementType) {
            MraidPlacementType.INLINE -> {
                rendererTelemetry.emitFailure("method_renderer_mraid_close_rejected")
                reportMraidError(message = "Close is not supported", action = "close")
            }

            MraidPlacementType.INTERSTITIAL -> {
                // Interstitial placements support close.
                listener.onMraidClose()
            }
        }
    }

    override fun onContentError(mediaType: String, src: String, error: String) {
        val srcLabel = src.toMraidLogUrlSummary()
        // image and image-source failures are logged as warnings, other media types as errors.
        // Every case still emits telemetry and reaches the listener, and logs show only a URL
        // summary and the error length.
        val isNonCriticalAsset = mediaType == "image" || mediaType == "image-source"
        if (isNonCriticalAsset) {
            logger.w(
                "Optional creative asset failed to load, but the ad can usually still render: " +
                    "mediaType=$mediaType, src=$srcLabel, errorLength=${error.length}"
            )
        } else {
            logger.e(
                "Creative content error: mediaType=$mediaType, src=$srcLabel, errorLength=${error.length}"
            )
        }
        rendererTelemetry.emitFailure("renderer_media_load_failure")
        listener.onMraidContentError(mediaType, src, error)
    }

    override fun onExpand() {
        logger.d("mraid.expand()")
        rendererTelemetry.emitFailure("renderer_mraid_expand_error")
        reportMraidError(message = "Expand is not supported", action = "expand")
    }

    override fun onOpen(url: String) {
        logger.d("mraid.open(${url.toMraidLogUrlSummary()})")
        // Checks run in order: URL policy, then user touch, then the handler result. Each denial
        // emits telemetry plus an onError and stops there, and success passes the converted URL,
        // not the raw one, to the listener.
        val externalUrl = RendererClickUrlPolicy.toExternalUrl(url)
        if (externalUrl == null) {
            logger.w("Blocking mraid.open() with unsupported URL (${url.toMraidLogUrlSummary()})")
            rendererTelemetry.emitFailure(
                "method_renderer_mraid_open_denied",
                "disallowed_scheme",
            )
            rendererTelemetry.emitFailure(
                "renderer_click_blocked",
                "disallowed_scheme",
            )
            reportMraidError(message = "Unsupported URL", action = "open")
            return
        }

        if (!webView.wasTouched()) {
            logger.w("Blocking mraid.open() without user touch")
            rendererTelemetry.emitFailure(
                "method_renderer_mraid_open_denied",
                "user_activation_required",
            )
            rendererTelemetry.emitFailure(
                "renderer_click_blocked",
                "user_activation_required",
            )
            reportMraidError(message = "Open requires a user click", action = "open")
            return
        }

        // The handler returns a Result; on failure only the open_denied telemetry is emitted, not
        // the click_blocked one.
        externalLinkHandler(externalUrl).fold(
            onSuccess = { listener.onMraidOpenUrl(externalUrl) },
            onFailure = { error ->
                logger.e("Failed to open external URL (${externalUrl.toMraidLogUrlSummary()})", error)
                rendererTelemetry.emitFailure(
                    "method_renderer_mraid_open_denied",
                    "external_open_failed",
                )
                reportMraidError(message = "Failed to open URL", action = "open")
            },
        )
    }

    override fun onResize() {
        logger.d("mraid.resize()")
        rendererTelemetry.emitFailure("renderer_mraid_resize_error")
        reportMraidError(message = "Resize is not supported", action = "resize")
    }

    // Update exposure information
    fun updateExposure(exposure: ViewExposure) {
        cachedSignals.lastExposure = exposure
        // Same density fallback as updatePositions, so the exposure rectangle is converted to dp
        // the same way.
        val density = context.resources.displayMetrics.density
            .let { if (it > 0f) it else 1f }
        runMraidInternalJavaScript(
            method = "onExposureChange",
            argumentsJson = exposure.toJavaScriptArgument(density),
        )
    }

    // Update viewability state
    fun updateViewability(viewable: Boolean) {
        // Cached before pushing, so a call during LOADING is still replayed at load completion.
        cachedSignals.lastViewability = viewable
        runMraidInternalJavaScript(
            method = "onViewableChange",
            argumentsJson = viewable.toString(),
        )
        updateAudioVolumeTracking(viewable)
    }
}

/**
 * Backslashes are escaped first so the escapes added later are not doubled; for example, it's
 * becomes 'it\'s'.
 */
private fun String.toJavaScriptArgument(): String =
    "'" + replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r") + "'"

/**
 * Emits a JSON object with the exposed percentage, the visible rectangle in dp, and
 * occlusionRectangles null; for example, x 300 px at density 2.0 becomes 150.
 */
private fun ViewExposure.toJavaScriptArgument(density: Float): String {
    val rect = visibleRectangle
    return buildString {
        append("{")
        append("\"exposedPercentage\":")
        append(exposedPercentage)
        append(",")
        append("\"visibleRectangle\":{")
        append("\"x\":")
        append(rect.x.toDensityIndependentPixels(density))
        append(",")
        append("\"y\":")
        append(rect.y.toDensityIndependentPixels(density))
        append(",")
        append("\"width\":")
        append(rect.width.toDensityIndependentPixels(density))
        append(",")
        append("\"height\":")
        append(rect.height.toDensityIndependentPixels(density))
        append("}")
        append(",\"occlusionRectangles\":null")
        append("}")
    }
}

/**
 * Truncates toward zero; for example, 301 px at density 2.0 gives 150.
 */
private fun Int.toDensityIndependentPixels(density: Float): Int =
    (this / density).toInt()
