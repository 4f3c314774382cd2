/*
 * Models the SDK renderer's failures as sealed subclasses that each fix a category and a message,
 * and converts them into a CloudXError with the webview error code. The conversion stores the
 * telemetry fields in a nested Throwable used as the error's cause. The extension functions at the
 * end read those fields back, so they return null for any CloudXError built another way.
 */
package io.cloudx.sdk.internal.renderer

import io.cloudx.sdk.CloudXError
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.renderer.mraid.toMraidLogUrlSummary
import io.cloudx.sdk.toCloudXError

/**
 * A failure of the SDK's own renderer. Its CloudXError carries an [Exception] as cause, from which
 * the telemetry reason, domain and code are read back.
 */
internal sealed class RendererError(
    private val category: Category,
    private val message: String,
    private val reason: String? = null,
    private val errorDomain: String? = null,
    private val errorCode: Int? = null,
) {
    /**
     * Only this case fills reason, domain and code. The log text keeps just the scheme and host of
     * the failing URL, never its path or query.
     */
    class MainFrameLoadFailed(rendererName: String, description: String, failingUrl: String, errorCode: Int?) :
        RendererError(
            Category.MainFrameLoadFailed,
            "$rendererName main frame failed to load (${failingUrl.toMraidLogUrlSummary()}): $description",
            description,
            "android.webkit",
            errorCode,
        )

    class RenderProcessGone(rendererName: String) :
        RendererError(Category.RenderProcessGone, "$rendererName render process gone")

    class UnrecoverableWebViewError(rendererName: String) :
        RendererError(Category.UnrecoverableWebViewError, "$rendererName is unusable")

    enum class Category { MainFrameLoadFailed, RenderProcessGone, UnrecoverableWebViewError }

    class Exception(
        val category: Category,
        message: String,
        val reason: String?,
        val errorDomain: String?,
        val errorCode: Int?,
    ) : Throwable(message)

    /**
     * The same message becomes both the CloudXError's text and the cause's. A new cause object is
     * built on every call.
     */
    fun toCloudXError(): CloudXError = CloudXErrorCode.ADAPTER_WEBVIEW_ERROR.toCloudXError(
        message,
        Exception(category, message, reason, errorDomain, errorCode),
    )
}

internal fun CloudXError.toRendererReason(): String? = (cause as? RendererError.Exception)?.reason

internal fun CloudXError.toRendererErrorDomain(): String? = (cause as? RendererError.Exception)?.errorDomain

internal fun CloudXError.toRendererErrorCode(): Int? = (cause as? RendererError.Exception)?.errorCode
