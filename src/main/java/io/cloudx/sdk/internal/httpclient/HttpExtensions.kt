/*
 * Runs an OkHttp call in a suspending context and turns its outcome into a CXResult.
 * executeRequest sends the request through executeWithRetry. toResult then reads the body once and
 * routes it by status code, either to the caller's 200 and 204 handlers or to a CloudX error code.
 * Exceptions are mapped by type, but coroutine cancellation is rethrown.
 */
package io.cloudx.sdk.internal.httpclient

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response

val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

internal suspend fun <T> OkHttpClient.executeRequest(
    request: Request,
    retry: RetryStrategy = RetryStrategy.None,
    timeoutMs: Long? = null,
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>,
): CXResult<T> = withIOContext {
    try {
        // use closes the response, and its body, even when toResult or a handler throws.
        executeWithRetry(request, retry, timeoutMs).use { response ->
            response.toResult(onOk, onNoContent)
        }
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation keeps propagating rather than becoming a failure
        // result.
        throw e
    } catch (e: InterruptedIOException) {
        // Must precede the IOException branch, because InterruptedIOException, which includes
        // socket timeouts, is a subclass of it.
        CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
    } catch (e: IOException) {
        CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
    } catch (e: Exception) {
        CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
    }
}

// A 204 response is treated as a successful result carrying Unit.
internal suspend fun <T> OkHttpClient.executeRequest(
    request: Request, retry: RetryStrategy = RetryStrategy.None, timeoutMs: Long? = null,
    onOk: suspend (Response, String) -> CXResult<T>,
): CXResult<T> = executeRequest(request, retry, timeoutMs, onOk = onOk, onNoContent = { _, _ -> Unit.toSuccess() as CXResult<T> })

// Maps the server's status header on a no-content response to the matching failure.
internal fun standardCloudXNoContentHandler(): (Response, String) -> CXResult<Nothing> = { response, _ ->
    when (response.header("X-CloudX-Status")) {
        "SDK_DISABLED" -> CloudXErrorCode.SDK_DISABLED.toFailure()
        "ADS_DISABLED" -> CloudXErrorCode.ADS_DISABLED.toFailure()
        else -> CloudXErrorCode.NO_FILL.toFailure()
    }
}

internal suspend fun <T> Response.toResult(
    onOk: suspend (Response, String) -> CXResult<T>,
    onNoContent: suspend (Response, String) -> CXResult<T>,
): CXResult<T> {
    // The body is read in full once and shared by every branch; a missing body becomes an empty
    // string.
    val body = this.body?.string() ?: ""
    return when (this.code) {
        200 -> onOk(this, body)
        204 -> onNoContent(this, body)
        // 429 is matched before the 400..499 range. Other codes fall through, so 404 gives
        // NETWORK_CLIENT_ERROR with "HTTP 404: " plus the body, and 302 gives NETWORK_ERROR.
        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${this.code}: $body")
        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${this.code}: $body")
        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${this.code}: $body")
    }
}

/**
 * header replaces any existing Authorization value rather than adding a second one.
 */
internal fun Request.Builder.withBearerAuth(appKey: String): Request.Builder = header("Authorization", "Bearer $appKey")
