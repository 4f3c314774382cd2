/*
 * Hosts ad markup in a JavaScript-enabled WebView. loadHtml reads the MRAID script template, fills
 * it with placement, screen, advertising and app data, inserts it into the markup and suspends
 * until the page outcome is known. Page state, load errors and clickthroughs come from the
 * MraidWebViewClient that the view creates and are re-exposed here as flows. That client also
 * receives this view as its touch tracker and destroy as the way to discard an unusable view. A
 * JavaScript interface is visible only to pages loaded after it is added, so registerBridge
 * belongs before loadHtml.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.Color
import android.view.MotionEvent
import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.BaseWebView
import io.cloudx.sdk.internal.renderer.ExternalLinkHandler
import io.cloudx.sdk.internal.renderer.RendererError
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import io.cloudx.sdk.internal.renderer.RendererTouchTracker
import io.cloudx.sdk.internal.renderer.loadDataWithDefaultBaseUrl
import io.cloudx.sdk.internal.renderer.wrapMarkupAsHtmlDocument
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.withIOContext
import io.cloudx.sdk.toCloudXError
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.first
import org.json.JSONObject
import java.io.IOException

/**
 * The web view of the SDK's own renderer: it loads ad markup with the MRAID script in front of it,
 * lets the script talk to [MraidBridge] and reports page state and errors through its client.
 */
@SuppressLint("SetJavaScriptEnabled", "ViewConstructor")
internal class MraidWebView(
    context: Context,
    private val placementType: MraidPlacementType,
    externalLinkHandler: ExternalLinkHandler,
    telemetry: RendererTelemetry,
) : BaseWebView(context), RendererTouchTracker {

    /**
     * Set on the first finger lift and never cleared, so it stays true for the rest of the view's
     * life.
     */
    private var touched = false

    private val client = MraidWebViewClient(
        logger = CXLogger.forComponent(NAME),
        externalLinkHandler = externalLinkHandler,
        touchTracker = this,
        destroyUnusableWebView = ::destroy,
        rendererTelemetry = telemetry,
    )

    val hasUnrecoverableError: StateFlow<Boolean> get() = client.hasUnrecoverableError
    val lastLoadError: StateFlow<CloudXError?> get() = client.lastLoadError
    val clickthroughEvent: Flow<Unit> get() = client.clickthroughEvent

    init {
        settings.javaScriptEnabled = true
        setBackgroundColor(Color.TRANSPARENT)
        // Shown once the ad has loaded.
        visibility = INVISIBLE
        // The client is installed in init, before any load, so it sees the events of the first
        // page.
        webViewClient = client
    }

    fun isPageLoaded(): Flow<Boolean> = client.isPageLoaded

    override fun wasTouched(): Boolean = touched

    @SuppressLint("ClickableViewAccessibility")
    override fun onTouchEvent(event: MotionEvent): Boolean {
        // Any gesture that ends over the view counts, a tap or a drag alike. The event is still
        // passed on to the WebView.
        if (event.action == MotionEvent.ACTION_UP) touched = true
        return super.onTouchEvent(event)
    }

    /** Makes [MraidBridge.postMessage] callable from the script as `window.CloudXMRAIDBridge`. */
    fun registerBridge(bridge: MraidBridge) {
        addJavascriptInterface(bridge, MraidBridge.NAME)
    }

    fun runJavaScript(script: String) {
        evaluateJavascript(script, null)
    }

    /**
     * Loads [adm] behind the MRAID script and suspends until the page has finished loading
     * (success) or the main frame failed (failure).
     */
    suspend fun loadHtml(adm: String, advertisingId: String, isLimitAdTrackingEnabled: Boolean): CXResult<*> {
        // Reading the asset can block, so it runs in the IO context. An IOException ends the load
        // before any markup is loaded.
        val template = try {
            withIOContext { MraidJavaScriptAsset.load(context) }
        } catch (e: IOException) {
            return CXResult.Failure(CloudXErrorCode.ADAPTER_INTERNAL_ERROR.toCloudXError("MRAID script unavailable", e))
        }
        val metrics = resources.displayMetrics
        // Sizes are the whole display in dp, truncated: 1080 px at density 2.625 gives 411 dp.
        // rendererDebug is true only when the host app is debuggable.
        val key = RenderKey(
            placementType = placementType,
            supportsInlineVideo = true,
            widthDp = (metrics.widthPixels / metrics.density).toInt(),
            heightDp = (metrics.heightPixels / metrics.density).toInt(),
            advertisingId = advertisingId,
            lat = isLimitAdTrackingEnabled,
            rendererDebug = context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0,
            appId = context.packageName,
        )
        // The markup is wrapped first and the script inserted second, so bare fragments also get a
        // head tag for the script to follow.
        loadDataWithDefaultBaseUrl(withScript(wrapMarkupAsHtmlDocument(adm), key.render(template)))

        // Waits for the first decisive value. An unrecoverable error wins even when the page also
        // reports loaded, and null (neither yet) is skipped. No timeout is applied here.
        val loaded = combine(client.isPageLoaded, client.hasUnrecoverableError) { loaded, failed ->
            if (failed) false else if (loaded) true else null
        }.first { it != null }
        return if (loaded == true) {
            CXResult.Success(Unit)
        } else {
            // Falls back to a generic unusable-view error when the client recorded no specific
            // load error.
            CXResult.Failure(lastLoadError.value ?: RendererError.UnrecoverableWebViewError(NAME).toCloudXError())
        }
    }

    private companion object {
        const val NAME = "MraidWebView"
    }
}

/** Fills the script template's `{{field}}` slots with JavaScript literals. */
private fun RenderKey.render(template: String): String = mapOf(
    "placementType" to JSONObject.quote(placementType.value),
    "supportsInlineVideo" to supportsInlineVideo.toString(),
    "widthDp" to widthDp.toString(),
    "heightDp" to heightDp.toString(),
    "advertisingId" to JSONObject.quote(advertisingId),
    "lat" to lat.toString(),
    "rendererDebug" to rendererDebug.toString(),
    "appId" to JSONObject.quote(appId),
).entries.fold(template) { js, (name, value) -> js.replace("{{$name}}", value) }

/** Puts the script first in the document's head, so it runs before the creative's own scripts. */
private fun withScript(document: String, script: String): String {
    val tag = "<script>$script</script>"
    // The optional group allows attributes but rejects longer tag names, so "<header>" does not
    // match. With neither tag present, the script goes in front of the whole document.
    val head = Regex("<head(\\s[^>]*)?>|<html(\\s[^>]*)?>", RegexOption.IGNORE_CASE).find(document)
        ?: return tag + document
    // Inserts the tag right after the closing '>' of the first tag that matched.
    return document.substring(0, head.range.last + 1) + tag + document.substring(head.range.last + 1)
}
