/*
 * Sends a JSON metrics payload over HTTP and turns the outcome into a CXResult. post builds a
 * bearer-authenticated POST from the app key, runs it through executeWithRetry on the injected
 * OkHttpClient inside withIOContext, then maps either the status code or the thrown exception to
 * success or a CloudXErrorCode failure. Apart from its constructor values, the class keeps no
 * state between calls.
 */
package io.cloudx.sdk.internal.telemetry

import android.content.Context
import io.cloudx.sdk.CloudXErrorCode
import io.cloudx.sdk.internal.httpclient.CloudXHttpClient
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
import org.json.JSONObject
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CancellationException

/**
 * Posts metrics payloads as JSON and maps responses/errors to [CXResult].
 *
 * The HTTP client defaults to [CloudXHttpClient]'s gzip instance; retries are done via
 * [executeWithRetry].
 */
internal class MetricsTelemetryApi(
    context: Context,
    private val appKey: String,
    private val httpClient: OkHttpClient = CloudXHttpClient.gzipInstance(context),
) {

    /**
     * Sends the metrics payload to the given [endpointUrl] with bearer authentication and
     * exponential retry.
     */
    suspend fun post(endpointUrl: String, payload: JSONObject): CXResult<Unit> {
        // The payload is serialized once here, so every retry attempt resends the same body.
        val request = Request.Builder()
            .url(endpointUrl)
            .withBearerAuth(appKey)
            .post(payload.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        val retryStrategy = RetryStrategy.Exponential(3)

        return withIOContext {
            try {
                // use closes the response on every path, including when reading the body throws.
                httpClient.executeWithRetry(request, retryStrategy, null).use { response ->
                    val body = response.body?.string().orEmpty()
                    val code = response.code

                    when {
                        code == 200 -> Unit.toSuccess()
                        code == 204 -> Unit.toSuccess()
                        // 429 must be tested before the 400..499 range, or it would be reported as
                        // a generic client error.
                        code == 429 -> CloudXErrorCode.NETWORK_TOO_MANY_REQUESTS.toFailure()
                        code in 400..499 -> CloudXErrorCode.NETWORK_CLIENT_ERROR.toFailure(
                            "HTTP $code: $body",
                        )
                        code in 500..599 -> CloudXErrorCode.NETWORK_SERVER_ERROR.toFailure(
                            "HTTP $code: $body",
                        )
                        else -> CloudXErrorCode.NETWORK_ERROR.toFailure(
                            "HTTP $code: $body",
                        )
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so coroutine cancellation keeps propagating instead of being caught
                // below as INTERNAL_ERROR.
                throw e
            } catch (e: InterruptedIOException) {
                // InterruptedIOException extends IOException, so this clause must come first for
                // timeouts to get their own code.
                CloudXErrorCode.NETWORK_TIMEOUT.toFailure(e.message, e)
            } catch (e: IOException) {
                CloudXErrorCode.NETWORK_ERROR.toFailure(e.message, e)
            } catch (e: Exception) {
                CloudXErrorCode.INTERNAL_ERROR.toFailure(e.message, e)
            }
        }
    }
}
