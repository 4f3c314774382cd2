/*
 * Sends one JSON payload as a bearer-authenticated POST to a fixed endpoint and turns the outcome
 * into a CXResult. The request is built on the caller's thread, then executed on the IO context
 * with no retries. HTTP status codes and thrown exceptions each map to a CloudX error code.
 */
package io.cloudx.sdk.internal.ilrd

import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.JSON_MEDIA_TYPE
import io.cloudx.sdk.internal.httpclient.RetryStrategy
import io.cloudx.sdk.internal.httpclient.executeWithRetry
import io.cloudx.sdk.internal.httpclient.withBearerAuth
import io.cloudx.sdk.internal.util.CXResult
import io.cloudx.sdk.internal.util.toFailure
import io.cloudx.sdk.internal.util.toSuccess
import io.cloudx.sdk.internal.util.withIOContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

internal class IlrdTrackerApiImpl(
    private val appKey: String,
    private val endpointUrl: String,
    private val httpClient: OkHttpClient
) : IlrdTrackerApi {

    override suspend fun send(payloadJson: String): CXResult<Unit> {
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payloadJson.toRequestBody(JSON_MEDIA_TYPE))
            .build()

        return withIOContext {
            try {
                // RetryStrategy.None makes a single attempt, and use closes the response
                // afterwards; the body is read first so error messages can include it.
                httpClient.executeWithRetry(request, RetryStrategy.None, null).use { resp ->
                    val body = resp.body?.string().orEmpty()
                    // Branches are tried in order, so 429 matches before the 400..499 range and
                    // yields NETWORK_TOO_MANY_REQUESTS without the body text.
                    when (resp.code) {
                        200 -> Unit.toSuccess()
                        204 -> Unit.toSuccess()
                        429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure("HTTP ${resp.code}: $body")
                        in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure("HTTP ${resp.code}: $body")
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure("HTTP ${resp.code}: $body")
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation propagates instead of becoming a failure
                // result.
                throw e
            } catch (e: InterruptedIOException) {
                // Must precede the IOException catch because InterruptedIOException is its
                // subclass; timeouts therefore report NETWORK_TIMEOUT.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
