/*
 * Receives JSON messages posted from the MRAID page's JavaScript and turns them into calls on
 * MraidBridgeHandler. postMessage validates the message in order: size, JSON syntax, presence of
 * the action, then the action against a whitelist. Any failure logs, emits a bridge-rejected
 * telemetry failure and stops. Valid messages are posted to the main handler, where dispatchAction
 * invokes the handler. For open, close, expand and resize it also posts a nativeCallComplete call
 * back into the WebView, while contentError gets no such completion call.
 */
package io.cloudx.sdk.internal.renderer.mraid

import android.os.Handler
import android.os.Looper
import android.webkit.JavascriptInterface
import android.webkit.WebView
import androidx.annotation.VisibleForTesting
import io.cloudx.sdk.internal.CXLogger
import io.cloudx.sdk.internal.renderer.RendererTelemetry
import org.json.JSONObject

/**
 * webViewProvider is a lambda, so the WebView is looked up each time a completion is signaled
 * rather than captured at construction.
 */
internal class MraidBridge(
    private val handler: MraidBridgeHandler,
    private val webViewProvider: () -> WebView,
    private val mainHandler: Handler = Handler(Looper.getMainLooper()),
    private val rendererTelemetry: RendererTelemetry,
) {

    private val logger = CXLogger.forComponent("MraidBridge")

    /**
     * This is the only method here annotated for JavaScript access. Android invokes such methods
     * on a WebView background thread, not the main thread.
     */
    @JavascriptInterface
    fun postMessage(jsonString: String) {
        // The length is checked before parsing, so an oversized string never reaches JSONObject. A
        // message of 1,048,577 chars is rejected.
        if (jsonString.length > MAX_BRIDGE_MESSAGE_LENGTH) {
            logger.w("MRAID bridge message exceeds $MAX_BRIDGE_MESSAGE_LENGTH-char limit (${jsonString.length} chars)")
            rendererTelemetry.emitFailure("method_renderer_bridge_rejected")
            return
        }

        // Any parse failure, including top-level JSON that is not an object, ends processing.
        val json = try {
            JSONObject(jsonString)
        } catch (error: Exception) {
            logger.e("Failed to parse MRAID bridge message (${jsonString.length} chars)", error)
            rendererTelemetry.emitFailure("method_renderer_bridge_rejected")
            return
        }

        // optString returns an empty string for a missing key, so a missing action and a blank one
        // are rejected alike.
        val action = json.optString("action")
        if (action.isBlank()) {
            logger.e("MRAID bridge message missing action")
            rendererTelemetry.emitFailure("method_renderer_bridge_rejected")
            return
        }

        if (action !in SUPPORTED_ACTIONS) {
            // Only the action's length is logged, not its text.
            logger.w("Rejecting unsupported MRAID action (${action.length} chars)")
            rendererTelemetry.emitFailure("method_renderer_bridge_rejected")
            return
        }

        logger.d("MRAID bridge action received: $action")
        // Work is handed to the main thread because WebView and UI calls must run there.
        mainHandler.post { dispatchAction(action, json) }
    }

    private fun dispatchAction(action: String, body: JSONObject) {
        when (action) {
            "open" -> {
                // A non-string url, such as a number, is treated the same as a missing or blank
                // one.
                val url = (body.opt("url") as? String)?.takeIf { it.isNotBlank() }
                if (url == null) {
                    logger.w("Ignoring mraid.open with missing non-empty string url")
                    signalNativeCallComplete()
                } else {
                    handler.onOpen(url)
                    signalNativeCallComplete()
                }
            }

            "close" -> {
                handler.onClose()
                signalNativeCallComplete()
            }

            "expand" -> {
                handler.onExpand()
                signalNativeCallComplete()
            }

            "resize" -> {
                handler.onResize()
                signalNativeCallComplete()
            }

            "contentError" -> {
                // A non-string value in any field aborts the whole contentError without calling
                // the handler. Missing or blank fields take the listed defaults.
                val mediaType = body.optionalStringOrNull("mediaType", "unknown") ?: return
                val src = body.optionalStringOrNull("src", "(unknown)") ?: return
                val errorMsg = body.optionalStringOrNull("error", "Failed to load") ?: return
                handler.onContentError(mediaType, src, errorMsg)
            }

            else -> error("Unsupported action reached dispatcher: $action")
        }
    }

    // Missing or blank values fall back to the default; non-string values yield null.
    private fun JSONObject.optionalStringOrNull(fieldName: String, defaultValue: String): String? {
        val value = opt(fieldName) ?: return defaultValue
        if (value is String) {
            return value.ifBlank { defaultValue }
        }
        // The message names contentError because that action is this helper's only caller.
        logger.w("Ignoring mraid.contentError with non-string $fieldName")
        return null
    }

    private fun signalNativeCallComplete() {
        // Posted again rather than run inline, so the page's callback executes after the current
        // dispatch returns.
        mainHandler.post {
            // The null callback means the script's return value is discarded.
            webViewProvider().evaluateJavascript("mraid._internal.nativeCallComplete()", null)
        }
    }

    companion object {
        const val NAME = "CloudXMRAIDBridge"

        /**
         * Must match the branches of dispatchAction. An entry without a branch would pass
         * validation and then throw on the main thread.
         */
        private val SUPPORTED_ACTIONS = setOf("open", "close", "expand", "resize", "contentError")

        /**
         * Exposed to tests so boundary cases can be built: a message of exactly 1,048,576 chars
         * passes the size check.
         */
        @VisibleForTesting
        internal const val MAX_BRIDGE_MESSAGE_LENGTH = 1024 * 1024
    }
}
